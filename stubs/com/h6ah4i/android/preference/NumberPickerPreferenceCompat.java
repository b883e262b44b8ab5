// Stand-in for android-numberpickerprefcompat (com.h6ah4i.android.preference), which no registry
// serves here: an androidx DialogPreference storing an int, picked between a minimum and a maximum
// in NumberPickerPreferenceDialogFragmentCompat. From an XML preference screen it reads the plain
// (namespace-less) attributes minValue and maxValue (defaults 0 and 100) and android:defaultValue.
package com.h6ah4i.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class NumberPickerPreferenceCompat extends DialogPreference {
    private final int mMinValue;
    private final int mMaxValue;
    private int mValue;

    public NumberPickerPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinValue = attrs.getAttributeIntValue(null, "minValue", 0);
        mMaxValue = attrs.getAttributeIntValue(null, "maxValue", 100);
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }
}
