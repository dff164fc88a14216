/*
 * Keeps the chosen number in the field value and in the preference store together through
 * setValue, which also updates the summary. The first value comes from storage or from the XML
 * default that onGetDefaultValue reads. Each time the dialog opens it builds a new SeekBar at the
 * current value, and only a positive close that the change listener accepts stores the new
 * progress.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference that stores an int (readers use getInt), picked on a seek bar from 0 to android:max
 * (default 100) in a dialog. The summary shows the stored value.
 */
public class SeekBarPreference extends DialogPreference {

    private final int max;
    private int value;
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android namespace's max attribute on the raw AttributeSet; when it is
        // absent the limit is 100.
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // value is still 0 here, so a missing stored value reads as 0.
        setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setProgress(value);
        int pad = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        seekBar.setPadding(pad, pad, pad, pad);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(seekBar.getProgress()))
            setValue(seekBar.getProgress());
    }

    private void setValue(int v) {
        value = v;
        persistInt(v);
        setSummary(String.valueOf(v));
    }
}
