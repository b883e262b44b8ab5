// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only by JitPack, which is not
// reachable here): a plain ImageView, usable from layouts, that shows its image without the real
// one's pinch-to-zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
