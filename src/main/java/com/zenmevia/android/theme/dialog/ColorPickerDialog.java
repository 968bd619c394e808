/*
 * Modal colour chooser built on the holocolorpicker wheel with saturation and value bars attached.
 * Callers use show, which stores the listener in a field, puts the starting colour into the
 * fragment arguments and shows the fragment. onCreateDialog then reads that colour back, with
 * white as the default, and preloads it into the wheel. OK passes the wheel's current colour to
 * the listener and dismisses; Cancel only dismisses. The listener is held only in a field, not in
 * the arguments Bundle.
 */
package com.zenmevia.android.theme.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;

public class ColorPickerDialog extends DialogFragment
{
    /**
     * Set by show before the dialog is displayed; it may be null, and the OK handler checks for
     * that.
     */
    private ColorPicker.OnColorChangedListener colorChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        final View platformDialogView = inflater.inflate(R.layout.color_picker_dialog, null);

        // The key must match the one written in show; without it the wheel starts at white.
        final int initialColor = getArguments().getInt("initialColor", Color.WHITE);

        final SaturationBar saturationBar = (SaturationBar) platformDialogView.findViewById(R.id.saturationbar);
        final ValueBar valueBar = (ValueBar) platformDialogView.findViewById(R.id.valuebar);
        final ColorPicker colorPicker = (ColorPicker) platformDialogView.findViewById(R.id.color_picker);

        // Attaching the bars links them to the wheel, so moving a bar changes the colour that
        // getColor returns.
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addValueBar(valueBar);

        colorPicker.setColor(initialColor);
        // Both the current and the "old" centre colour start at the initial value, so the two are
        // identical until the user moves the wheel.
        colorPicker.setOldCenterColor(initialColor);

        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_color_picker_title)
                .setView(platformDialogView)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    // Only OK reports a colour; cancelling or dismissing the dialog another way
                    // never calls the listener.
                    if (colorChangeListener != null)
                    {
                        colorChangeListener.onColorChanged(colorPicker.getColor());
                    }

                    dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                    dismiss();
                })
                .create();
    }

    public void show(Activity activity, ColorPicker.OnColorChangedListener colorChangeListener, int initialColor)
    {
        this.colorChangeListener = colorChangeListener;

        final Bundle args = new Bundle();
        args.putInt("initialColor", initialColor);
        setArguments(args);

        // The listener and arguments must be set before this call, because onCreateDialog reads
        // the arguments when the dialog is built.
        show(activity.getFragmentManager(), "COLOR_PICKER");
    }
}
