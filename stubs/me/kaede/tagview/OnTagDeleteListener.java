// Stand-in for kaedea android-tagview (not served by any registry): told after a tag was removed
// by its delete mark (the tag is no longer in getTags()).
package me.kaede.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(Tag tag, int position);
}
