// Stand-in for kaedea android-tagview (not served by any registry): one tag. The text size is in
// sp, the corner radius and the border width in dp; the border takes the text colour.
package me.kaede.tagview;

import android.graphics.Color;

/**
 * Lacks the library Tag's border-colour and delete-icon fields.
 */
public class Tag {
    public int id;
    public String text;
    public int tagTextColor = Color.WHITE;
    public float tagTextSize = 14f;
    public int layoutColor = 0xFF0099CC;
    public int layoutColorPress = 0xFF006699;
    public boolean isDeletable;
    public float radius = 5f;
    public float layoutBorderSize;

    public Tag(String text) {
        this.text = text;
    }
}
