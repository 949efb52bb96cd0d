/*
 * Converts GameState to and from JSON: ALREADY_PLAYED_OR_DECLINED is false and POSSIBLE is the
 * string "default". A JSON null deserializes to null, and any other value throws
 * JsonParseException.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessageExtras.Fields.GameState;

import java.lang.reflect.Type;

public final class GameStateAdapter
        implements JsonSerializer<GameState>, JsonDeserializer<GameState> {

    private static final String DEFAULT_VALUE = "default";

    @Override
    @NonNull
    public JsonElement serialize(GameState src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case ALREADY_PLAYED_OR_DECLINED:
                return new JsonPrimitive(Boolean.FALSE);
            case POSSIBLE:
                return new JsonPrimitive(DEFAULT_VALUE);
            default:
                return JsonNull.INSTANCE; // Always return a non-null value if we have no data instead
        }
    }

    @Override
    @Nullable
    public GameState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Unlike the feedback and identity adapters, JSON null is accepted and means there is no
        // game state.
        if (json.isJsonNull()) return null;

        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            if (primitive.isBoolean()) {
                if (!json.getAsBoolean()) {
                    return GameState.ALREADY_PLAYED_OR_DECLINED;
                }
            }

            // "default" is the only accepted string; any other string, and true, ends in the throw
            // below.
            if (primitive.isString() && DEFAULT_VALUE.equals(json.getAsString())) {
                return GameState.POSSIBLE;
            }
        } catch (IllegalStateException ex) {
            // Objects and arrays fail getAsJsonPrimitive with IllegalStateException, which is
            // wrapped so Gson treats it as a parse error.
            throw new JsonParseException(ex);
        }

        throw new JsonParseException("game field: expected false boolean, default String or null, found " + json.getClass());
    }
}
