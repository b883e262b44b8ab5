// Stand-in for android-numberpickerprefcompat (com.h6ah4i.android.preference), which no registry
// serves here: the dialog of a NumberPickerPreferenceCompat. It shows an android.widget.NumberPicker
// set to the preference's range and value; OK stores the picked value if the preference's change
// listener accepts it (the listener receives an Integer).
package com.h6ah4i.android.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public class NumberPickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private NumberPicker mNumberPicker;

    public static NumberPickerPreferenceDialogFragmentCompat newInstance(String key) {
        NumberPickerPreferenceDialogFragmentCompat fragment = new NumberPickerPreferenceDialogFragmentCompat();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    private NumberPickerPreferenceCompat getNumberPickerPreference() {
        return (NumberPickerPreferenceCompat) getPreference();
    }

    @Override
    protected View onCreateDialogView(Context context) {
        return new NumberPicker(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        NumberPickerPreferenceCompat preference = getNumberPickerPreference();
        mNumberPicker = (NumberPicker) view;
        mNumberPicker.setMinValue(preference.getMinValue());
        mNumberPicker.setMaxValue(preference.getMaxValue());
        mNumberPicker.setValue(preference.getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mNumberPicker.clearFocus();
            int value = mNumberPicker.getValue();
            NumberPickerPreferenceCompat preference = getNumberPickerPreference();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
