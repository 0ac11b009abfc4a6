/*
 * Shows a title-less dialog where the user edits a file name base and writes the current drawing
 * to a file in a folder under the app's private files directory. onCreateView records whether the
 * fragment is new. onStart uses that flag to fill the field from G.fileName only on first
 * creation, so text typed before a recreation is kept. onStart also installs a filter that drops
 * inserted text containing a restricted character, and sends clicks from the three buttons and the
 * field to onClick. onClick checks the name, creates the folder and file as needed, and asks
 * before replacing a different existing file before it calls saveFile.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Starts true and is reset by onCreateView from the saved state; onStart reads it to decide
	 * whether to replace the field's text.
	 */
	boolean fNewInstance = true;
	EditText editText;

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView runs before onStart, so the flag is set by the time onStart decides whether
		// to prefill the name.
		fNewInstance = (savedInstanceState == null);
		return inflater.inflate(R.layout.dialog_save, container, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is attached, so it is done on the
		// freshly created dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();

		dialog.setCanceledOnTouchOutside(false);

		editText = dialog.findViewById(R.id.file_save_filename_input);
		if (fNewInstance) editText.setText(G.getFilenameBase(G.fileName));

		editText.setOnEditorActionListener(this);
		editText.setOnClickListener(this);

		// reject characters that are not allowed in file names
		editText.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					// One bad character anywhere in the inserted range drops the whole insertion,
					// because returning "" replaces source[start,end). Pasting "a/b" inserts
					// nothing and shows a toast naming '/'.
					if ("|\\?*<\":;>/".contains(String.valueOf(source.charAt(i)))) {
						Toast toast = Toast.makeText(getActivity(),
								String.format(getString(R.string.toast_Restricted_filename_character), source.charAt(i)),
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return "";
					}
				}
				return null;    //keep original
			}
		}});

		dialog.findViewById(R.id.file_save_button_save).setOnClickListener(this);

		dialog.findViewById(R.id.file_save_button_cancel).setOnClickListener(this);

		dialog.findViewById(R.id.file_save_button_clear).setOnClickListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL is 0, so any action id with action bits set hides the cursor. Returning false
		// lets the default editor-action handling still run, and tapping the field shows the
		// cursor again in onClick.
		if ((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_NULL) {
			v.setCursorVisible(false);
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// Each error path returns early so the dialog stays open; a successful save falls through
		// to the switch below, which dismisses it.
		if (view.getId() == R.id.file_save_button_save) {
			// Trimmed first, so a name made only of spaces counts as empty.
			String filenameBase = editText.getText().toString().trim();
			if (filenameBase.length() < 1) {
				G.showAlertDialog(new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.alert_title_filename_empty))
								.setMessage(getString(R.string.alert_message_filename_empty))
								.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
								.setPositiveButton(getString(R.string.OK), null)
								.create()
				);
				return;
			}
			// For example, input " park " becomes "park" + "." + the extension resource string.
			final String filename = filenameBase + "." + getString(R.string.filename_extention);

			File folder = new File(getActivity().getFilesDir(), getActivity().getString(R.string.default_data_folder));
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					G.showAlertDialog(new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.alert_title_file_error))
									.setMessage(getString(R.string.alert_message_file_save_error))
									.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
									.setPositiveButton(getString(R.string.OK), null)
									.create()
					);
					return;
				}
			}

			final File file = new File(folder, filename);

			// The overwrite prompt appears only when the target name differs from G.fileName, so
			// saving again under the current name replaces the file without asking. G.fileName
			// changes before the write, and in the prompt case only after the user confirms.
			if (!filename.equals(G.fileName)) {
				if (file.exists()) {
					// Captured so the confirmation callback can close this save dialog after
					// writing; the early return below leaves it open while the prompt is shown.
					final Dialog dialog = getDialog();
					G.showAlertDialog(new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.alert_title_file_exists))
									.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
													(G.rtl ? Html.fromHtml(getString(R.string.alert_message_file_overwrite) + "<br><b>" + G.getFilenameBase(filename) + "</b> ?", Html.FROM_HTML_MODE_LEGACY) :
															Html.fromHtml(getString(R.string.alert_message_file_overwrite) + " <b>" + G.getFilenameBase(filename) + "</b> ?", Html.FROM_HTML_MODE_LEGACY))
													: (G.rtl ? Html.fromHtml(getString(R.string.alert_message_file_overwrite) + "<br><b>" + G.getFilenameBase(filename) + "</b> ?") :
															Html.fromHtml(getString(R.string.alert_message_file_overwrite) + " <b>" + G.getFilenameBase(filename) + "</b> ?"))
									)
									.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
									.setNegativeButton(getString(R.string.cancel), null)
									.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int whichButton) {
											G.fileName = filename;
											saveFile(file);
											dialog.dismiss();
										}
									})
									.create()
					);
					return;
				}
				G.fileName = filename;
			}
			// An existing file is reused; FileOutputStream in saveFile opens it for writing from
			// the start, so old content is replaced.
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					G.showAlertDialog(new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.alert_title_file_error))
									.setMessage(getString(R.string.alert_message_file_save_error))
									.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
									.setPositiveButton(getString(R.string.OK), null)
									.create()
					);
					return;
				}
			}

			saveFile(file);
			// fall through
		}
		// Every click reaches this switch; for the save button this happens only after saveFile
		// has run.
		switch (view.getId()) {
			case R.id.file_save_button_save:
			case R.id.file_save_button_cancel:
				getDialog().dismiss();
				break;
			case R.id.file_save_button_clear:
				editText.setText("");
				break;
			case R.id.file_save_filename_input:
				((EditText) view).setCursorVisible(true);
				break;
		}
	}

	/**
	 * A FileNotFoundException is only logged and no alert is shown. The stream is closed on return,
	 * also after a write error.
	 */
	private void saveFile(File file) {
		// Because errors are only printed here, onClick still dismisses the dialog after a failed
		// write.
		try (FileOutputStream out = new FileOutputStream(file)) {
			G.uiManager.saveFileStream(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
