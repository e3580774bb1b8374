// Stand-in for kaedea android-tagview (not served by any registry): the delete listener under the
// name `c_2` (method `a`) that parts of the app's code use.
package me.kaede.tagview;

public interface c_2 extends OnTagDeleteListener {
    void a(d tag, int position);

    @Override
    default void onTagDeleted(Tag tag, int position) {
        a(d.of(tag), position);
    }
}
