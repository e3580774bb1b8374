// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry),
// under the obfuscated name the app's code uses: what an intro points at (target.Target;
// a = the centre point, b = the bounds on screen, c = the view, if any).
package a.a.a.d;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public interface a_2 {
    Point a();

    Rect b();

    View c();
}
