/*
 * Abstract confirm dialog that shows a number picker and hands the chosen value to a subclass's
 * onNumberSet when the set button is pressed. The constructor inflates the layout, wires the two
 * buttons and pushes min, max and start value into the picker by reflection. getValue and setValue
 * read and write the picker the same way, and both onClick and the save/restore pair use them.
 * valueSet records whether the user confirmed, for callers that check it after dismissal.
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

public abstract class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    
    private View view;
    /**
     * Held as a plain View, so every picker call goes through reflection by method name.
     */
    private final View mNumberPicker;
    private TextView titleView;
    private View titleDivider;
    
    private boolean valueSet = false;
    
    public NumberPickerDialog(Context context, int number, int min, int max, int step, int title, int header) {
		super(context);
    
        // Only the positive button routes to onClick; the cancel button has no listener and just
        // closes the dialog, leaving valueSet false.
        setButton(DialogInterface.BUTTON1, context.getText(R.string.button_set_text), this);
        setButton(DialogInterface.BUTTON2, context.getText(R.string.button_cancel_text), (OnClickListener)null);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);
        mNumberPicker = view.findViewById(R.id.number_picker);
        
        titleDivider = view.findViewById(R.id.titleDivider);
        titleView = (TextView) view.findViewById(R.id.alertTitle);
        titleView.setText(title);
        
        TextView textHeader = (TextView) view.findViewById(R.id.header);
        // Zero or any negative value hides the header row, which is how subclasses that pass 0
        // show no header.
        if (header > 0) {
            textHeader.setVisibility(View.VISIBLE);
            textHeader.setText(header);
        } else {
            textHeader.setVisibility(View.GONE);
        }
        
        // The calls run in order and any reflective failure is swallowed, so the first one that
        // throws skips the rest and the dialog still opens.
        try {
            mNumberPicker.getClass().getMethod("setMinValue", Integer.TYPE).invoke(mNumberPicker, min);
            mNumberPicker.getClass().getMethod("setMaxValue", Integer.TYPE).invoke(mNumberPicker, max);
            mNumberPicker.getClass().getMethod("setValue", Integer.TYPE).invoke(mNumberPicker, number);
            mNumberPicker.getClass().getMethod("setOnLongPressUpdateInterval", Integer.TYPE).invoke(mNumberPicker, 100);
            mNumberPicker.getClass().getMethod("setWrapSelectorWheel", Boolean.TYPE).invoke(mNumberPicker, Boolean.FALSE);
        } catch(Exception e) {}
    }
    
    private int getValue() {
        // Stays -1 if the reflective read fails, and that -1 is what onNumberSet and the saved
        // state then receive.
        int value = -1;
        try {
            value = (Integer) mNumberPicker.getClass().getMethod("getValue").invoke(mNumberPicker);
        } catch(Exception e) {}
        return value;
    }
    
    private void setValue(int value) {
        try {
            mNumberPicker.getClass().getMethod("setValue", Integer.TYPE).invoke(mNumberPicker, value);
        } catch(Exception e) {}
    }
    
    public TextView getTitleView() {
        return titleView;
    }
    
    public View getTitleDivider() {
        return titleDivider;
    }
    
    public boolean isValueSet() {
    	return valueSet;
    }
    
    public abstract void onNumberSet(int number);
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus first lets the picker take in text still being edited before its value is
        // read.
        mNumberPicker.clearFocus();
        onNumberSet(getValue());
        
        valueSet = true;
        dialog.dismiss();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setValue(savedInstanceState.getInt("number"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stored under the same "number" key that onRestoreInstanceState reads back.
        state.putInt("number", getValue());
        return state;
    }
}
