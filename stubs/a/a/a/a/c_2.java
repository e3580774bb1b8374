// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry),
// under the obfuscated name the app's code uses: told when an intro is dismissed
// (animation.MaterialIntroListener; a = onUserClicked(usage id)).
package a.a.a.a;

public interface c_2 {
    void a(String materialIntroViewId);
}
