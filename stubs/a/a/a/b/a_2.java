// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// remembers which intros (by usage id) were shown (prefs.PreferencesManager), named a_2 in the
// a.a.a.* naming the app's code uses.
package a.a.a.b;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {
    private static final String PREFS = "material_intro_preferences";

    private final SharedPreferences preferences;

    public a_2(Context context) {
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
