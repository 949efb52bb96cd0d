/*
 * Builds the span for each image: a rounded, asynchronously loaded drawable that also shows a play
 * button on videos. The corner radius and play button bitmap are resolved once from the context at
 * construction and shared by every drawable this factory creates.
 */
package im.crisp.client.internal.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.util.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

public final class RoundedImageSpanFactory extends ImageSpanFactory {

    private final int cornerRadius;
    private final BitmapDrawable playButton;

    public RoundedImageSpanFactory(@NonNull Context context) {
        this.cornerRadius = ResourceUtils.dpToPx(context, 4);
        // A resource id of 0 means no drawable with that name exists, so no play button is kept.
        int playIconResId = ResourceUtils.getDrawableId(context, "crisp_play_button");
        if (playIconResId != 0) {
            this.playButton = (BitmapDrawable) ResourcesCompat.getDrawable(
                context.getResources(),
                playIconResId,
                null
            );
        } else {
            this.playButton = null;
        }
    }

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps renderProps) {
        // The destination must be present in the props, while size and video flag may be null; the
        // replacement text counts as a link only when that prop is set to true.
        return new AsyncDrawableSpan(
            configuration.theme(),
            new RoundedAsyncDrawable(
                ImageProps.DESTINATION.require(renderProps),
                configuration.asyncDrawableLoader(),
                configuration.imageSizeResolver(),
                ImageProps.IMAGE_SIZE.get(renderProps),
                cornerRadius,
                ImageVideoProps.IMAGE_IS_VIDEO.get(renderProps),
                playButton
            ),
            AsyncDrawableSpan.ALIGN_BOTTOM,
            ImageProps.REPLACEMENT_TEXT_IS_LINK.get(renderProps, false)
        );
    }

}
