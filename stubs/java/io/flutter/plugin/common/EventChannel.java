// Stand-in for Flutter's EventChannel (not served): the stream handler set here is kept by the
// messenger under the channel's name; the Dart side listens with its own EventSink.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's sink also has error and endOfStream; only success here.
     */
    public interface EventSink {
        void success(Object event);
    }
}
