/*
 * Wraps the adapter of every class whose name starts with im.crisp.client. and leaves all other
 * types to Gson's normal lookup by returning null from create. Reading first parses the whole
 * value into a JsonElement tree. An empty object becomes null, and any other tree goes to the
 * delegate. Writing goes straight to the delegate.
 */
package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Lets the SDK's own values be absent: an empty JSON object ({}) where one of its classes is
 * expected reads as null. Other types, and writing, are left to the adapters behind it.
 */
public final class NullableAdapterFactory implements TypeAdapterFactory {

    private static final String SDK_PACKAGE = "im.crisp.client.";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!type.getRawType().getName().startsWith(SDK_PACKAGE)) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the wrapped adapter is never wrapped a second
        // time.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                final JsonElement tree = elementAdapter.read(in);
                // Only {} with no members counts as empty; {"user_id":null} still reaches the
                // delegate.
                if (tree.isJsonObject() && tree.getAsJsonObject().size() == 0) {
                    return null;
                }
                return delegate.fromJsonTree(tree);
            }
        };
    }
}
