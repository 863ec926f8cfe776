/*
 * Checks both directions of the wire format through voiceEventSerializer. A client event must
 * encode to exactly its type and snake_case fields. A server event must decode together with its
 * nested function call item, ignoring fields the classes do not model.
 */
package fleet.plugins.voiceControl.frontend

import fleet.plugins.voiceControl.frontend.protocol.FunctionCallItem
import fleet.plugins.voiceControl.frontend.protocol.ItemTruncate
import fleet.plugins.voiceControl.frontend.protocol.ResponseOutputItemDone
import fleet.plugins.voiceControl.frontend.protocol.ServerToClientMessage
import fleet.plugins.voiceControl.frontend.protocol.toEventString
import fleet.plugins.voiceControl.frontend.protocol.voiceEventSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtocolTest {
    @Test
    fun `client events carry their wire type and fields, and server events decode their output items`() {
        // Comparing the whole object means no extra key and no missing key is allowed.
        assertEquals(
            mapOf(
                "type" to JsonPrimitive("conversation.item.truncate"),
                "item_id" to JsonPrimitive("item_1"),
                "content_index" to JsonPrimitive(0),
                "audio_end_ms" to JsonPrimitive(1500),
            ),
            Json.parseToJsonElement(ItemTruncate("item_1", 0, 1500).toEventString()).jsonObject,
        )
        // event_id and status have no matching properties, so decoding succeeds only because
        // unknown keys are ignored.
        val done = """{"type":"response.output_item.done","event_id":"event_1","response_id":"resp_1","output_index":0,
            "item":{"type":"function_call","id":"item_2","call_id":"call_1","name":"invoke_action","arguments":"{}","status":"completed"}}"""
        // Equality relies on data class equals, so every field of the decoded event and of its
        // item must match.
        assertEquals(
            ResponseOutputItemDone("resp_1", 0, FunctionCallItem("item_2", "call_1", "invoke_action", "{}")),
            voiceEventSerializer.decodeFromString<ServerToClientMessage>(done),
        )
    }
}
