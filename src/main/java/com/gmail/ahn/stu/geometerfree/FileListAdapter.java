/*
 * Holds File entries for the file dialog's list, tracks one selected File, and sorts by a
 * comparator chosen from SortBy. getView shows each file's base name and modification date and
 * highlights the selected row. The selection is compared by reference, so it must be the same File
 * object that the adapter holds.
 */
package com.gmail.ahn.stu.geometerfree;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class FileListAdapter extends ArrayAdapter<File> {

	public FileListAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * The dialog persists these constants by ordinal.
	 */
	enum SortBy {
		NameAscending,
		NameDescending,
		DateAscending,
		DateDescending
	}

	private File selectedFile = null;

	public File getSelection() {
		return selectedFile;
	}

	public boolean setSelection(File newFile) {
		// Reference comparison, with false meaning nothing changed so the caller can skip a
		// redraw; passing null clears the selection.
		if (selectedFile == newFile) return false;
		selectedFile = newFile;
		return true;
	}

	public void sort(SortBy by) {
		Comparator<File> c;
		switch (by) {
		case NameAscending:
			c = new Comparator<File>() {
				@Override public int compare(File a, File b) {
					return a.getName().compareTo(b.getName());
				}
			};
			break;
		case NameDescending:
			c = new Comparator<File>() {
				@Override public int compare(File a, File b) {
					return - a.getName().compareTo(b.getName());
				}
			};
			break;
		case DateAscending:
			c = new Comparator<File>() {
				@Override public int compare(File a, File b) {
					// Oldest files first, by lastModified milliseconds.
					return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
			};
			break;
		// Also covers DateDescending, so c is always assigned.
		default:
			c = new Comparator<File>() {
				@Override public int compare(File a, File b) {
					return - Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
			};
			break;
		}
		sort(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		File f = getItem(position);
		if (null == view) {
			// A new row is inflated only when no recycled view is passed in.
			view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_list_item, null);
		}
		TextView tv = view.findViewById(R.id.file_list_name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			tv.setTextDirection(G.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		tv.setText(G.getFilenameBase(f.getName()));
		tv = view.findViewById(R.id.file_list_date);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			tv.setTextDirection(G.rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
		// Wide mode shows the date and time; otherwise only the date is shown.
		if (G.wide_mode) {
			tv.setText(DateFormat.getDateTimeInstance().format(new Date(f.lastModified())));
		} else {
			tv.setText(DateFormat.getDateInstance().format(new Date(f.lastModified())));
		}
		// Resource 0 removes the background, which is needed because a recycled row may still
		// carry the highlight from a previously selected file.
		view.setBackgroundResource(getItem(position) == selectedFile ? R.color.colorPrimaryLight : 0);
		return view;
	}

}
