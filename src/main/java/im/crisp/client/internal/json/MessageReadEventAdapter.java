/*
 * Converts a MessageReadEvent to and from an object with one key, "fingerprints", that holds an
 * array of longs. Both directions keep the order of the list.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.event.MessageReadEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The "message:read" event is the object {"fingerprints": [...]}, the fingerprints of the messages
 * that were read.
 */
public final class MessageReadEventAdapter implements JsonSerializer<MessageReadEvent>, JsonDeserializer<MessageReadEvent> {

    private static final String FINGERPRINTS = "fingerprints";

    @Override
    public JsonElement serialize(MessageReadEvent src, Type typeOfSrc, JsonSerializationContext context) {
        // Example: fingerprints [12, 34] become {"fingerprints":[12,34]}, and an empty list
        // becomes an empty array.
        final JsonArray fingerprints = new JsonArray();
        for (Long fingerprint : src.getFingerprints()) {
            fingerprints.add(fingerprint);
        }
        final JsonObject object = new JsonObject();
        object.add(FINGERPRINTS, fingerprints);
        return object;
    }

    @Override
    public MessageReadEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final List<Long> fingerprints = new ArrayList<>();
        // getAsJsonObject throws unless the event is a JSON object.
        for (JsonElement fingerprint : json.getAsJsonObject().getAsJsonArray(FINGERPRINTS)) {
            // getAsLong throws for an element that is not numeric.
            fingerprints.add(fingerprint.getAsLong());
        }
        // Builds the event around a new list that this method alone has filled.
        return new MessageReadEvent(fingerprints);
    }
}
