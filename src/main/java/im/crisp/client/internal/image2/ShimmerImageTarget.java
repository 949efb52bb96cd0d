/*
 * Loads a drawable into an image view through Glide and, when a shimmer layout is supplied, shows
 * that layout while loading and hides it afterwards. Both views are held through weak references,
 * so a pending load does not keep them in memory, and each use checks for null first. On success
 * the drawable goes to the subclass's showDrawable, but only if the view is still there and
 * DrawableValidator accepts it. On clear or failure the subclass's resetView runs and the shimmer
 * is hidden. reloadImage resets the view and shows the shimmer again.
 */
package im.crisp.client.internal.image2;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.util.DrawableValidator;

import java.lang.ref.WeakReference;

public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

    protected final WeakReference<AppCompatImageView> viewRef;

    protected final WeakReference<ShimmerFrameLayout> shimmerRef;

    public ShimmerImageTarget(@NonNull AppCompatImageView view) {
        this(view, null);
    }

    public ShimmerImageTarget(@NonNull AppCompatImageView view, @Nullable ShimmerFrameLayout shimmer) {
        this.viewRef = new WeakReference<>(view);
        // A null shimmer gives a reference whose get() returns null, so every shimmer call below
        // does nothing for targets built without one.
        this.shimmerRef = new WeakReference<>(shimmer);
    }

    /**
     * If the view has already been collected, nothing happens here, not even the shimmer start.
     */
    private void updateView(boolean shimmerState) {
        final AppCompatImageView view = viewRef.get();
        if (view != null) {
            resetView(view);
            if (shimmerState) startShimmer();
        }
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        final AppCompatImageView view = viewRef.get();
        // An invalid drawable leaves the view as it was, but the shimmer is still hidden so the
        // placeholder does not animate forever.
        if (view != null && DrawableValidator.isValid(resource)) {
            showDrawable(view, resource);
        }
        stopShimmer();
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        finishLoading();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        finishLoading();
    }

    protected void startShimmer() {
        final ShimmerFrameLayout shimmer = shimmerRef.get();
        if (shimmer != null) {
            shimmer.showShimmer(true);
        }
    }

    protected void stopShimmer() {
        final ShimmerFrameLayout shimmer = shimmerRef.get();
        if (shimmer != null) {
            shimmer.hideShimmer();
        }
    }

    public final void reloadImage() {
        updateView(true);
    }

    public final void finishLoading() {
        // updateView(false) only resets the view, so the shimmer has to be hidden separately; this
        // also covers the case where the view is gone but the shimmer layout is not.
        updateView(false);
        stopShimmer();
    }

    protected abstract void resetView(@NonNull AppCompatImageView view);

    protected abstract void showDrawable(@NonNull AppCompatImageView view, @NonNull Drawable drawable);
}
