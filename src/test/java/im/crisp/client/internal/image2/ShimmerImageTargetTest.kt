/*
 * Checks ShimmerImageTarget's load lifecycle through a minimal subclass. reloadImage shows the
 * shimmer, and a ready drawable is shown and stops it. A drawable that cannot be drawn, a failed
 * load or a cleared load each leaves the view empty with the shimmer stopped.
 */
package im.crisp.client.internal.image2

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import org.robolectric.RuntimeEnvironment
import com.facebook.shimmer.ShimmerFrameLayout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShimmerImageTargetTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)

    // As its callers do: the subclass clears the view and shows what was loaded.
    private class Target(view: AppCompatImageView, shimmer: ShimmerFrameLayout) : ShimmerImageTarget(view, shimmer) {
        override fun resetView(view: AppCompatImageView) = view.setImageDrawable(null)
        override fun showDrawable(view: AppCompatImageView, drawable: Drawable) = view.setImageDrawable(drawable)
    }

    @Test
    fun showsLoadedImagesAndShimmersWhileReloading() {
        val view = AppCompatImageView(context)
        val shimmer = ShimmerFrameLayout(context)
        val target = Target(view, shimmer)

        // Starting a reload turns the shimmer on before any result arrives.
        target.reloadImage()
        assertTrue(shimmer.isShimmerVisible)
        val loaded = BitmapDrawable(context.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        target.onResourceReady(loaded, null)
        assertSame(loaded, view.drawable)
        assertFalse(shimmer.isShimmerVisible)

        // A drawable that cannot be drawn is not shown, and the shimmer still stops.
        target.reloadImage()
        // Recycling the bitmap before use makes this drawable one that cannot be drawn.
        val recycled = BitmapDrawable(context.resources, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { recycle() })
        target.onResourceReady(recycled, null)
        assertNull(view.drawable)
        assertFalse(shimmer.isShimmerVisible)

        // Runs the same check once for a failed load and once for a cleared load.
        for (end in listOf<(ShimmerImageTarget) -> Unit>({ it.onLoadFailed(null) }, { it.onLoadCleared(null) })) {
            // Showing a drawable first makes the later clearing visible, because otherwise the
            // view would already be empty.
            target.onResourceReady(loaded, null)
            target.reloadImage()
            end(target)
            assertNull(view.drawable)
            assertFalse(shimmer.isShimmerVisible)
        }
    }
}
