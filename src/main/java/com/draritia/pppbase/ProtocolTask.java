/*
 * Builds an acknowledgement-of-receipt dialog with one view per item in
 * protocolSet.protocolData.receiptAcknowledgements, tagging each input with its item ID so later
 * code can find it with findViewWithTag. Text fields and pickers call validateFields on each edit
 * or selection, and checkboxes enable or disable the other rows. On Submit, a checked
 * "notProvider" box records the acknowledgement locally; otherwise submitReceipt posts the values
 * and the response path either stores the date or calls reportError, which clears it. show must
 * run first because it sets formLayout and dialog, which every other method reads.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds and shows the receipt acknowledgement form from protocolSet.protocolData.receiptAcknowledgements, validates
 * it live, and either records a local acknowledgement or posts the entries to the server.
 */
public class ProtocolTask {

	// Maps the "keyboardType" codes of the form data to Android input types
	private static final SparseIntArray inputTypeByKeyboard = new SparseIntArray();
	static {
		// Codes with no entry here keep the field's own input type.
		inputTypeByKeyboard.put(4, InputType.TYPE_CLASS_NUMBER);
		inputTypeByKeyboard.put(7, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	private ProtocolSet protocolSet;
	/**
	 * Set by show; the form items' views are looked up in it by ID tag.
	 */
	private LinearLayout formLayout;
	/**
	 * Set by show; validateFields reads its Submit button.
	 */
	private AlertDialog dialog;

	ProtocolTask(ProtocolSet protocolSet) {
		this.protocolSet = protocolSet;
	}

	//region Each form control updated with onTextChanged or onItemSelected
	private void validateFields() {

		// Check each field on the form; enable the submit button if valid

		Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The button starts enabled, and each failing check below turns it off, so it stays
		// enabled only when no field fails.
		btn.setEnabled(true);

		// Skip validation if not provider
		CheckBox cb = formLayout.findViewWithTag("notProvider");
		// A checked notProvider box leaves Submit enabled whatever the other fields hold.
		if (cb != null && cb.isChecked()) {
			return;
		}

		for (HashMap<String,Object> item : protocolSet.protocolData.receiptAcknowledgements) {
			// Text fields and pickers carry the tag themselves rather than their row layout, so
			// this finds the input; label and checkbox items match neither branch below and are
			// ignored.
			View v = formLayout.findViewWithTag(item.get("ID"));
			if (v.getClass() == SingleLineEditText.class) {
				SingleLineEditText e = (SingleLineEditText)v;
				String text = e.getText().toString();
				String predicate = (String)item.get("androidPredicate");
				String regex = (String)item.get("regex");

				// Leave the field black if nothing is entered
				if (text.length() == 0) {
					// An empty field blocks Submit even when its item has no regex.
					btn.setEnabled(false);
				}

				if (regex == null) {
					continue;
				}

				if (predicate != null) {
					// The predicate is prepended to the pattern, and String.matches must match the
					// whole text; for example, predicate "A" and regex "\\d+" give "A\\d+", which
					// accepts "A12" and rejects "A12x".
					regex = predicate + regex;
				}
				if (text.length() > 0 && !text.matches(regex)) {
					e.setTextColor(ContextCompat.getColor(Util.getAppContext(), R.color.red));
					btn.setEnabled(false);
				} else {
					// Reset the text color to that of a freshly created field

					if (Util.getCurrentActivity() != null) {
						// A throwaway field is built only to read its default text color; with no
						// current activity the field keeps its previous color.
						SingleLineEditText tmp = new SingleLineEditText(Util.getCurrentActivity());
						e.setTextColor(tmp.getCurrentTextColor());
					}
				}


			} else if (v.getClass() == Spinner.class) {
				Spinner s = (Spinner)v;
				// Position 0 is the placeholder that createPicker inserts, so it counts as
				// unanswered.
				if (s.getSelectedItemPosition() == 0) {
					btn.setEnabled(false);
				}
			}
		}
	}
	//endregion

	private void setSectionEnabled(CompoundButton buttonView, boolean isChecked) {
		// Any checkbox not related to the notProvider setting will enable/disable
		// peer views

		for (int i = 0; i < formLayout.getChildCount(); i++){
			View child = formLayout.getChildAt(i);

			// The row holding the toggled checkbox is skipped so the box itself stays usable.
			if (child == buttonView.getParent()) {
				continue;
			}

			// Exact class match, so plain label items are skipped; rows are LinearLayouts and pass
			// through.
			if (child.getClass() == TextView.class) {
				continue;
			}

			for (View view : Util.getAllChildViews(child)) {
				// Checking the box disables the views Util.getAllChildViews returns for each other
				// row; unchecking re-enables them.
				view.setEnabled(!isChecked);
			}
			validateFields();
		}
	}

	private void reportError(String error) {

		// A null error fills the message with an empty string instead of an "Error: " detail.
		Util.queueDialogMessage(R.string.receiptAckSubject,
				error != null ?
						Util.getFormattedString(R.string.receiptAckUnsuccessful, "Error: " + error)
						: Util.getFormattedString(R.string.receiptAckUnsuccessful, ""), null, false, false, false, false);
		// Clears the recorded acknowledgement and persists the store.
		protocolSet.receiptAcknowledgedDate = null;
		ProtocolStore.getInstance().saveState();
	}

	private void submitReceipt() {

		JsonObject obj = new JsonObject();

		for (HashMap<String,Object> item : protocolSet.protocolData.receiptAcknowledgements) {

			String id = (String)item.get("ID");
			View v = formLayout.findViewWithTag(id);
			if (v.getClass() == SingleLineEditText.class) {
				SingleLineEditText e = (SingleLineEditText) v;
				String text = e.getText().toString();
				// Empty text fields are left out of the JSON.
				if (text.length() > 0) {
					// A missing or false "uppercase" flag sends the text as typed; Locale.US keeps
					// the case mapping independent of the device locale.
					if (item.get("uppercase") != null && (Boolean) item.get("uppercase")) {
						text = text.toUpperCase(Locale.US);
					}
					obj.addProperty(id, text);
				}
			} else if (v.getClass() == Spinner.class) {
				Spinner s = (Spinner)v;
				// Sends the option's text, not its index.
				obj.addProperty(id, s.getSelectedItem().toString());
			}
		}

		// Added after the form values, so an item with ID "dateVersion" or "protocolID" would be
		// replaced here.
		obj.addProperty("dateVersion", protocolSet.date);
		obj.addProperty("protocolID", protocolSet.protocolId);

		Util.logDebug("JSON summary: " + obj.toString());

		JsonRequestTask task = new JsonRequestTask();

		JsonRequestTask.PostRequestData request;
		// Any failure building the request reports an error and returns without sending anything.
		try {
			request = new JsonRequestTask.PostRequestData(
					"https://www.service.example/sig/capture",
					null,
					obj,
					this::onSubmitResponse
			);
		} catch (MalformedURLException e) {
			Util.logError("MalformedURLException for receipt prompter");
			reportError("MalformedURLException " + e.toString());
			return;
		} catch (Exception ex) {
			Util.reportException(ex);
			reportError("Code exception " + ex.toString());
			return;
		}
		// The request carries onSubmitResponse as its callback, which is where the outcome is
		// handled.
		task.execute(request);
	}

	//region Views generator

	private LinearLayout createCheckboxItem(Context context, HashMap<String,Object> item) {

		CheckBox cb = new CheckBox(context);
		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every checkbox, including notProvider, toggles the other rows.
				setSectionEnabled(buttonView, isChecked);
			}
		});
		// The tag goes on the CheckBox rather than the row, so findViewWithTag("notProvider")
		// returns the box.
		cb.setTag(item.get("ID"));
		TextView lbl = new TextView(context);
		lbl.setText((String)item.get("label"));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBaselineAligned(false);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		layout.addView(cb);
		layout.addView(lbl);

