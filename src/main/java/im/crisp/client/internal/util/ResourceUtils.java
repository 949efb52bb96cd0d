/*
 * Converts dp to pixels with the display density and looks up drawable ids by resource name.
 */
package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Resource helpers: density-independent pixels, and drawables looked up by name.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int dpToPx(@NonNull Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, which gives 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The id of the app's drawable of that name, or 0 when it has none.
     */
    public static int getDrawableId(@NonNull Context context, @NonNull String name) {
        // The lookup uses the app's own package, taken from the context.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
