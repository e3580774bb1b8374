// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry),
// under the obfuscated name the app's code uses: the focus size (shape.Focus) — MINIMUM (the
// target's smaller side), NORMAL (its larger side), ALL (the whole target, corner to corner).
package a.a.a.c;

public enum b_2 {
    MINIMUM, NORMAL, ALL
}
