/*
 * Holds three Gson instances built from one shared builder that carries all the custom adapters
 * and factories. They differ only in exclusion and null handling. The default instance skips
 * static and transient fields; the plain one also reads and writes transient fields; the nulls one
 * skips the same fields as the default but writes null members.
 */
package im.crisp.client.internal.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatMessageExtras.Fields.FeedbackState;
import im.crisp.client.internal.data.ChatMessageExtras.Fields.GameState;
import im.crisp.client.internal.data.ChatMessageExtras.Fields.IdentityField;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.event.MessageReadEvent;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageSentEvent;

import java.lang.reflect.Modifier;
import java.util.Date;

public final class GsonProvider {

    /**
     * The builder is shared and mutable. Each create() below captures its settings at that moment,
     * and Java runs these static initializers in the order they appear in the class.
     */
    private static final GsonBuilder BUILDER = new GsonBuilder()
            .registerTypeAdapter(ChatMessage.class, new ChatMessageDeserializer())
            .registerTypeAdapter(Date.class, new DateAdapter())
            .registerTypeAdapter(GameState.class, new GameStateAdapter())
            .registerTypeAdapter(FeedbackState.class, new FeedbackStateAdapter())
            .registerTypeAdapter(IdentityField.class, new IdentityFieldAdapter())
            .registerTypeAdapter(MessageReceivedEvent.class, new MessageReceivedDeserializer())
            .registerTypeAdapter(MessageSentEvent.class, new MessageSentDeserializer())
            .registerTypeAdapter(MessageReadEvent.class, new MessageReadEventAdapter())
            .registerTypeAdapter(ChatMessage.MessageOrigin.class, new ChatMessageOriginAdapter())
            .registerTypeAdapter(Message.Origin.class, new MessageOriginAdapter())
            .registerTypeAdapter(MessageUser.class, new MessageUserAdapter())
            .registerTypeAdapter(Uri.class, new UriAdapter())
            .registerTypeAdapterFactory(new NullableAdapterFactory())
            .registerTypeAdapterFactory(new ChatMessageContentAdapterFactory())
            .registerTypeAdapterFactory(new DefaultAdapterFactory());

    /**
     * Static and transient fields are both left out, so transient state is neither written nor
     * read.
     */
    private static final Gson GSON = BUILDER
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .create();

    /**
     * Only static fields are excluded, so fields marked transient are serialized and deserialized
     * too.
     */
    private static final Gson PLAIN_GSON = BUILDER
            .excludeFieldsWithModifiers(Modifier.STATIC)
            .create();

    /**
     * serializeNulls is set on the shared builder, so this instance must stay last. Moving it
     * above the others would make them write nulls as well.
     */
    private static final Gson NULLS_GSON = BUILDER
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .serializeNulls()
            .create();

    /**
     * Each getter returns the same prebuilt instance on every call; Gson instances can be shared
     * across threads.
     */
    public static Gson getGson() {
        return GSON;
    }

    public static Gson getNullsGson() {
        return NULLS_GSON;
    }

    public static Gson getPlainGson() {
        return PLAIN_GSON;
    }
}
