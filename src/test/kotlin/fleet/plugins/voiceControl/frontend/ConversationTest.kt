/*
 * Runs the plug-in end to end against a stub host, voice server and sound devices. A file of
 * seeded random bytes feeds the microphone, another file records the speaker, and the stub server
 * keeps every event it received and sent as JSON strings. Each test starts the host and waits for
 * the first session.update as the sign of a connected session. It then drives turns the way the
 * header toggle does and asserts on the recorded events and their order. Audio lengths are
 * converted at 48 bytes per millisecond.
 */
package fleet.plugins.voiceControl.frontend

import fleet.ai.frontend.functions.VoiceInvokeActionTool
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.plugins.voiceControl.frontend.protocol.FunctionCallItem
import fleet.plugins.voiceControl.frontend.protocol.ResponseOutputItemDone
import fleet.plugins.voiceControl.frontend.protocol.ServerToClientMessage
import fleet.plugins.voiceControl.frontend.protocol.voiceEventSerializer
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.host.startHost
import stubs.server.VoiceServer
import stubs.sound.SPEAKER

class ConversationTest {
    /**
     * Port 0 lets the stub server pick a free port, which port() reads back. JUnit builds a new
     * instance, and so a new server, for every test.
     */
    private val server = VoiceServer(0).start()
    /**
     * 48 * 1500 = 72000 bytes, that is 1500 ms of audio; the fixed seed makes the bytes the same
     * on every run.
     */
    private val mic = File.createTempFile("mic", ".raw").apply {
        deleteOnExit()
        writeBytes(Random(7).nextBytes(48 * 1500))
    }
    private val speaker = File.createTempFile("speaker", ".raw").apply { deleteOnExit() }
    private var host: PluginScope? = null

    init {
        // Points the server URL setting and the stub devices at this instance's server and files;
        // this has to happen before start() connects.
        System.setProperty("voice.server.url", "ws://localhost:${runBlocking { server.port() }}/")
        System.setProperty("voice.stub.mic.file", mic.path)
        System.setProperty("voice.stub.speaker.file", speaker.path)
        System.setProperty("voice.output.device", SPEAKER)
        speaker.writeBytes(ByteArray(0))
    }

    @AfterEach
    fun tearDown() {
        host?.cancel()
        // Removes any sinks a test left behind, so no stale sink is listening when the next test
        // starts.
        change { SpeechSinkEntity.all().forEach { delete(it) } }
        server.stop()
    }

    private fun start() = startHost(CoroutineScope(Dispatchers.Default)).also { host = it }

    private fun events(list: List<String>, type: String): List<JsonObject> =
        list.map { Json.parseToJsonElement(it).jsonObject }.filter { it["type"]?.jsonPrimitive?.content == type }

    private fun received(type: String) = events(server.received, type)

    /**
     * Gives the position of the nth raw event that mentions the quoted type, for order checks; it
     * throws when there are fewer matches.
     */
    private fun indexOf(type: String, nth: Int = 0) = server.received.indices.filter { server.received[it].contains("\"$type\"") }[nth]

    /**
     * Polls every 20 ms and fails with a timeout after 20 seconds.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(20.seconds) { while (!condition()) delay(20) }

    /** Talks for [millis] the way the header toggle does: a new speech sink, then its stop. */
    private suspend fun turn(host: PluginScope, millis: Long) {
        // The deferred never completes by itself. Cancelling it below is the stop signal, and the
        // sink is deleted in the same change.
        val sink = change { new(SpeechSinkEntity) { it[SpeechSinkEntity.stopRequested] = host.async { awaitCancellation() } } }
        delay(millis)
        change {
            sink.stopRequested.cancel()
            delete(sink)
        }
    }

    /**
     * Decodes all audio the client sent and joins it in sending order.
     */
    private fun appendedAudio() = received("input_audio_buffer.append")
        .map { Base64.decode(it.getValue("audio").jsonPrimitive.content) }
        .fold(ByteArray(0)) { all, chunk -> all + chunk }

    @Test
    fun `a turn streams the microphone, answers the tool call and plays the spoken answer`() = runBlocking {
        val host = start()
        until { received("session.update").isNotEmpty() }
        turn(host, 1000)
        // Two response.create events are expected, one after the commit and one after the tool
        // output, and playback must have caught up with everything sent.
        until { received("response.create").size == 2 && speaker.length() >= appendedAudio().size }

        val session = received("session.update").single().getValue("session").jsonObject
        assertEquals("alloy", session.getValue("voice").jsonPrimitive.content)
        assertEquals(JsonNull, session["turn_detection"])
        assertTrue(session.getValue("instructions").jsonPrimitive.content.isNotEmpty())
        assertEquals(
            listOf("print_context", "invoke_action", "get_current_code", "retrieve_context"),
            session.getValue("tools").jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content },
        )
        val audio = appendedAudio()
        // At least 500 ms of the 1000 ms turn must reach the server, which leaves room for
        // start-up delay.
        assertTrue(audio.size >= 48 * 500)
        // The sent audio must be an unchanged prefix of the mic file, in order.
        assertArrayEquals(mic.readBytes().copyOf(audio.size), audio)
        assertTrue(indexOf("input_audio_buffer.commit") < indexOf("response.create"))

