// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// what an intro points at (its centre point, its bounds on screen, and its view, if any).
package co.mobiwise.materialintro.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public interface Target {
    Point getPoint();

    Rect getRect();

    View getView();
}
