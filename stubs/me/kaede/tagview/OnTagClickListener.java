// Stand-in for kaedea android-tagview (not served by any registry): told when a tag is tapped.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(Tag tag, int position);
}