        val call = events(server.sent, "response.output_item.done").first().getValue("item").jsonObject
        val output = received("conversation.item.create").single().getValue("item").jsonObject
        assertEquals("function_call_output", output.getValue("type").jsonPrimitive.content)
        assertEquals(call.getValue("call_id"), output.getValue("call_id"))
        // For example, 48000 appended bytes give "Printed context: 1000 ms of audio".
        assertEquals("Printed context: ${audio.size / 48} ms of audio", output.getValue("output").jsonPrimitive.content)
        assertTrue(indexOf("conversation.item.create") < indexOf("response.create", 1))
        // The test expects the played audio to equal the sent audio byte for byte.
        assertArrayEquals(audio, speaker.readBytes())
    }

    @Test
    fun `a new turn while an answer plays stops it and truncates the answer where it was heard`() = runBlocking {
        val host = start()
        until { received("session.update").isNotEmpty() }
        // The 1500 ms turn covers the whole mic file; the second turn then starts 300 ms into
        // playback.
        turn(host, 1500)
        until { speaker.length() > 0 }
        delay(300)
        turn(host, 100)
        until { received("conversation.item.truncate").isNotEmpty() }

        val answer = events(server.sent, "response.content_part.added").single().getValue("item_id")
        val truncate = received("conversation.item.truncate").single()
        assertEquals(answer, truncate.getValue("item_id"))
        val answerMs = appendedAudio().size / 48
        // The cut must fall inside the answer: at 1 ms or later, and before its end.
        assertTrue(truncate.getValue("audio_end_ms").jsonPrimitive.int in 1 until answerMs)
        delay(answerMs.toLong())
        // After waiting the answer's full length, the speaker must still hold fewer bytes than the
        // whole answer, which shows that playback stopped.
        assertTrue(speaker.length() < answerMs * 48)
    }

    @Test
    fun `a conversation times out five seconds after its last turn, and the next turn runs on a new session`() = runBlocking {
        val host = start()
        until { received("session.update").isNotEmpty() }
        turn(host, 300)
        delay(3000)
        turn(host, 300)
        delay(3000)
        // Only 3 s have passed since the second turn, so no timeout may have been sent yet.
        assertTrue(received("timeout.error").isEmpty())
        until { received("session.update").size == 2 }
        // The timeout must be sent before the new session's update.
        assertTrue(indexOf("timeout.error") < indexOf("session.update", 1))

        turn(host, 300)
        until { received("input_audio_buffer.commit").size == 3 }
        // The third turn's last append must come after the second session.update, which shows the
        // turn ran on the new session.
        assertTrue(indexOf("input_audio_buffer.append", received("input_audio_buffer.append").size - 1) > indexOf("session.update", 1))
    }

    @Test
    fun `an unreadable frame is logged and skipped, a call of an unknown tool gets no output, and a failing call its error`() = runBlocking {
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // Captures records of the logger named after SpeechEvent's qualified name, where the
        // unreadable frame is expected to be reported. The handler is removed only if every
        // assertion passes.
        Logger.getLogger(SpeechEvent::class.qualifiedName).addHandler(handler)
        start()
        until { received("session.update").isNotEmpty() }
        fun call(id: String, name: String, arguments: String) = voiceEventSerializer.encodeToString<ServerToClientMessage>(
            ResponseOutputItemDone("resp_test", 0, FunctionCallItem("item_$id", id, name, arguments))
        )
        server.sendToClients("not an event")
        server.sendToClients(call("call_unknown", "no_such_tool", "{}"))
        // "[]" is an array rather than an object of named arguments, so this call is expected to
        // fail.
        server.sendToClients(call("call_failing", VoiceInvokeActionTool.name, "[]"))
        // Waiting for the failing call's output before sending the known call fixes the order of
        // the two outputs.
        until { received("conversation.item.create").isNotEmpty() }
        server.sendToClients(call("call_known", VoiceInvokeActionTool.name, """{"action":"save"}"""))
        until { received("conversation.item.create").size == 2 }

        val outputs = received("conversation.item.create").map { it.getValue("item").jsonObject }
        assertEquals(listOf("call_failing", "call_known"), outputs.map { it.getValue("call_id").jsonPrimitive.content })
        assertTrue(outputs[0].getValue("output").jsonPrimitive.content.startsWith("Error"))
        // A single session.update shows that the bad frame did not end the session.
        assertEquals(1, received("session.update").size)
        assertTrue(logged.any { "not an event" in it })
        Logger.getLogger(SpeechEvent::class.qualifiedName).removeHandler(handler)
    }

    @Test
    fun `the output device setting picks the named mixer, and an unknown name falls back to the default line`() {
        // Both the named mixer and the unknown name must write to the same speaker file; the
        // unknown name does so through the default line.
        for (device in listOf(SPEAKER, "No such device")) {
            System.setProperty("voice.output.device", device)
            speaker.writeBytes(ByteArray(0))
            getOutputDataLine().use {
                it.open(audioFormat)
                it.write(ByteArray(480) { 1 }, 0, 480)
            }
            assertArrayEquals(ByteArray(480) { 1 }, speaker.readBytes())
        }
    }
}
