package im.crisp.client.internal.content;

/**
 * The content of a chat message; ChatMessage.MessageType.TYPE_TO_CLASS names the class of each type.
 */
public abstract class MessageContent {
}
