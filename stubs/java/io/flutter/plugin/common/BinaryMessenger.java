// Stand-in for Flutter's BinaryMessenger (not served): it keeps the handler that each channel set,
// by channel name, so that the Dart side's calls (here the host's) reach it.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here; Flutter's BinaryMessenger is an interface.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
