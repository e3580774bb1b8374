// Stand-in for kaedea android-tagview (not served by any registry): one tag. The fields keep the
// short names the app's code uses: a = id, b = text, c = text colour, d = text size (sp),
// e = background colour, f = pressed background colour, g = deletable, j = corner radius (dp),
// l = border width (dp).
package me.kaede.tagview;

import android.graphics.Color;

public class Tag {
    public int a;
    public String b;
    public int c = Color.WHITE;
    public float d = 14f;
    public int e = 0xFF0099CC;
    public int f = 0xFF006699;
    public boolean g;
    public float j = 5f;
    public float l;

    public Tag(String text) {
        this.b = text;
    }
}
