// Stand-in for MaterialIntroView (iammert, co.mobiwise.materialintro; not served by any registry):
// a view as intro target (target.ViewTarget), named b_2 beside the a.a.a.d.a_2 (Target) the
// app's code uses.
package a.a.a.d;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class b_2 implements a_2 {
    private final View view;

    public b_2(View view) {
        this.view = view;
    }

    @Override
    public Point a() {
        Rect r = b();
        return new Point(r.centerX(), r.centerY());
    }

    @Override
    public Rect b() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    @Override
    public View c() {
        return view;
    }
}
