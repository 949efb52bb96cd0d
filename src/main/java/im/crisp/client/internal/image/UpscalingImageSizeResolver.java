/*
 * Resolves image bounds: an image with no explicit size that is narrower than the canvas is scaled
 * up to the canvas width, keeping its aspect ratio; otherwise the default rules apply.
 */
package im.crisp.client.internal.image;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolverDef;

public final class UpscalingImageSizeResolver extends ImageSizeResolverDef {

    @NonNull
    @Override
    protected Rect resolveImageSize(@Nullable ImageSize imageSize, @NonNull Rect imageBounds, int canvasWidth, float textSize) {
        int width = imageBounds.width();
        if (imageSize == null && width < canvasWidth) {
            // For example, a 200×100 image on a 400-pixel canvas gives scale 2.0 and bounds
            // 400×200.
            float scale = canvasWidth / (float) width;
            int newHeight = (int) Math.floor(imageBounds.height() * scale);
            return new Rect(0, 0, canvasWidth, newHeight);
        }
        return super.resolveImageSize(imageSize, imageBounds, canvasWidth, textSize);
    }

}
