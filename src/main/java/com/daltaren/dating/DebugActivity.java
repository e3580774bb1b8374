/*
 * Lets a user pick the endpoint tag stored under "endpoint" in the app preferences; each radio
 * button carries its tag, and "live" is used when nothing is stored yet.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.daltaren.dating.util.Preferences;

public class DebugActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    SharedPreferences prefs = Preferences.getPreferences(this);
    RadioGroup endpoint = findViewById(R.id.endpoint);
    // check current endpoint
    View currentEndpoint = endpoint.findViewWithTag(prefs.getString("endpoint", "live"));
    endpoint.check(currentEndpoint.getId());
    endpoint.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each new selection saves the checked button's tag at once; apply() writes it in the
        // background.
        String tag = (String) radioGroup.findViewById(checkedId).getTag();
        prefs.edit().putString("endpoint", tag).apply();
      }
    });
  }
}
