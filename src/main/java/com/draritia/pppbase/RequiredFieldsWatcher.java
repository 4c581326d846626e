/*
 * Enables the target view only while every watched text field is non-empty, rechecking after each
 * edit in any watched field. A field can be added at any time with watch, and the check runs right
 * away.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class RequiredFieldsWatcher implements TextWatcher {
    ArrayList<EditText> fields = new ArrayList<>();
    View targetView;

    public RequiredFieldsWatcher(View targetView) {
        this.targetView = targetView;
    }

    public void watch(EditText... fieldsToWatch) {
        for (EditText field : fieldsToWatch) {
            fields.add(field);
            field.addTextChangedListener(this);
        }
        // An immediate check sets the starting enabled state before the user types; the editable
        // argument is unused.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean ok = true;
        // With no watched fields, ok stays true and the view is enabled.
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getEditableText())) {
                ok = false;
            }
        }

        targetView.setEnabled(ok);
    }
}
