/*
 * Converts a Date to and from its epoch milliseconds as a JSON number. A value that cannot be read
 * as a long becomes a JsonParseException that carries the cause.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * A Date is written and read as its epoch milliseconds, a JSON number.
 */
public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Only whole milliseconds are written.
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // getAsJsonPrimitive throws IllegalStateException for an object or array, and
            // getAsLong throws NumberFormatException for text that is not a number. A string of
            // digits still reads as a long.
            return new Date(json.getAsJsonPrimitive().getAsLong());
        } catch (IllegalStateException | NumberFormatException ex) {
            // Both failures become Gson's own parse exception, so callers handle a single
            // exception type.
            throw new JsonParseException("date: expected epoch milliseconds, found " + json, ex);
        }
    }
}
