// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): its decoder is native code for
// Android devices only, so this shows the GIF's first frame, decoded by android's BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(Resources res, int id) throws IOException {
        super(res, decode(res, id));
    }

    private static Bitmap decode(Resources res, int id) throws IOException {
        Bitmap frame = BitmapFactory.decodeResource(res, id);
        if (frame == null) {
            throw new IOException("not an image: " + res.getResourceName(id));
        }
        return frame;
    }

    /** Only the first frame is shown, so there are no loops to count. */
    public void setLoopCount(int loopCount) {
    }
}
