/*
 * A Gson factory that wraps the adapter for any field declared exactly as List or Map. On reading,
 * a JSON null becomes an empty ArrayList or LinkedHashMap instead of null, and all other input,
 * and all writing, goes to the adapter Gson would have used without this factory.
 */
package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives a list or a map that the JSON holds as null its default value, an empty one, so that the
 * lists of message contents are never null. Everything else is left to the adapters behind it.
 */
public final class DefaultAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();
        // Matches only the raw interfaces; a field declared as ArrayList or Collection is not
        // matched. Returning null tells Gson to try the next factory.
        if (rawType != List.class && rawType != Map.class) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the wrapped adapter is the next one in line
        // and this create is not called for it again.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // Writing is unchanged, so a null list is written however the delegate writes
                // null.
                delegate.write(out, value);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
                // Example: {"targets": null} reads as an empty ArrayList, and a null map reads as
                // an empty LinkedHashMap.
                if (in.peek() == JsonToken.NULL) {
                    // The null token must be consumed, or the reader would stay on it and the next
                    // read would fail.
                    in.nextNull();
                    // The unchecked cast holds because T's raw type is exactly List or Map here.
                    return (T) (rawType == List.class ? new ArrayList<>() : new LinkedHashMap<>());
                }
                return delegate.read(in);
            }
        };
    }
}
