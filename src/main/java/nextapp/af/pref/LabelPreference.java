package nextapp.af.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Provides a simple label which may be embedded as a
 * <code>PreferenceScreen</code> element.
 */
public class LabelPreference extends Preference {

    /**
     * Delegates with null attributes, so the preference uses default styling.
     */
    public LabelPreference(Context context) {
        this(context, null);
    }

    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
