// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry),
// under the obfuscated name the app's code uses: where on the target the focus sits
// (shape.FocusGravity).
package a.a.a.c;

public enum c_2 {
    LEFT, CENTER, RIGHT
}
