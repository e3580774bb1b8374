/*
 * Connects MyProfileInfoFragment's view fields to the views of its inflated layout, looked up by
 * id, and clears them again on unbind. Every id must exist with the expected type, or the
 * constructor fails through findRequiredViewAsType. unbind may run once; a second call throws
 * IllegalStateException because target is already null.
 */
package com.daltaren.dating.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.R;

public class MyProfileInfoFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private MyProfileInfoFragment target;

  public MyProfileInfoFragment_ViewBinding(MyProfileInfoFragment target, View source) {
    this.target = target;

    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", LinearLayout.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.mainContent, "field 'mainContent'", ScrollView.class);
    target.about = Utils.findRequiredViewAsType(source, R.id.about, "field 'about'", EditText.class);
    target.bodyheight = Utils.findRequiredViewAsType(source, R.id.bodyheight, "field 'bodyheight'", RangeBar.class);
    target.bodyheightValue = Utils.findRequiredViewAsType(source, R.id.bodyheightValue, "field 'bodyheightValue'", TextView.class);
    // Bound as a plain View, since the fragment only sets its visibility and background.
    target.ghostMode = Utils.findRequiredView(source, R.id.ghostMode, "field 'ghostMode'");
    target.ghostModeStatus = Utils.findRequiredViewAsType(source, R.id.ghostModeStatus, "field 'ghostModeStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    MyProfileInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind call fails the check above.
    this.target = null;

    target.content = null;
    target.progress = null;
    target.mainContent = null;
    target.about = null;
    target.bodyheight = null;
    target.bodyheightValue = null;
    target.ghostMode = null;
    target.ghostModeStatus = null;
  }
}
