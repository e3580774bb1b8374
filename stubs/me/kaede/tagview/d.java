// Stand-in for kaedea android-tagview (not served by any registry): the tag type under the name
// `d` that parts of the app's code use (see Tag).
package me.kaede.tagview;

public class d extends Tag {
    public d(String text) {
        super(text);
    }

    /** The tag itself if it is a d, otherwise a d copy of it. */
    static d of(Tag tag) {
        if (tag instanceof d) {
            return (d) tag;
        }
        d copy = new d(tag.b);
        copy.a = tag.a;
        copy.c = tag.c;
        copy.d = tag.d;
        copy.e = tag.e;
        copy.f = tag.f;
        copy.g = tag.g;
        copy.j = tag.j;
        copy.l = tag.l;
        return copy;
    }
}
