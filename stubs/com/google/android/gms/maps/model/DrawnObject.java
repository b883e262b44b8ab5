// Stand-in for Google Play services Maps (com.google.android.gms.maps), which no registry serves
// here: it keeps what is drawn so the app and tests can read it, and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/** What the drawn objects share: the options they were made with, the map's list and a tag. */
abstract class DrawnObject<T, O> {
    final O options;
    final List<T> map;
    private Object tag;

    DrawnObject(O options, List<T> map) {
        this.options = options;
        this.map = map;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
