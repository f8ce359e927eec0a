/*
 * A dialog with three sliders for the red, green and blue parts of a colour, and a preview painted
 * in the colour they form. The sliders open at the parts of the initial colour, and every change
 * repaints the preview. Color.rgb always sets full alpha, so any transparency in the initial
 * colour is lost and the colour handed back is opaque. OK and cancel report to the listener with
 * the dialog itself.
 */
package com.apps.balli.acheckbook_ledger.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.apps.balli.acheckbook_ledger.R;

/**
 * A colour chooser: red, green and blue sliders over a preview, opening on the initial colour.
 * OK hands the colour shown to onOk; cancel calls onCancel.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorPickerListener {
		void onOk(ColorPickerDialog dialog, int color);

		void onCancel(ColorPickerDialog dialog);
	}

	private final View preview;
	private final SeekBar redSeek, greenSeek, blueSeek;

	public ColorPickerDialog(Context context, int initialColor, final OnColorPickerListener listener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		preview = view.findViewById(R.id.colorPreview);
		redSeek = (SeekBar) view.findViewById(R.id.redSeek);
		greenSeek = (SeekBar) view.findViewById(R.id.greenSeek);
		blueSeek = (SeekBar) view.findViewById(R.id.blueSeek);
		// The progress is set before the listeners are attached, so these calls trigger no
		// repaint. The preview is painted once, explicitly, after the listeners are attached.
		redSeek.setProgress(Color.red(initialColor));
		greenSeek.setProgress(Color.green(initialColor));
		blueSeek.setProgress(Color.blue(initialColor));
		redSeek.setOnSeekBarChangeListener(this);
		greenSeek.setOnSeekBarChangeListener(this);
		blueSeek.setOnSeekBarChangeListener(this);
		preview.setBackgroundColor(getColor());
		setView(view);

		// The listener is called on each button press, so a null listener throws a
		// NullPointerException at that point.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onOk(ColorPickerDialog.this, getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel(ColorPickerDialog.this);
			}
		});
	}

	/**
	 * For example, sliders at 255, 128 and 0 give 0xFFFF8000.
	 */
	private int getColor() {
		return Color.rgb(redSeek.getProgress(), greenSeek.getProgress(), blueSeek.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preview.setBackgroundColor(getColor());
	}

	/**
	 * No work is needed when a drag starts or ends.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
