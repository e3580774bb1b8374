// Stand-in for kaedea android-tagview (not served by any registry): the click listener under the
// name `b_2` (method `a`) that parts of the app's code use.
package me.kaede.tagview;

public interface b_2 extends OnTagClickListener {
    void a(d tag, int position);

    @Override
    default void onTagClick(Tag tag, int position) {
        a(d.of(tag), position);
    }
}
