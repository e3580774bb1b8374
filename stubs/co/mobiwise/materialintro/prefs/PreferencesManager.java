// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// remembers which intros (by usage id) were shown.
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static final String PREFS = "material_intro_preferences";

    private final SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isDisplayed(String id) {
        return id != null && preferences.getBoolean(id, false);
    }

    public void setDisplayed(String id) {
        if (id != null) {
            preferences.edit().putBoolean(id, true).apply();
        }
    }

    public void reset(String id) {
        preferences.edit().remove(id).apply();
    }
}
