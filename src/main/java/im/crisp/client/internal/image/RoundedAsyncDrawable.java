/*
 * Draws a loaded image clipped to rounded corners and, for videos, overlays a play button on it.
 * The constructor fixes the radius, video flag and button; draw does nothing until the loader has
 * delivered a result, then clips the canvas and draws either the image alone or the image with the
 * button on top.
 */
package im.crisp.client.internal.image;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

final class RoundedAsyncDrawable extends AsyncDrawable {

    private final int cornerRadius;
    private final boolean isVideo;
    private final BitmapDrawable playButton;

    public RoundedAsyncDrawable(
        @NonNull String destination,
        @NonNull AsyncDrawableLoader loader,
        @NonNull ImageSizeResolver imageSizeResolver,
        @Nullable ImageSize imageSize,
        int cornerRadius,
        @Nullable Boolean isVideo,
        @NonNull BitmapDrawable playButton
    ) {
        super(destination, loader, imageSizeResolver, imageSize);
        this.cornerRadius = cornerRadius;
        // A null video flag counts as not a video.
        this.isVideo = isVideo != null && isVideo;
        this.playButton = playButton;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (!hasResult()) {
            return;
        }
        Rect bounds = getBounds();
        Path path = new Path();
        // The rounded rectangle uses cornerRadius for both the horizontal and vertical corner
        // radii.
        path.addRoundRect(
            new RectF(
                bounds.left, bounds.top,
                bounds.width(), bounds.height()
            ),
            cornerRadius, cornerRadius,
            Path.Direction.CW
        );
        canvas.clipPath(path);
        Drawable imageDrawable = getResult();
        if (isVideo) {
            // Overlay the play button on top of the video preview
            playButton.setGravity(Gravity.CENTER);
            // Gravity centres the button bitmap at its own size within the full image bounds
            // instead of stretching it.
            playButton.setBounds(getBounds());
            Drawable[] drawables = new Drawable[] { imageDrawable, playButton };
            // LayerDrawable draws its layers in array order, so the button paints over the image.
            LayerDrawable drawable = new LayerDrawable(drawables);
            imageDrawable.setCallback(getCallback());
            drawable.draw(canvas);
        } else {
            imageDrawable.draw(canvas);
        }
    }

}
