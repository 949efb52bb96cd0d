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
 * Wraps Gson's default adapter for one exact class. Subclasses can then patch the JSON tree after
 * writing and the instance after reading.
 */
public abstract class ExtraFieldAdapterFactory<C> implements TypeAdapterFactory {

    private final Class<C> targetClass;

    ExtraFieldAdapterFactory(Class<C> targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * Matches on the raw type only, so subclasses of targetClass are not handled. Returning null
     * lets Gson try the next factory.
     */
    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        //noinspection unchecked
        return type.getRawType() == targetClass ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type) : null;
    }

    private TypeAdapter<C> createAdapter(Gson gson, TypeToken<C> type) {
        // getDelegateAdapter skips this factory, so the delegate cannot recurse back into
        // createAdapter.
        final TypeAdapter<C> delegateAdapter = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<C>() {

            @Override
            public void write(JsonWriter out, C value) throws IOException {
                // Writing goes through a tree so writeExtra can edit it before it is streamed out.
                final JsonElement tree = delegateAdapter.toJsonTree(value);
                ExtraFieldAdapterFactory.this.writeExtra(value, tree);
                elementAdapter.write(out, tree);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                // The whole tree is kept so readExtra can see fields the delegate ignored.
                final JsonElement tree = elementAdapter.read(in);
                final C instance = delegateAdapter.fromJsonTree(tree);
                ExtraFieldAdapterFactory.this.readExtra(tree, instance);
                return instance;
            }
        };
    }

    // Methods for subclass implementation

    /**
     * Reads fields that the delegate adapter did not deserialize from {@code json}
     * into the already deserialized {@code instance}.
     *
     * @param json     the full {@link JsonElement} to process
     * @param instance the already deserialized instance data to add the fields to
     */
    protected abstract void readExtra(JsonElement json, C instance);

    /**
     * Writes fields that the delegate adapter did not serialize from {@code instance}
     * into the already serialized {@code json}.
     *
     * @param instance the instance data being written to json
     * @param json     the full {@link JsonElement} to update
     */
    protected abstract void writeExtra(C instance, JsonElement json);
}
