/*
 * AlertDialog wrapping a CountryChooserView, with OK and cancel buttons. Subclasses implement
 * onClick and read the chosen code through getValue. The selection survives instance-state save
 * and restore under the key "countryCode".
 */
package com.zenmevia.android.lib.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.view.CountryChooserView;

/**
 * A dialog that lets the user pick a country.
 */
public abstract class CountryPickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener {

    private final CountryChooserView countryChooserView;

    public CountryPickerDialog(Context context, String initialValue) {
        super(context);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_ok_text), this);
        // With a null listener, cancel just closes the dialog, so the abstract onClick is only
        // reached through the OK button.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text), (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.country_picker_dialog, null);
        setView(view);

        countryChooserView = (CountryChooserView) view.findViewById(R.id.countryChooser);
        countryChooserView.setShowCountryName(true);

        TextView titleTextView = (TextView) view.findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.country_chooser_title);

        // setValue ignores null, so a null initial value keeps the chooser's own default.
        setValue(initialValue);
    }

    @Override
    public abstract void onClick(DialogInterface dialog, int which);

    public String getValue() {
        return countryChooserView.getCountryCode();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restore runs after super, so the saved code overrides whatever the base restore left
        // in the chooser.
        setValue(savedInstanceState.getString("countryCode"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putString("countryCode", getValue());
        return state;
    }

    public void setValue(String value) {
        if (value != null) {
            countryChooserView.setCountryCode(value);
        }
    }

}
