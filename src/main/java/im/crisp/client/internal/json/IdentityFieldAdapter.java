/*
 * Converts IdentityField to and from a JSON value that is either false or a string.
 * PROVIDED_OR_NOT_REQUIRED is false, UNDECIDED is "default", EMAIL is "email" and PHONE is
 * "phone". Deserializing reverses this mapping and throws JsonParseException for anything else.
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

import im.crisp.client.internal.data.ChatMessageExtras.Fields.IdentityField;

import java.lang.reflect.Type;

public final class IdentityFieldAdapter
        implements JsonSerializer<IdentityField>, JsonDeserializer<IdentityField> {

    private static final String DEFAULT_VALUE = "default";

    private static final String EMAIL_VALUE = "email";

    private static final String PHONE_VALUE = "phone";

    @Override
    public JsonElement serialize(IdentityField src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case PROVIDED_OR_NOT_REQUIRED:
                return new JsonPrimitive(Boolean.FALSE);
            case UNDECIDED:
                return new JsonPrimitive(DEFAULT_VALUE);
            case EMAIL:
                return new JsonPrimitive(EMAIL_VALUE);
            case PHONE:
                return new JsonPrimitive(PHONE_VALUE);
            default:
                // Constants with no mapping above are written as JSON null.
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public IdentityField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();

            if (primitive.isBoolean()) {
                // true is not a valid value; it fails here and also fails the string check, ending
                // at the final throw.
                if (!json.getAsBoolean()) {
                    return IdentityField.PROVIDED_OR_NOT_REQUIRED;
                }
            }

            if (primitive.isString()) {
                switch (json.getAsString()) {
                    // The wire value "default" maps to UNDECIDED; no constant here is named after
                    // it.
                    case DEFAULT_VALUE:
                        return IdentityField.UNDECIDED;
                    case EMAIL_VALUE:
                        return IdentityField.EMAIL;
                    case PHONE_VALUE:
                        return IdentityField.PHONE;
                }
            }
        } catch (IllegalStateException ex) {
            // Objects and arrays make getAsJsonPrimitive throw IllegalStateException, which is
            // turned into a parse error.
            throw new JsonParseException(ex);
        }

        throw new JsonParseException("identity field: expected false boolean or String, found " + json.getClass());
    }
}
