/*
 * Converts a MessageUser to and from a JSON object with user_id, nickname and avatar members,
 * writing all three and reading each one through a shared helper. A missing member and an explicit
 * JSON null both read as a null field, so {"nickname":"Ana"} gives a user with only a nickname.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.MessageUser;

import java.lang.reflect.Type;

/**
 * A message's user is the object {"user_id", "nickname", "avatar"}; each member may be missing.
 */
public final class MessageUserAdapter implements JsonSerializer<MessageUser>, JsonDeserializer<MessageUser> {

    private static final String USER_ID = "user_id";

    private static final String NICKNAME = "nickname";

    private static final String AVATAR = "avatar";

    @Override
    public JsonElement serialize(MessageUser src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();
        // A null getter value is added as JSON null, and the Gson instance's null setting decides
        // whether it reaches the output.
        object.addProperty(USER_ID, src.getUserId());
        object.addProperty(NICKNAME, src.getNickname());
        object.addProperty(AVATAR, src.getAvatar());
        return object;
    }

    @Override
    public MessageUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject object = json.getAsJsonObject();
        return new MessageUser(string(object, USER_ID), string(object, NICKNAME), string(object, AVATAR));
    }

    private static String string(JsonObject object, String name) {
        final JsonElement value = object.get(name);
        // A number such as 42 reads as the string "42", while an object member makes getAsString
        // throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
