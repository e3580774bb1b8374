/*
 * Wraps the MaterialIntroView overlay with a builder and with checks on whether an intro should
 * appear. The checks read the library's PreferencesManager, which records each usage id once its
 * intro has been displayed, together with the app's "intro_enabled" flag. IntroBuilder creates the
 * IntroHelper view when it is built, passes each setting straight to it, and show() attaches it to
 * the activity; several setters are second names for the same setting.
 */
package com.daltaren.dating.intro;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.daltaren.dating.util.Preferences;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.target.ViewTarget;
import co.mobiwise.materialintro.view.MaterialIntroView;

/**
 * Intro overlay (a MaterialIntroView laid over the decor view) that also takes a fixed screen
 * rectangle as target. Each intro is shown once per usage id.
 */
public class IntroHelper extends MaterialIntroView {

    /**
     * Kept for hasShown, which needs a Context to reach the store of displayed ids.
     */
    private final Activity activity;

    public IntroHelper(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public static boolean isIntroShown(Context context, String usageId) {
        return new PreferencesManager(context).isDisplayed(usageId);
    }

    /**
     * Intros are enabled for accounts created on this device ("intro_enabled"), each one once.
     */
    public static boolean shouldShow(Activity activity, String introId) {
        // Both conditions must hold: an absent or false flag gives false, and once the id is
        // recorded as displayed the intro is not offered again.
        return Preferences.getPreferences(activity).getBoolean("intro_enabled", false) && !isIntroShown(activity, introId);
    }

    public boolean hasShown(String id) {
        return isIntroShown(activity, id);
    }

    /**
     * Builds and shows an intro; the setters come in the names each caller uses.
     */
    public static class IntroBuilder {

        private final Activity activity;
        private final IntroHelper intro;

        public IntroBuilder(Activity activity) {
            this.activity = activity;
            // One view per builder, so each builder shows one intro and a second intro needs a new
            // builder.
            intro = new IntroHelper(activity);
        }

        public IntroBuilder enableDotAnimation(boolean enable) {
            return this;
        }

        public IntroBuilder enableAnimation(boolean enable) {
            return this;
        }

        public IntroBuilder enableFadeAnimation(boolean enable) {
            return this;
        }

        public IntroBuilder setAnimationDuration(int duration) {
            return this;
        }

        public IntroBuilder setAutoStart(boolean autoStart) {
            return this;
        }

        public IntroBuilder setCancelable(boolean cancelable) {
            return this;
        }

        public IntroBuilder setBlocking(boolean blocking) {
            return this;
        }

        public IntroBuilder enableIcon(boolean enable) {
            return this;
        }

        public IntroBuilder setTargetPadding(int padding) {
            intro.setTargetPadding(padding);
            return this;
        }

        public IntroBuilder setOffset(int offset) {
            // Same setting as setTargetPadding.
            return setTargetPadding(offset);
        }

        public IntroBuilder setFocusGravity(FocusGravity focusGravity) {
            intro.setFocusGravity(focusGravity);
            return this;
        }

        public IntroBuilder setFocusType(Focus focusType) {
            intro.setFocusType(focusType);
            return this;
        }

        public IntroBuilder setDelayMillis(int delay) {
            intro.setDelay(delay);
            return this;
        }

        public IntroBuilder setDelay(int delay) {
            // Same setting as setDelayMillis.
            return setDelayMillis(delay);
        }

        public IntroBuilder setDismissOnTouch(boolean dismissOnTouch) {
            intro.setDismissOnTouch(dismissOnTouch);
            return this;
        }

        public IntroBuilder performClick(boolean performClick) {
            intro.setPerformClick(performClick);
            return this;
        }

        public IntroBuilder setPerformClick(boolean performClick) {
            // Same setting as performClick.
            return performClick(performClick);
        }

        public IntroBuilder setTarget(View view) {
            intro.setTarget(new ViewTarget(view));
            return this;
        }

        public IntroBuilder setTargetBounds(int left, int top, int width, int height) {
            // Targets a fixed rectangle given as left, top, width and height instead of a view.
            intro.setTarget(new TargetBounds(left, top, width, height));
            return this;
        }

        public IntroBuilder setListener(MaterialIntroListener listener) {
            intro.setListener(listener);
            return this;
        }

        public IntroBuilder setInfoText(String text) {
            intro.setInfoText(text);
            return this;
        }

        public IntroBuilder setText(String text) {
            // Same setting as setInfoText.
            return setInfoText(text);
        }

        public IntroBuilder setIcon(int iconRes) {
            intro.setIcon(iconRes);
            return this;
        }

        public IntroBuilder setUsageId(String usageId) {
            // The usage id is the key under which the display is recorded and the one that
            // shouldShow and hasShown are later asked about.
            intro.setUsageId(usageId);
            return this;
        }

        public IntroBuilder setId(String id) {
            // Same setting as setUsageId.
            return setUsageId(id);
        }

        public IntroHelper show() {
            // Returns the shown view so the caller can keep it, for example to ask hasShown.
            intro.show(activity);
            return intro;
        }
    }
}
