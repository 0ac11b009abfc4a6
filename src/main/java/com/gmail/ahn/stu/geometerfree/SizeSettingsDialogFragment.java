/*
 * Lets the user choose marker and text sizes with two seek bars and plus/minus buttons, previewing
 * each choice, and writes them to G.marker_size and G.text_size only on OK. The working values
 * sizeMarker and sizeText come from G or from saved state and are saved again in
 * onSaveInstanceState, so a pending choice survives recreation. onCreateDialog builds the dialog,
 * onStart finds the views and sets up the bars, and the two update helpers push a value to a bar,
 * its number label and its preview.
 */
package com.gmail.ahn.stu.geometerfree;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class SizeSettingsDialogFragment extends DialogFragment
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private static final String KEY_SIZE_MARKER = "SizeMarker";
	private static final String KEY_SIZE_TEXT = "SizeText";
	/**
	 * Working values from 1 up to the G maxima; they are not committed until OK.
	 */
	private int sizeMarker, sizeText;
	private SeekBar seekBarMarkerSize, seekBarTextSize;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			sizeMarker = G.marker_size;
			sizeText = G.text_size;
		} else {
			sizeMarker = savedInstanceState.getInt(KEY_SIZE_MARKER);
			sizeText = savedInstanceState.getInt(KEY_SIZE_TEXT);
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.dialog_marker_text_size, null))
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						G.marker_size = sizeMarker;
						G.text_size = sizeText;
						G.uiManager.redraw();
						G.uiManager.scheduleViewOptimization();
					}
				})
				.setNeutralButton(R.string.reset, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
// to show 'RESET' button, not to dismiss automatically when the button is pressed
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton returns the button only once the dialog is shown, which is why this is
				// attached in onShow. A listener set directly on the button replaces the one the
				// dialog installs.
				Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sizeMarker = G.defaultMarkerSize;
						sizeText = G.defaultTextSize;
						updateMarkerSizeProgress(sizeMarker);
						updateTextSizeProgress(sizeText);
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(false);
		seekBarMarkerSize = dialog.findViewById(R.id.seekBarMarkerSize);
		dialog.findViewById(R.id.decreaseMarkerSize).setOnClickListener(this);
		dialog.findViewById(R.id.increaseMarkerSize).setOnClickListener(this);
		seekBarMarkerSize.setOnSeekBarChangeListener(this);
		// Progress 0..max-1 maps to sizes 1..max, so progress is always size - 1.
		seekBarMarkerSize.setMax(G.maxMarkerSize - 1);
		updateMarkerSizeProgress(sizeMarker);

		seekBarTextSize = dialog.findViewById(R.id.seekBarTextSize);
		dialog.findViewById(R.id.decreaseTextSize).setOnClickListener(this);
		dialog.findViewById(R.id.increaseTextSize).setOnClickListener(this);
		seekBarTextSize.setOnSeekBarChangeListener(this);
		seekBarTextSize.setMax(G.maxTextSize - 1);
		((TextView) dialog.findViewById(R.id.textViewTextSizeShow)).setText("A");
		updateTextSizeProgress(sizeText);
	}

	private void updateMarkerSizeProgress(int sizeMarker) {
		// The helpers return early while onStart has not yet found the seek bars.
		if (seekBarMarkerSize == null) return;
		Dialog dialog = getDialog();
		// The bar uses the argument, but the label and preview read the field. Each caller assigns
		// the field first (for example sizeMarker = ++progress), so they agree.
		seekBarMarkerSize.setProgress(sizeMarker - 1);
		((TextView) dialog.findViewById(R.id.textViewMarkerSize)).setText(String.format("%d", this.sizeMarker));
		((ImageView) dialog.findViewById(R.id.imageViewMarkerSize)).setImageBitmap(
				IconBuilder.getIconBitmap(NodeType.Destination, G.iDP(this.sizeMarker), Color.WHITE, false));
	}

	private void updateTextSizeProgress(int sizeText) {
		if (seekBarTextSize == null) return;
		Dialog dialog = getDialog();
		seekBarTextSize.setProgress(sizeText - 1);
		((TextView) dialog.findViewById(R.id.textViewTextSize)).setText(String.format("%d", this.sizeText));
		((TextView) dialog.findViewById(R.id.textViewTextSizeShow)).setTextSize(TypedValue.COMPLEX_UNIT_PX, G.iDP(this.sizeText));
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores the setProgress calls made by the update helpers, so only user drags change the
		// values.
		if (!fromUser) return;
		switch (seekBar.getId()) {
			case R.id.seekBarMarkerSize:
				// Progress 4 becomes size 5; the field is set before the helper reads it.
				updateMarkerSizeProgress(sizeMarker = ++progress);
				break;
			case R.id.seekBarTextSize:
				updateTextSizeProgress(sizeText = ++progress);
				break;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps uncommitted values across recreation; onCreateDialog reads them back when
		// savedInstanceState is not null.
		outState.putInt(KEY_SIZE_MARKER, sizeMarker);
		outState.putInt(KEY_SIZE_TEXT, sizeText);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.decreaseMarkerSize:
				// The buttons clamp to 1..G.maxMarkerSize and 1..G.maxTextSize, matching the bar
				// ranges set in onStart.
				if (sizeMarker > 1) updateMarkerSizeProgress(--sizeMarker);
				break;
			case R.id.decreaseTextSize:
				if (sizeText > 1) updateTextSizeProgress(--sizeText);
				break;
			case R.id.increaseMarkerSize:
				if (sizeMarker < G.maxMarkerSize) updateMarkerSizeProgress(++sizeMarker);
				break;
			case R.id.increaseTextSize:
				if (sizeText < G.maxTextSize) updateTextSizeProgress(++sizeText);
				break;
		}
	}
}
