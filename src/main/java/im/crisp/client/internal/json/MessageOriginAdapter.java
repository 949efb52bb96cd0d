/*
 * Converts Message.Origin to its string value and back through Message.Origin.fromString, so the
 * JSON form is a single string primitive.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.external.data.message.Message;

import java.lang.reflect.Type;

public final class MessageOriginAdapter implements JsonSerializer<Message.Origin>, JsonDeserializer<Message.Origin> {

    public MessageOriginAdapter() {
        super();
    }

    @Override
    public Message.Origin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Which origin, if any, an unrecognized string gives is up to Message.Origin.fromString.
        return Message.Origin.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(Message.Origin src, Type typeOfT, JsonSerializationContext context) {
        // Writes the same string value that fromString reads, so a value survives a round trip.
        return new JsonPrimitive(src.getValue());
    }
}
