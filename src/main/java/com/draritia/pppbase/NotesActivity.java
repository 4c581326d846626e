package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

/**
 * Class for handling extra notes and annotations per individual protocol item.
 */
public class NotesActivity extends Activity
{
	Integer uid;
	String originalText;
	String noteName;
/**
 * Save the current text.
 * @param currentText	Text to be saved.
 * @param dialog	Dialog to be dismissed.
 * @param which	Integer indicating which button was pressed.
 */
private void saveAndExit(String currentText, DialogInterface dialog, int which)
{
	Intent result = new Intent();
	result.putExtra("note", currentText);
	// The caller matches the result to its entry using UID and name. UID is -1 when the starting
	// intent had no UID extra.
	result.putExtra("UID", uid);
	result.putExtra("name", noteName);
	setResult(RESULT_OK, result);
	
	dialog.dismiss();
	// This calls the base onBackPressed directly, so the overridden change check and prompt are
	// not run again.
	super.onBackPressed();
}
/**
 * Exit without saving changes.
 * @param dialog	Dialog to be dismissed.
 * @param which	Integer indicating which button was pressed.
 */
private void discardAndExit(DialogInterface dialog, int which)
{
	setResult(RESULT_CANCELED);
	
	dialog.dismiss();
	// The activity closes with RESULT_CANCELED and no extras.
	super.onBackPressed();
}
/**
 * Exit without doing anything.
 * @param dialog	Dialog to be dismissed.
 * @param which	Integer indicating which button was pressed.
 */
private static void cancelDialog(DialogInterface dialog, int which) { dialog.cancel(); }

@Override
public void onBackPressed()
{
	String currentText = ((EditText)findViewById(R.id.editView)).getText().toString();
	
	// An empty edit box counts as unchanged when no original text was passed in. Otherwise the
	// text must match exactly for the activity to close without a prompt.
	if ( (originalText == null && currentText.equals("")) || 
			(originalText != null && currentText.equals(originalText)) )
	{
		Util.logDebug("No changes to text.");
		super.onBackPressed();
		return;
	}
	
	AlertDialog.Builder alertBox;
	alertBox = new AlertDialog.Builder(this);
	// Yes saves and closes, No discards and closes, and Cancel or a back press only closes the
	// dialog and stays in the editor.
	alertBox.setMessage("Do you wish to save your changes?")
		.setTitle("Save")
		.setCancelable(true)
		.setPositiveButton("Yes", (dialog, which) ->
				{ saveAndExit(currentText, dialog, which); })
		.setNeutralButton("No", (dialog, which) -> 
				{ discardAndExit(dialog, which); })
		.setNegativeButton("Cancel", (dialog, which) ->
				NotesActivity.cancelDialog(dialog, which) );
	
	AlertDialog alert = alertBox.create();
	alert.show();

}
/** Interface for viewing and editing the notes for this entry. */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	setContentView(R.layout.notes);
	
	Intent invokeIntent = getIntent();
	if (invokeIntent != null)
	{
		// These extras are set only when a starting intent exists. Otherwise uid, originalText and
		// noteName stay null.
		uid = invokeIntent.getIntExtra("UID", -1);
		originalText = invokeIntent.getStringExtra("text");
		noteName = invokeIntent.getStringExtra("name");
	}
	// The original text is written into the editor only when one was passed in, and once, so
	// edits survive a pause or a restore.
	if (originalText != null && savedInstanceState == null)
		((EditText)findViewById(R.id.editView)).setText(originalText);
}
}