		return layout;
	}

	private TextView createLabel(Context context, HashMap<String,Object> item) {
		TextView tv = new TextView(context);
		tv.setText((String)item.get("label"));
		tv.setTag(item.get("ID"));

		return tv;
	}

	private Spinner createPicker(Context context, HashMap<String,Object> item) {
		Spinner spinner = new Spinner(context);
		// Copies the options so inserting the placeholder leaves the item data unchanged.
		ArrayList<String> items = new ArrayList<>((ArrayList<String>)item.get("options"));
		// For example, options ["A","B"] become [placeholder,"A","B"], and validateFields treats
		// index 0 as no choice.
		items.add(0, Util.getFormattedString(R.string.spinnerSelect));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_item, items.toArray(new String[0]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setPrompt((String)item.get("label"));
		spinner.setTag(item.get("ID"));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				validateFields();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		return spinner;
	}

	@SuppressLint("SetTextI18n")
	private LinearLayout createTextField(Context context, HashMap<String,Object> item) {

		TextView tv = new TextView(context);
		EditText e = new SingleLineEditText(context);

		tv.setText(item.get("label") + ":");
		e.addTextChangedListener(
				new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						validateFields();
					}
				}
		);
		// Tagged on the edit field, not the row, so validateFields and submitReceipt get the field
		// directly.
		e.setTag(item.get("ID"));
		Integer inputType = (Integer)item.get("keyboardType");
		if (inputType != null) {
			// Codes with no entry in inputTypeByKeyboard fall back to the field's current input
			// type; code 4, for example, yields a numeric field.
			e.setInputType(inputTypeByKeyboard.get(inputType, e.getInputType()));
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		layout.addView(tv);
		layout.addView(e);

		return layout;
	}
	//endregion

	//region Event handlers
	private void onSubmitClicked(DialogInterface dialog, int which) {

		ProtocolStore store = ProtocolStore.getInstance();

		// See if a checkbox has indicated that the user is not a provider

		CheckBox cb = formLayout.findViewWithTag("notProvider");
		if (cb != null && cb.isChecked()) {
			// Records the set's date as acknowledged without contacting the server.
			protocolSet.receiptAcknowledgedDate = protocolSet.date;
			store.saveState();
		} else {
			submitReceipt();
		}
	}

	private void onCancelClicked(DialogInterface dialog, int which) {
		// If the set is already acknowledged, only a message is shown and the stored date is kept;
		// otherwise reportError clears it.
		if (protocolSet.isAcknowledged()) {
			Util.reportWithResource(R.string.receiptAckSubject, R.string.receiptReackUnsuccessful, null, false, false, false, false);
		} else {
			reportError(null);
		}
	}

	private void onSubmitResponse(String resultText, int code, String error) {

		com.google.gson.Gson gson = new com.google.gson.Gson();

		// Only 200 or 201 with no error counts as success; the body is then parsed as a JSON
		// object.
		if (error != null || (code != HttpURLConnection.HTTP_CREATED && code != HttpURLConnection.HTTP_OK)) {
			reportError(null);
		} else {
			handleServerResponse(gson.fromJson(resultText, JsonObject.class));
		}
	}
	//endregion

	//region Utility types
	public class SingleLineEditText extends AppCompatEditText {

		public SingleLineEditText(Context context) {
			super(context);
			// One line with a Done action on the keyboard, stretched to the row's width.
			this.setSingleLine();
			this.setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	//endregion

	void show() {

		Activity currentActivity = Util.getCurrentActivity();

		// See if logged in and if a provider

		if (!Util.hasTargetIdentifier() ||
				ProtocolStore.getInstance().showUserAccount ||
				currentActivity == null ||
				protocolSet.protocolData.receiptAcknowledgements == null) {
			// If the user has no target identifier, the account screen is requested, there is no
			// activity, or there are no items, nothing is shown.
			return;
		}

		// Create and populate the form

		ScrollView scrollView = new ScrollView(currentActivity);

		formLayout = new LinearLayout(currentActivity);
		formLayout.setOrientation(LinearLayout.VERTICAL);

		for (HashMap<String,Object> item : protocolSet.protocolData.receiptAcknowledgements) {
			View v;

			if (item.get("type").equals("Label")) {
				v = createLabel(currentActivity, item);
			} else if (item.get("type").equals("TextField")) {
				v = createTextField(currentActivity, item);
			} else if (item.get("type").equals("Checkbox")) {
				v = createCheckboxItem(currentActivity, item);
			} else if (item.get("type").equals("Picker")) {
				v = createPicker(currentActivity, item);
			} else {
				Util.logError("Invalid type for receipt item: " + item.get("type"));
				// An unknown item type aborts before the dialog is built, so no form appears.
				return;
			}

			formLayout.addView(v);
		}

		// Show the form

		scrollView.addView(formLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

		builder.setTitle("Acknowledgement of Receipt");
		builder.setView(scrollView);

		// The dialog cannot be dismissed except by its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("Submit", this::onSubmitClicked);
		String negativeText = protocolSet.isAcknowledged() ? "Cancel" : "Later";
		builder.setNegativeButton(negativeText, this::onCancelClicked);

		dialog = builder.create();
		dialog.show();
		// getButton returns the button only once the dialog has been shown, so this step and the
		// next must follow show().
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Submit stays disabled until a validateFields call finds every field valid.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	public void handleServerResponse(JsonObject json) {

		// A "code" of 0 means success; any other value passes the server's "message" to
		// reportError.
		if (json.get("code").getAsInt() == 0) {
			Util.reportWithResource(R.string.receiptAckSubject, R.string.receiptAckSuccessful, null, false, false, false, false);
			protocolSet.receiptAcknowledgedDate = protocolSet.date;
			ProtocolStore.getInstance().saveState();
		} else {
			reportError(json.get("message").getAsString());
		}
	}
}
