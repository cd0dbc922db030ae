package ch.seltaren.android.traveldiary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes picked images scaled down: a thumbnail for grid cells and a display size for the
 * screen. Returns null when the image can't be read.
 */
public class ImageHelpers {

    private static final int THUMB_SIZE = 256;
    private static final int DISPLAY_SIZE = 1280;

    public static Bitmap getThumbBitmap(Context context, Uri uri) {
        return decode(context, uri, THUMB_SIZE);
    }

    public static Bitmap getDisplayBitmap(Context context, Uri uri) {
        return decode(context, uri, Math.max(DISPLAY_SIZE, ScreenHelper.getScreenWidth(context)));
    }

    /**
     * Reads the bounds first, then decodes with the largest power of two sample size that keeps
     * the longer side at least maxSize, and scales the rest down to maxSize.
     */
    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            int longer = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            while (longer / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > maxSize) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longer,
                        bitmap.getHeight() * maxSize / longer, true);
                bitmap.recycle();
                bitmap = scaled;
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
