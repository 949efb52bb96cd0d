/*
 * Converts FeedbackState to and from a JSON value that is either the boolean false or one of three
 * strings. IGNORE becomes false; DEFAULT, RATE and SUBMITTED become "default", "rate" and
 * "submitted". Deserializing reverses this mapping. Any other input, such as true, an unknown
 * string, an object or an array, throws JsonParseException.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessageExtras.Fields.FeedbackState;

import java.lang.reflect.Type;

public final class FeedbackStateAdapter
        implements JsonSerializer<FeedbackState>, JsonDeserializer<FeedbackState> {

    private static final String DEFAULT_VALUE = "default";

    private static final String RATE_VALUE = "rate";

    /**
     * False is the only accepted non-string form; true is rejected when deserializing.
     */
    private static final boolean IGNORE_VALUE = false;

    private static final String SUBMITTED_VALUE = "submitted";

    @Override
    public JsonElement serialize(FeedbackState src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case DEFAULT:
                return new JsonPrimitive(DEFAULT_VALUE);
            case RATE:
                return new JsonPrimitive(RATE_VALUE);
            case IGNORE:
                return new JsonPrimitive(IGNORE_VALUE);
            case SUBMITTED:
                return new JsonPrimitive(SUBMITTED_VALUE);
            default:
                // Reached only for constants not listed above, which are written as JSON null.
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public FeedbackState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            // A true value fails this check and also fails the string check, so it reaches the
            // final throw.
            if (primitive.isBoolean()) {
                if (!json.getAsBoolean()) {
                    return FeedbackState.IGNORE;
                }
            }

            if (primitive.isString()) {
                // An unknown string, for example "rated", matches no case and falls through to the
                // final throw.
                switch (json.getAsString()) {
                    case DEFAULT_VALUE:
                        return FeedbackState.DEFAULT;
                    case RATE_VALUE:
                        return FeedbackState.RATE;
                    case SUBMITTED_VALUE:
                        return FeedbackState.SUBMITTED;
                }
            }
        } catch (IllegalStateException ex) {
            // getAsJsonPrimitive throws IllegalStateException for objects and arrays; it is
            // rethrown as a parse error so Gson reports it like any other bad input.
            throw new JsonParseException(ex);
        }

        throw new JsonParseException("feedback field: expected false boolean or String, found " + json.getClass());
    }
}
