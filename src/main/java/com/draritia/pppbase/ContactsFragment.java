package com.draritia.pppbase;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

/**
 * List fragment showing the active protocol set's contacts in their sort order, one text per
 * contact: name, numbers, e-mail, address, web address and notes, each on its own line.
 */
public class ContactsFragment extends ListFragment implements PdfViewContract {
    private ProtocolSet protocolSet = null;
    private String navTag;

    @Override
    public void onReset() {
    }

    protected void setProtocolSet (ProtocolSet protocolSet)
    {
        this.protocolSet = protocolSet;
        if (protocolSet == null)
            return;

        // The contacts are already in sortOrder (Util.buildOrderedList).
        ArrayList<String> contacts = new ArrayList<>();
        for (ProtocolEntry contact : protocolSet.protocolData.contacts) {
            ArrayList<String> lines = new ArrayList<>();
            lines.add(contact.name);
            if (contact.numbers != null)
                lines.addAll(contact.numbers);
            lines.add(contact.email);
            lines.add(contact.formattedAddress);
            lines.add(contact.url);
            lines.add(contact.notes);
            // Fields a contact does not have are left out.
            lines.removeIf(line -> line == null);
            contacts.add(TextUtils.join("\n", lines));
        }
        setListAdapter(new ArrayAdapter<>(Util.getAppContext(), android.R.layout.simple_list_item_1, contacts));
    }

    public boolean isSelectionValid() {
        if (protocolSet == null)
        {
            Toast.makeText(Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void setNavTag(String tag)
    {
        this.navTag = tag;
    }
}
