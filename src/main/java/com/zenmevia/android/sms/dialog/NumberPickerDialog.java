/*
 * Abstract dialog that shows a number picker and hands the chosen value to onNumberSet when the
 * positive button is pressed. When SystemUtil.supportsActionBar is true, the layout's picker is
 * driven through reflection; otherwise it is cast to the nested NonWrapNumberPicker. getValue and
 * setValue branch on the same check, so all three must agree with the layout. The current value is
 * also saved and restored across instance state.
 */
package com.zenmevia.android.sms.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.SystemUtil;
import com.zenmevia.android.sms.view.NumberPicker;

import java.lang.reflect.Method;

public abstract class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private static final String NUMBER = "number";

    private final View          mNumberPicker;
    /**
     * Turns true only after the positive button has been handled; a cancel or dismissal leaves it
     * false, which isValueSet reports.
     */
    private boolean             valueSet   = false;

    public NumberPickerDialog(Context context, int number, int rangeMin, int rangeMax, int step, int title) {
        super(context);

        setTitle(title);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_set_text), this);
        // A null listener means the negative button only closes the dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.button_cancel_text), (OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);

        mNumberPicker = view.findViewById(R.id.number_picker);

        // the platform picker is configured via reflection, older devices use the bundled picker
        if (SystemUtil.supportsActionBar()) {
            // Any reflection failure is swallowed, leaving the picker with whatever settings were
            // applied before the failing call; step is applied only on the bundled picker path.
            try {
                Method m;
                m = mNumberPicker.getClass().getMethod("setMinValue", int.class);
                m.invoke(mNumberPicker, rangeMin);

                m = mNumberPicker.getClass().getMethod("setMaxValue", int.class);
                m.invoke(mNumberPicker, rangeMax);

                m = mNumberPicker.getClass().getMethod("setValue", int.class);
                m.invoke(mNumberPicker, number);

                m = mNumberPicker.getClass().getMethod("setOnLongPressUpdateInterval", int.class);
                m.invoke(mNumberPicker, 100);

                // Wrapping is turned off so scrolling past the maximum stops there instead of
                // returning to the minimum.
                m = mNumberPicker.getClass().getMethod("setWrapSelectorWheel", boolean.class);
                m.invoke(mNumberPicker, false);
            }
            catch (Exception e) {
            }
        }
        else {
            NonWrapNumberPicker picker = (NonWrapNumberPicker) mNumberPicker;
            picker.setRange(rangeMin, rangeMax, step);
            picker.setCurrent(number);
            picker.setSpeed(150);
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus first lets the picker finish a pending text edit, so the typed value is
        // the one read.
        mNumberPicker.clearFocus();
        // The subclass callback runs before valueSet is set, so isValueSet is still false while
        // onNumberSet executes.
        onNumberSet(getValue());
        valueSet = true;

        dialog.dismiss();
    }

    public abstract void onNumberSet(int number);

    public boolean isValueSet() {
        return valueSet;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(NUMBER, getValue());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getInt returns 0 if the key is absent.
        int number = savedInstanceState.getInt(NUMBER);
        setValue(number);
    }

    private int getValue() {
        int value;

        if (SystemUtil.supportsActionBar()) {
            // Stays -1 if the reflective getValue call fails.
            value = -1;

            try {
                Method m = mNumberPicker.getClass().getMethod("getValue");
                value = (Integer) m.invoke(mNumberPicker);
            }
            catch (Exception e) {
            }
        }
        else {
            value = ((NonWrapNumberPicker) mNumberPicker).getCurrent();
        }

        return value;
    }

    private void setValue(int value) {
        if (SystemUtil.supportsActionBar()) {
            try {
                Method m = mNumberPicker.getClass().getMethod("setValue", int.class);
                m.invoke(mNumberPicker, value);
            }
            catch (Exception e) {
            }
        }
        else {
            ((NonWrapNumberPicker) mNumberPicker).setCurrent(value);
        }
    }

    public static class NonWrapNumberPicker extends NumberPicker {

        public NonWrapNumberPicker(Context context) {
            this(context, null);
        }

        public NonWrapNumberPicker(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NonWrapNumberPicker(Context context, AttributeSet attrs, int defStyle) {
            // defStyle is accepted but not passed on; the parent is built from context and attrs
            // only.
            super(context, attrs);
        }

        @Override
        protected void changeCurrent(int current) {
            // Clamps instead of wrapping: with range 0 to 60, 61 becomes 60 and -1 becomes 0
            // before the parent applies it.
            if (current > getEndRange()) {
                current = getEndRange();
            }
            else if (current < getBeginRange()) {
                current = getBeginRange();
            }
            super.changeCurrent(current);
        }
    }
}
