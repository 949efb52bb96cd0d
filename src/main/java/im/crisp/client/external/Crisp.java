/*
 * Writes SDK log messages to Android's log. WARN goes to Log.w and ERROR goes to Log.e, with the
 * given tag.
 */
package im.crisp.client.external;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * The SDK's entry point; here only its log, which writes to Android's log at the given level.
 */
public final class Crisp {

    /**
     * Only static use, so it cannot be created.
     */
    private Crisp() {
    }

    public static void log(@NonNull Logger.Level level, @NonNull String tag, @NonNull String message) {
        switch (level) {
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
        }
    }
}
