/*
 * Converts a MessageOrigin to and from one JSON string. "chat" and "email" map to their kinds, and
 * any string that starts with "urn:" becomes URN with the whole string kept as its urn. That is
 * why a URN origin written back out is the very string that was read.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessage.MessageOrigin;
import im.crisp.client.internal.data.ChatMessage.MessageOrigin.OriginType;

import java.lang.reflect.Type;

/**
 * A message's origin is written and read as its origin string: "chat", "email" or a plugin's urn.
 */
public final class ChatMessageOriginAdapter implements JsonSerializer<MessageOrigin>, JsonDeserializer<MessageOrigin> {

    private static final String CHAT_VALUE = "chat";

    private static final String EMAIL_VALUE = "email";

    private static final String URN_PREFIX = "urn:";

    @Override
    public JsonElement serialize(MessageOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        // Only EMAIL and URN are named; any other type, CHAT included, is written as "chat".
        switch (src.getType()) {
            case EMAIL:
                return new JsonPrimitive(EMAIL_VALUE);
            case URN:
                // The stored urn already has its "urn:" prefix, so it is written unchanged.
                return new JsonPrimitive(src.getUrn());
            default:
                return new JsonPrimitive(CHAT_VALUE);
        }
    }

    @Override
    public MessageOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Numbers, objects and arrays skip every check below and fall through to the exception.
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            final String value = json.getAsString();
            if (CHAT_VALUE.equals(value)) return new MessageOrigin(OriginType.CHAT);
            if (EMAIL_VALUE.equals(value)) return new MessageOrigin(OriginType.EMAIL);
            // Example: "urn:example:bot" gives URN with urn "urn:example:bot"; "urn" with no colon
            // matches nothing and throws.
            if (value.startsWith(URN_PREFIX)) return new MessageOrigin(OriginType.URN, value);
        }
        // Also reached for strings such as "sms", and the message includes the JSON that was
        // found.
        throw new JsonParseException("origin field: expected chat, email or urn String, found " + json);
    }
}
