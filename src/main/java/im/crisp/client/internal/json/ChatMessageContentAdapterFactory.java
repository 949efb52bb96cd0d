/*
 * A Gson factory for ChatMessage: after the delegate adapter writes a message, it replaces the
 * "content" member of text messages with their plain text string. Reading keeps the delegate's
 * result unchanged.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;

// Writes the content of text messages as a plain string
public final class ChatMessageContentAdapterFactory extends ExtraFieldAdapterFactory<ChatMessage> {

    ChatMessageContentAdapterFactory() {
        super(ChatMessage.class);
    }

    @Override
    protected void readExtra(JsonElement json, ChatMessage instance) {
        // Unused
    }

    @Override
    protected void writeExtra(ChatMessage instance, JsonElement json) {
        // The cast assumes TEXT messages hold a TextContent, and the tree must be a JSON object;
        // add() overwrites the "content" member the delegate wrote.
        if (instance.getType() == ChatMessage.MessageType.TEXT) {
            final TextContent content = (TextContent) instance.getContent();
            final JsonObject contentObject = json.getAsJsonObject();
            contentObject.add("content", new JsonPrimitive(content.getText()));
        }
    }
}
