// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// the focus size — MINIMUM (the target's smaller side), NORMAL (its larger side), ALL (the whole
// target, corner to corner).
package co.mobiwise.materialintro.shape;

public enum Focus {
    MINIMUM, NORMAL, ALL
}
