/*
 * Shows a dialog that lists the files in the default data folder under the app's internal files
 * directory, lets the user sort them by name or date, select one, and delete, send or open it.
 * onCreateView fills a FileListAdapter and restores the sort order and selected position saved by
 * onSaveInstanceState. onClick handles the headings and buttons, and onItemClick moves the
 * selection. Opening a file is split in two: the open button stores a Runnable, shows the
 * activity's waiting view and pops the back stack. onDetach later runs that Runnable and hides the
 * waiting view.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;

public class FileDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String KEY_SELECTED_FILE = "SelectedFile";
	private static final String KEY_SORT_BY = "SortBy";
	/**
	 * Heading clicks toggle this value, and it is saved by its ordinal, so it must stay consistent
	 * with the SortBy constant order.
	 */
	private FileListAdapter.SortBy sortBy = FileListAdapter.SortBy.NameAscending;
	FileListAdapter arrayAdapter;
	/**
	 * Set only by the open button and consumed once in onDetach; null means detaching loads
	 * nothing.
	 */
	private Runnable runnable = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored with SortBy.values()[ordinal], so reordering the enum constants would change
		// which order a saved dialog comes back with.
		outState.putInt(KEY_SORT_BY, sortBy.ordinal());
		File f = arrayAdapter.getSelection();
		// Stores the index in the current sorted order, or -1 when nothing is selected; restoring
		// sorts first so the index points at the same file.
		outState.putInt(KEY_SELECTED_FILE, f == null ? -1 : arrayAdapter.getPosition(f));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_file, container, false);
		view.findViewById(R.id.file_back).setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Mirrors the back control for right-to-left layouts.
			if (G.rtl) view.findViewById(R.id.file_back).setRotation(180);
			view.findViewById(R.id.file_list_view_heading_name).setTextDirection(G.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
			view.findViewById(R.id.file_list_view_heading_date).setTextDirection(G.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		}

		ListView listView = view.findViewById(R.id.file_list_view);

		// listFiles returns null when the folder is missing or unreadable; the null check below
		// leaves the list empty in that case.
		File[] objects = new File(getActivity().getFilesDir(), getActivity().getString(R.string.default_data_folder)).listFiles();
		arrayAdapter = new FileListAdapter(getActivity(), R.layout.file_list_item);
		if (objects != null)
			for (File f : objects)
				arrayAdapter.add(f);
		listView.setAdapter(arrayAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (savedInstanceState != null) {
			// The list must be sorted before the saved index is resolved. For example, a saved
			// NameDescending order with position 2 sorts descending first, then selects the third
			// file in that order.
			sortBy = FileListAdapter.SortBy.values()[savedInstanceState.getInt(KEY_SORT_BY)];
			arrayAdapter.sort(sortBy);
			int position = savedInstanceState.getInt(KEY_SELECTED_FILE, -1);
			if (position >= 0) arrayAdapter.setSelection(arrayAdapter.getItem(position));
		} else {
			arrayAdapter.sort(sortBy);
		}
		arrayAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(this);
		view.findViewById(R.id.file_list_view_heading_name).setOnClickListener(this);
		view.findViewById(R.id.file_list_view_heading_date).setOnClickListener(this);
		view.findViewById(R.id.file_button_delete).setOnClickListener(this);
		view.findViewById(R.id.file_close).setOnClickListener(this);
		view.findViewById(R.id.file_button_send).setOnClickListener(this);
		view.findViewById(R.id.file_button_open).setOnClickListener(this);

		// Returning true consumes touches that reach the root view and are not handled by a child
		// view.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Drops the window title bar when the fragment is shown as a dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runs after the fragment is detached, so the file is read only once the list dialog has
		// closed; clearing it keeps it from running twice.
		if (runnable != null) {
			runnable.run();
			runnable = null;
		}
		// Hides the indicator shown by the open button; this also runs on detaches where nothing
		// was opened.
		getActivity().findViewById(R.id.waiting).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.file_back:
			case R.id.file_close:
			// Any unmatched id falls in with back and close and simply closes the dialog.
			default:
				getFragmentManager().popBackStack();
				break;
			case R.id.file_list_view_heading_name:
			case R.id.file_list_view_heading_date:
				// The name heading flips between ascending and descending, and a date order
				// becomes NameAscending. The date heading flips from DateDescending to
				// DateAscending and otherwise picks DateDescending, so the first date click shows
				// the newest files first.
				if (v.getId() == R.id.file_list_view_heading_name) {
					if (sortBy == FileListAdapter.SortBy.NameAscending) sortBy = FileListAdapter.SortBy.NameDescending;
					else sortBy = FileListAdapter.SortBy.NameAscending;
				} else {
					if (sortBy == FileListAdapter.SortBy.DateDescending) sortBy = FileListAdapter.SortBy.DateAscending;
					else sortBy = FileListAdapter.SortBy.DateDescending;
				}
				arrayAdapter.sort(sortBy);
				arrayAdapter.notifyDataSetChanged();
				break;
			case R.id.file_button_delete:{
				final File f = arrayAdapter.getSelection();
				if (f != null) {
					Spanned msg = null;
					// Html.fromHtml with flags exists only from API N on; the older overload gives
					// the same text. In RTL mode the bold name goes on its own line, otherwise it
					// follows a space.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						msg = G.rtl ?
								Html.fromHtml(getString(R.string.alert_message_file_delete) +
									"<br><b>" + G.getFilenameBase(f.getName()) + "</b> ?", Html.FROM_HTML_MODE_LEGACY) :
								Html.fromHtml(getString(R.string.alert_message_file_delete) +
										" <b>" + G.getFilenameBase(f.getName()) + "</b> ?", Html.FROM_HTML_MODE_LEGACY);
					} else {
						msg = G.rtl ?
								Html.fromHtml(getString(R.string.alert_message_file_delete) +
										"<br><b>" + G.getFilenameBase(f.getName()) + "</b> ?") :
								Html.fromHtml(getString(R.string.alert_message_file_delete) +
										" <b>" + G.getFilenameBase(f.getName()) + "</b> ?");
					}
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.alert_title_file_delete))
							.setMessage(msg)
							.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
							.setNegativeButton(getString(R.string.cancel), null)
							.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Drops the entry from the list and deletes the file. The
									// result of delete is not checked, and the selection is
									// cleared because the removed File can no longer be shown.
									arrayAdapter.remove(f);
									f.delete();
									arrayAdapter.setSelection(null);
									arrayAdapter.notifyDataSetChanged();
								}
							}).create();
					G.showAlertDialog(dialog);
				} else {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.alert_title_file_select))
							.setMessage(getString(R.string.alert_message_file_select))
							.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
							.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).create();
					G.showAlertDialog(dialog);
				}
				break;
			}
			case R.id.file_button_send:{
				File f = arrayAdapter.getSelection();
				// Sending also requires that the file still exists on disk; otherwise the same
				// select-a-file alert as for no selection appears.
				if (f != null && f.exists()) {
					G.uiManager.sendFile(f, G.REQUEST_SEND_FILE);
				} else {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.alert_title_file_select))
							.setMessage(getString(R.string.alert_message_file_select))
							.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
							.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).create();
					G.showAlertDialog(dialog);
				}
				break;
			}
			case R.id.file_button_open:{
				final File f = arrayAdapter.getSelection();
				if (f != null) {
					// Loading runs in onDetach, after the dialog has been closed
					runnable = new Runnable() {
						@Override
						public void run() {
							// try-with-resources closes the stream. A false result from readStream
							// is turned into an exception so both failures show one error dialog,
							// and G.fileName changes only on success.
							try (FileInputStream in = new FileInputStream(f)) {
								if (!G.uiManager.readStream(in)) {
									throw new Exception();
								}
								G.fileName = f.getName();
							} catch (Exception e) {
								AlertDialog dialog = new AlertDialog.Builder(getActivity())
										.setTitle(getString(R.string.alert_title_file_error))
										.setMessage(getString(R.string.alert_message_file_error))
										.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
										.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {}
										}).create();
								G.showAlertDialog(dialog);
							}
						}
					};
					// Popping the back stack detaches the fragment, which triggers onDetach to run
					// the load and then hide this indicator.
					getActivity().findViewById(R.id.waiting).setVisibility(View.VISIBLE);
					getFragmentManager().popBackStack();
					break;
				} else {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.alert_title_file_select))
							.setMessage(getString(R.string.alert_message_file_select))
							.setIcon(IconBuilder.getIcon(getActivity(), IconType.Alert))
							.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							}).create();
					G.showAlertDialog(dialog);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// setSelection returns true only when the selection changes, so tapping the already
		// selected row skips the redraw and does not deselect it.
		if (arrayAdapter.setSelection(arrayAdapter.getItem(position)))
			arrayAdapter.notifyDataSetChanged();
	}
}
