// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): an ImageView whose GIF source
// (android:src, a drawable or raw resource) is shown through the stand-in GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (src != 0 && !isInEditMode()) {
            String type = getResources().getResourceTypeName(src);
            if ("drawable".equals(type) || "raw".equals(type)) {
                try {
                    setImageDrawable(new GifDrawable(getResources(), src));
                } catch (IOException e) {
                    Log.w("GifImageView", e.getMessage());
                }
            }
        }
    }
}
