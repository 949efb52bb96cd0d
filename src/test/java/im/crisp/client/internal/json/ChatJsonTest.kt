/*
 * Checks the chat Gson setup from GsonProvider. Messages of each content type must read and write
 * back, and malformed messages must turn into null and be logged instead of failing the whole
 * parse. Events must parse into their classes, local fields must survive only the plain Gson, and
 * extra fields must map both ways between JSON and values. Messages are built from one template
 * with the type and content spliced in raw.
 */
package im.crisp.client.internal.json

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import im.crisp.client.external.data.message.Message
import im.crisp.client.internal.content.CarouselContent
import im.crisp.client.internal.content.FileContent
import im.crisp.client.internal.content.PickerContent
import im.crisp.client.internal.content.TextContent
import im.crisp.client.internal.data.ChatMessage
import im.crisp.client.internal.data.ChatMessageExtras.Fields.FeedbackState
import im.crisp.client.internal.data.ChatMessageExtras.Fields.GameState
import im.crisp.client.internal.data.ChatMessageExtras.Fields.IdentityField
import im.crisp.client.internal.event.MessageReadEvent
import im.crisp.client.internal.event.MessageReceivedEvent
import im.crisp.client.internal.event.MessageSentEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChatJsonTest {
    private val gson = GsonProvider.getGson()

    /**
     * Fills a fixed message with a type and raw content JSON. extra is appended after read, so it
     * must begin with a comma.
     */
    private fun message(type: String, content: String, extra: String = "") =
        """{"fingerprint":1001,"from":"operator","is_me":false,"origin":"chat","timestamp":1700000000000,
           "type":"$type","content":$content,"read":true$extra}"""

    private fun tree(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    @Test
    fun messagesOfEveryContentTypeParseAndBadOnesAreDropped() {
        val contents = mapOf(
            "text" to "\"Hello\"",
            "file" to """{"name":"a.pdf","url":"https://example.com/a.pdf","type":"application/pdf"}""",
            "animation" to """{"url":"https://example.com/a.gif","type":"image/gif"}""",
            "audio" to """{"url":"https://example.com/a.m4a","type":"audio/mp4","duration":12}""",
            "picker" to """{"id":"p","text":"Pick","choices":[{"value":"1","label":"One","selected":false}],"required":true}""",
            "field" to """{"id":"f","text":"Email?","explain":"Your email","value":"","required":true}""",
            "carousel" to """{"text":"Cards","targets":[{"title":"T","description":"D","image":"https://example.com/t.png","actions":[{"label":"Open","url":"https://example.com"}]}]}""",
        )
        for ((type, content) in contents) {
            val parsed = gson.fromJson(message(type, content), ChatMessage::class.java)
            // TYPE_TO_CLASS gives the content class expected for the type string, and the type
            // serves as the failure message. The round trip that follows compares parsed trees, so
            // member order and spacing do not matter.
            assertEquals(type, ChatMessage.MessageType.TYPE_TO_CLASS[parsed.type], parsed.content.javaClass)
            // Written back, each content keeps its JSON.
            assertEquals(JsonParser.parseString(content), tree(gson.toJson(parsed))["content"])
        }
        // Adds a plugin origin, a user and a preview list, to check that optional members are
        // written back.
        val text = gson.fromJson(message("text", "\"Hello\"", ""","origin":"urn:crisp.im:plugin:0","user":{"user_id":"u1","nickname":"Ana"},"preview":[{"url":"https://example.com","title":"Example"}]"""), ChatMessage::class.java)
        assertEquals("Hello", (text.content as TextContent).text)
        val written = tree(gson.toJson(text))
        assertEquals("urn:crisp.im:plugin:0", written["origin"].asString)
        assertEquals("Ana", written["user"].asJsonObject["nickname"].asString)
        assertEquals("Example", written["preview"].asJsonArray[0].asJsonObject["title"].asString)
        // The timestamp keeps its millisecond value on the way back.
        assertEquals(1700000000000, written["timestamp"].asLong)

        // Clears earlier log lines, so the count below covers only the drops that follow.
        ShadowLog.clear()
        // Each of these reads as null: an unknown type, text content given as an object, a missing
        // type, a fingerprint that is an object, and an unknown origin.
        assertNull(gson.fromJson(message("video", "{}"), ChatMessage::class.java))
        assertNull(gson.fromJson(message("text", """{"text":"Hello"}"""), ChatMessage::class.java))
        assertNull(gson.fromJson(message("text", "\"Hello\"").replace("\"type\":\"text\",", ""), ChatMessage::class.java))
        assertNull(gson.fromJson(message("text", "\"Hello\"").replace("1001", "{}"), ChatMessage::class.java))
        assertNull(gson.fromJson(message("text", "\"Hello\"").replace("\"chat\"", "\"web\""), ChatMessage::class.java))
        // Missing mandatory fields drop only their own message.
        val missing = gson.fromJson("[${message("text", "\"Hi\"").replace(",\"content\":\"Hi\"", "")},${message("text", "\"Hi\"")},${message("text", "\"Hi\"").replace("\"fingerprint\":1001,", "")}]", Array<ChatMessage?>::class.java)
        // The array holds a message without content, an intact message and a message without a
        // fingerprint. The bad ones become null elements while the array as a whole still parses.
        assertEquals(listOf(null, "Hi", null), missing.map { (it?.content as TextContent?)?.text })
        val logged = ShadowLog.getLogsForTag("Crisp").map { it.msg }
        // The seven drops above produce six log lines under this tag.
        assertEquals(6, logged.size)
        assertTrue(logged[0].contains("found null") && logged[1].contains("found null"))
        assertTrue(logged[2].startsWith("ChatMessage: ") && logged[3].contains("origin field"))
        assertTrue(logged[4].startsWith("ChatMessage: ") && logged[5].startsWith("ChatMessage: "))
    }

    @Test
    fun messageEventsParseIntoTheirClasses() {
        val received = gson.fromJson(message("text", "\"Hi\"", ""","automated":true"""), MessageReceivedEvent::class.java)
        assertEquals("Hi", (received.content as TextContent).text)
        // automated is kept on the event and written back.
        assertTrue(tree(gson.toJson(received))["automated"].asBoolean)
        val sent = gson.fromJson(message("file", """{"name":"a","url":"https://example.com/a","type":"text/plain"}"""), MessageSentEvent::class.java)
        assertTrue(sent.content is FileContent)
        // A number given as text content turns the whole event into null.
        assertNull(gson.fromJson(message("text", "42"), MessageSentEvent::class.java))
        val read = gson.fromJson("""{"fingerprints":[1,2]}""", MessageReadEvent::class.java)
        assertEquals(listOf(1L, 2L), read.fingerprints)
        // The written output matches the input exactly, with the fingerprints as plain numbers.
        assertEquals("""{"fingerprints":[1,2]}""", gson.toJson(read))
    }

    @Test
    fun textIsWrittenPlainAndLocalStateSurvivesOnlyThePlainGson() {
        // sendTimestamp, delivering and displayReadMark are local members that only the plain Gson
        // reads and writes.
        val local = message("text", "\"Hello\"", ""","sendTimestamp":1700000001000,"delivering":true,"displayReadMark":true""")
        val message = GsonProvider.getPlainGson().fromJson(local, ChatMessage::class.java)
        assertEquals(1700000001000, message.sendTimestamp!!.time)
        val plain = tree(GsonProvider.getPlainGson().toJson(message))
        assertEquals("Hello", plain["content"].asString)
        assertTrue(plain["delivering"].asBoolean && plain["displayReadMark"].asBoolean)
        assertEquals(1700000001000, plain["sendTimestamp"].asLong)
        // Both other Gson instances write the text content as a plain string and leave the local
        // members out.
        for (other in listOf(gson, GsonProvider.getNullsGson())) {
            val json = tree(other.toJson(message))
            assertEquals("Hello", json["content"].asString)
            assertTrue(!json.has("delivering") && !json.has("sendTimestamp"))
        }
        // Only the nulls Gson writes a null user; the default one omits the member.
        assertTrue(tree(GsonProvider.getNullsGson().toJson(message))["user"].isJsonNull)
        assertTrue(!tree(gson.toJson(message)).has("user"))
        // The SDK's values may be absent as an empty object.
        val noUser = gson.fromJson(message("text", "\"Hi\"", ""","user":{}"""), ChatMessage::class.java)
        // A user given as an empty object reads as no user, so writing omits the member.
        assertTrue(!tree(gson.toJson(noUser)).has("user"))

        // A list that the JSON holds as null reads as an empty one.
        val picker = gson.fromJson(message("picker", """{"id":"p","text":"Pick","choices":null}"""), ChatMessage::class.java)
        // choices given as JSON null reads as an empty list and is written back as [].
        assertEquals(0, tree(gson.toJson(picker))["content"].asJsonObject["choices"].asJsonArray.size())
        assertTrue(picker.content is PickerContent)
        // An empty targets list still yields carousel content.
        assertTrue(gson.fromJson(message("carousel", """{"text":"x","targets":[]}"""), ChatMessage::class.java).content is CarouselContent)
    }

    @Test
    fun extraFieldsReadAndWriteBothWays() {
        // For the three extra-field types, false maps to one state and strings map to the others,
        // while Message.Origin uses strings only. Each value must write back to the same literal.
        val cases = mapOf(
            FeedbackState::class.java to mapOf("\"default\"" to FeedbackState.DEFAULT, "\"rate\"" to FeedbackState.RATE, "false" to FeedbackState.IGNORE, "\"submitted\"" to FeedbackState.SUBMITTED),
            GameState::class.java to mapOf("false" to GameState.ALREADY_PLAYED_OR_DECLINED, "\"default\"" to GameState.POSSIBLE),
            IdentityField::class.java to mapOf("false" to IdentityField.PROVIDED_OR_NOT_REQUIRED, "\"default\"" to IdentityField.UNDECIDED, "\"email\"" to IdentityField.EMAIL, "\"phone\"" to IdentityField.PHONE),
            Message.Origin::class.java to mapOf("\"chat\"" to Message.Origin.CHAT, "\"email\"" to Message.Origin.EMAIL, "\"urn\"" to Message.Origin.URN),
        )
        for ((type, values) in cases) {
            for ((json, value) in values) {
                assertEquals(value, gson.fromJson(json, type))
                assertEquals(json, gson.toJson(value))
            }
            // For every type, true and an unknown string are both rejected.
            assertThrows(RuntimeException::class.java) { gson.fromJson("true", type) }
            assertThrows(RuntimeException::class.java) { gson.fromJson("\"unknown\"", type) }
        }
        // For FeedbackState the rejection is specifically a JsonParseException.
        assertThrows(JsonParseException::class.java) { gson.fromJson("true", FeedbackState::class.java) }
        // JSON null reads as null rather than as a state.
        assertNull(gson.fromJson("null", GameState::class.java))
        // Any urn: string reads as URN, though URN writes back as just "urn".
        assertEquals(Message.Origin.URN, gson.fromJson("\"urn:crisp.im:plugin:0\"", Message.Origin::class.java))

        val origin = gson.fromJson("\"urn:crisp.im:plugin:0\"", ChatMessage.MessageOrigin::class.java)
        assertEquals(ChatMessage.MessageOrigin.OriginType.URN, origin.type)
        // MessageOrigin keeps the full urn string when written, unlike Message.Origin.
        assertEquals("\"urn:crisp.im:plugin:0\"", gson.toJson(origin))
        assertEquals("\"email\"", gson.toJson(gson.fromJson("\"email\"", ChatMessage.MessageOrigin::class.java)))
        assertThrows(JsonParseException::class.java) { gson.fromJson("true", ChatMessage.MessageOrigin::class.java) }
    }
}
