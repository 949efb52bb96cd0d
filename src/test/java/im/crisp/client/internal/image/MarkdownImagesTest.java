/*
 * Renders markdown through Markwon with ChatImagesPlugin and checks the results. Image spans must
 * hold RoundedAsyncDrawable, each image must sit under a single link, and a video node must draw a
 * play button over its preview. UpscalingImageSizeResolver must fit images to the canvas width.
 */
package im.crisp.client.internal.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.robolectric.RuntimeEnvironment;

import im.crisp.client.example.ChatImagesPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageSize;

import java.util.Arrays;

import org.commonmark.node.Document;
import org.commonmark.node.Paragraph;
import org.commonmark.node.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Real drawing, so that the drawn pixels can be read.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MarkdownImagesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Markwon markwon = Markwon.builder(context).usePlugin(new ChatImagesPlugin(context)).build();

    @Test
    public void imagesRenderAsRoundedSpansInsideOneLink() {
        final Spanned spanned = markwon.toMarkdown("See ![cat](https://example.com/cat.png) and [![dog](https://example.com/dog.png)](https://example.com/dogs)");
        final AsyncDrawableSpan[] images = spanned.getSpans(0, spanned.length(), AsyncDrawableSpan.class);
        final URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        // getSpans gives no order guarantee, so the links are sorted by start position before
        // indexing.
        Arrays.sort(links, (a, b) -> spanned.getSpanStart(a) - spanned.getSpanStart(b));
        assertEquals(2, images.length);
        assertEquals(2, links.length);
        // The bare image gets a link to its own source, while the linked image keeps only the
        // outer link, which makes two links in all.
        assertEquals("https://example.com/cat.png", links[0].getURL());
        assertEquals("https://example.com/dogs", links[1].getURL());
        for (AsyncDrawableSpan image : images) {
            assertTrue(image.getDrawable() instanceof RoundedAsyncDrawable);
        }
    }

    @Test
    public void aVideoDrawsThePlayButtonOverItsImage() {
        final Paragraph paragraph = new Paragraph();
        final VideoImage video = new VideoImage("https://example.com/clip.mp4", null, true);
        video.appendChild(new Text("clip"));
        paragraph.appendChild(video);
        final Document document = new Document();
        document.appendChild(paragraph);
        final Spanned spanned = markwon.render(document);
        final RoundedAsyncDrawable drawable = (RoundedAsyncDrawable) spanned.getSpans(0, spanned.length(), AsyncDrawableSpan.class)[0].getDrawable();

        final ColorDrawable preview = new ColorDrawable(Color.BLUE);
        preview.setBounds(0, 0, 100, 100);
        // A solid blue 100 by 100 preview is set as the loaded result, so every pixel's origin is
        // known.
        drawable.setResult(preview);
        drawable.setBounds(0, 0, 100, 100);
        final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // Just right of centre is white from the play button, the inner area shows the blue
        // preview, and the corner pixel is transparent because the rounding cuts it away.
        assertEquals(Color.WHITE, bitmap.getPixel(52, 50));
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
    }

    @Test
    public void narrowImagesAreUpscaledToTheCanvasWidth() {
        final UpscalingImageSizeResolver resolver = new UpscalingImageSizeResolver();
        // 200 by 100 on an 800 canvas grows to 800 wide and keeps its 2:1 ratio, so it becomes 400
        // high.
        assertEquals(new Rect(0, 0, 800, 400), resolver.resolveImageSize(null, new Rect(0, 0, 200, 100), 800, 16f));
        // 900 by 300 shrinks to 800 wide, and 300 × 800 / 900 = 266.7, which rounds to 267.
        assertEquals(new Rect(0, 0, 800, 267), resolver.resolveImageSize(null, new Rect(0, 0, 900, 300), 800, 16f));
        // 50% of an 800 canvas gives a width of 400, and 100 × 400 / 200 gives a height of 200.
        final ImageSize explicit = new ImageSize(new ImageSize.Dimension(50, "%"), null);
        // An explicit size follows the default rules: half the canvas, keeping the aspect ratio.
        assertEquals(new Rect(0, 0, 400, 200), resolver.resolveImageSize(explicit, new Rect(0, 0, 200, 100), 800, 16f));
    }
}
