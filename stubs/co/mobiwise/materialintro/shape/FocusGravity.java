// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// where on the target the focus sits.
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    LEFT, CENTER, RIGHT
}
