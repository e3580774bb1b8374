/*
 * Shows intro overlays that spotlight parts of an activity's screen, and locates its toolbar in
 * the view tree. Each manager wraps one Activity: showIntroIfNeeded highlights an item of
 * MainActivity's left drawer list and opens that item when the overlay is clicked, while
 * showMainMenu highlights a computed square over the menu button. Both configure an
 * IntroHelper.IntroBuilder and then call show; isAllDismissed and removeIntroViews inspect or
 * clear IntroHelper views attached to the window's decor view.
 */
package com.daltaren.dating.intro;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.daltaren.dating.MainActivity;
import com.daltaren.dating.R;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class IntroManager {
    private Activity activity;

    private IntroManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Depth-first search returning the first child, in child order, whose class name exactly
     * equals one of the two Toolbar classes, so subclasses do not match; returns null when none is
     * found.
     */
    private static ViewGroup findToolbar(ViewGroup viewTree) {
        ViewGroup toolbar = null;
        for (int i = 0; i < viewTree.getChildCount(); ++i) {
            View child = viewTree.getChildAt(i);
            if (child.getClass().getName().equals("android.support.v7.widget.Toolbar") ||
                    child.getClass().getName().equals("android.widget.Toolbar")) {
                toolbar = (ViewGroup) child;
            } else if (child instanceof ViewGroup) {
                toolbar = findToolbar((ViewGroup) child);
            }
            // Stop at the first hit so a later sibling's subtree cannot overwrite it with null.
            if (toolbar != null) break;
        }
        return toolbar;
    }

    /**
     * Each call builds a new IntroManager; nothing is cached between calls.
     */
    public static synchronized IntroManager getInstance(Activity activity) {
        Log.d("IntroManager", "create instance");
        return new IntroManager(activity);
    }

    public static ViewGroup findActionBar(Activity activity) {
        ViewGroup toolbar = null;
        // getIdentifier yields 0 when no platform action_bar id exists, and then the whole-tree
        // search below is used.
        int resId = activity.getResources().getIdentifier("action_bar", "id", "android");
        if (resId != 0) {
            toolbar = activity.findViewById(resId);
        }
        if (toolbar == null) {
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
            toolbar = findToolbar(rootView);
        }
        return toolbar;
    }

    /**
     * Takes the top edge of the window's visible display frame as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    public void showIntro(int menuItemIndex, String menuItemId, String introId, int contentId, int iconId) {
        showIntroIfNeeded(menuItemIndex, menuItemId, introId, contentId, iconId, true);
    }

    /**
     * Does nothing unless enabled is true, IntroHelper.shouldShow accepts introId and the activity
     * is a MainActivity; introId only gates showing, while the overlay is registered under
     * menuItemId.
     */
    public void showIntroIfNeeded(final int menuItemIndex, String menuItemId, String introId, int contentId, int iconId, boolean enabled) {
        if (enabled && IntroHelper.shouldShow(activity, introId)) {
            if (activity instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) activity;
                IntroHelper.IntroBuilder introBuilder = new IntroHelper.IntroBuilder(activity);
                introBuilder.enableAnimation(true);
                introBuilder.enableIcon(true);
                introBuilder.setTargetPadding(0);
                introBuilder.setFocusGravity(FocusGravity.LEFT);
                introBuilder.setFocusType(Focus.NORMAL);
                introBuilder.setDelay(100);
                introBuilder.setDismissOnTouch(true);
                introBuilder.setPerformClick(false);
                // The target is the drawer list's current child at menuItemIndex.
                introBuilder.setTarget(mainActivity.getLeftDrawerList().getChildAt(menuItemIndex));
                introBuilder.setListener(new MaterialIntroListener() {
                    @Override
                    public void onUserClicked(String materialIntroViewId) {
                        // Clicking the overlay opens the same drawer item it highlighted.
                        mainActivity.openMenuItem(menuItemIndex);
                    }
                });
                introBuilder.setInfoText(activity.getString(contentId));
                introBuilder.setIcon(iconId);
                introBuilder.setUsageId(menuItemId).show();
            }
        }
    }

    /**
     * Highlights a square inset 10 px from the button's top and bottom and placed below the status
     * bar: status bar 24 and button height 56 give top 34 and size 36, spanning x 10 to 46 and y
     * 34 to 70.
     */
    public void showMainMenu(ViewGroup menuButton, MaterialIntroListener onClose) {
        int leftPadding = 10;
        int top = getStatusBarHeight() + 10;
        int size = menuButton.getHeight() - 20;
        IntroHelper.IntroBuilder introBuilder = new IntroHelper.IntroBuilder(activity);
        introBuilder.enableAnimation(false);
        introBuilder.enableIcon(true);
        introBuilder.setTargetPadding(0);
        introBuilder.setFocusGravity(FocusGravity.CENTER);
        introBuilder.setFocusType(Focus.ALL);
        introBuilder.setDelay(0);
        introBuilder.setDismissOnTouch(true);
        introBuilder.setPerformClick(false);
        introBuilder.setTargetBounds(leftPadding, top, size, size);
        introBuilder.setListener(onClose);
        introBuilder.setInfoText(activity.getString(R.string.intro_main_menu));
        introBuilder.setIcon(R.drawable.ic_menu_white_24dp);
        introBuilder.setUsageId("main_menu").show();
    }

    public boolean hasShown(String id) {
        return new IntroHelper(activity).hasShown(id);
    }

    /**
     * Only direct children of the decor view are checked.
     */
    public boolean isAllDismissed() {
        boolean result = true;
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof IntroHelper) {
                // IntroHelper exists in the root view
                result = false;
                break;
            }
        }
        Log.d("IntroManager", "isAllDismissed: " + result);
        return result;
    }

    public void removeIntroViews() {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof IntroHelper) {
                // remove the IntroHelper from the root view
                rootView.removeViewAt(i);
                // Removal shifts later children down one index, so step back to recheck this index
                // rather than skip the next sibling.
                i--;
            }
        }
    }
}
