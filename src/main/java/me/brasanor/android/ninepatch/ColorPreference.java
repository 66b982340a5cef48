package me.brasanor.android.ninepatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of named colours whose choice is stored as an int, as the editor reads it. The entry
 * values are colours written as #AARRGGBB.
 */
public class ColorPreference extends ListPreference {

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static String toValue(int color) {
        // Alpha first, eight hex digits: Color.BLACK gives "#FF000000".
        return String.format("#%08X", color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return toValue(a.getColor(index, Color.BLACK));
    }

    @Override
    protected boolean persistString(String value) {
        // Stored as an int; Color.parseColor throws on an entry value that is not a colour.
        return persistInt(Color.parseColor(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Keeps the caller's default when nothing is stored, rather than black.
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return toValue(getPersistedInt(Color.BLACK));
    }
}
