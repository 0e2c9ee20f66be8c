// Stand-in for the ATAK host: turns an Android Drawable into the platform Bitmap of its pixels.
package gov.tak.platform.marshal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import gov.tak.api.commons.graphics.Bitmap;

public class MarshalManager {
    public static <T> T marshal(Object in, Class<?> inType, Class<T> outType) {
        if (!(in instanceof Drawable) || outType != Bitmap.class) {
            throw new IllegalArgumentException("cannot marshal " + inType + " to " + outType);
        }
        Drawable drawable = (Drawable) in;
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        android.graphics.Bitmap bitmap =
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return outType.cast(new Bitmap(width, height, pixels));
    }
}
