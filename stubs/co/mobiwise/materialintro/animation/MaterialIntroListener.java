// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// told when an intro is dismissed.
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
