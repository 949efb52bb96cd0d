/*
 * Decides whether a drawable may be shown: null is rejected, and a BitmapDrawable needs a bitmap
 * that exists and is not recycled.
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * Tells whether a drawable can be drawn: a bitmap drawable needs a bitmap that is not recycled.
 */
public final class DrawableValidator {

    private DrawableValidator() {
    }

    public static boolean isValid(@Nullable Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap != null && !bitmap.isRecycled();
        }
        // Null is not a BitmapDrawable, so it reaches this line and gives false; every other
        // drawable passes.
        return drawable != null;
    }
}
