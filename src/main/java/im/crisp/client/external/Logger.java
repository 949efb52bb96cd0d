/*
 * Holds the severities that Crisp.log accepts.
 */
package im.crisp.client.external;

/**
 * The SDK's logging; Level is the severity that Crisp.log writes at.
 */
public interface Logger {

    enum Level {
        /**
         * Crisp.log sends this level to Log.w and ERROR to Log.e.
         */
        WARN,
        ERROR
    }
}
