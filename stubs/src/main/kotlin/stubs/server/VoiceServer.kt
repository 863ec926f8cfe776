// Stand-in for the remote realtime speech model's server. It speaks the plug-in's protocol and
// computes its answers from what it receives: it calls the first offered tool, speaks the last
// tool output as its transcript, and echoes the last committed audio as its voice. It keeps every
// text frame it receives and sends.
package stubs.server

import fleet.plugins.voiceControl.frontend.protocol.AudioContentPart
import fleet.plugins.voiceControl.frontend.protocol.AudioFormats
import fleet.plugins.voiceControl.frontend.protocol.ClientToServerMessage
import fleet.plugins.voiceControl.frontend.protocol.ErrorInfo
import fleet.plugins.voiceControl.frontend.protocol.ErrorMessage
import fleet.plugins.voiceControl.frontend.protocol.FunctionCallItem
import fleet.plugins.voiceControl.frontend.protocol.FunctionCallOutputItem
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferAppend
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferCommit
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferCommitted
import fleet.plugins.voiceControl.frontend.protocol.Item
import fleet.plugins.voiceControl.frontend.protocol.ItemCreate
import fleet.plugins.voiceControl.frontend.protocol.ItemCreated
import fleet.plugins.voiceControl.frontend.protocol.ItemInputAudioTranscriptionCompleted
import fleet.plugins.voiceControl.frontend.protocol.ItemTruncate
import fleet.plugins.voiceControl.frontend.protocol.ItemTruncated
import fleet.plugins.voiceControl.frontend.protocol.MessageItem
import fleet.plugins.voiceControl.frontend.protocol.Response
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioDelta
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioDone
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioTranscriptDelta
import fleet.plugins.voiceControl.frontend.protocol.ResponseContentPartAdded
import fleet.plugins.voiceControl.frontend.protocol.ResponseCreate
import fleet.plugins.voiceControl.frontend.protocol.ResponseCreated
import fleet.plugins.voiceControl.frontend.protocol.ResponseDone
import fleet.plugins.voiceControl.frontend.protocol.ResponseOutputItemAdded
import fleet.plugins.voiceControl.frontend.protocol.ResponseOutputItemDone
import fleet.plugins.voiceControl.frontend.protocol.ServerToClientMessage
import fleet.plugins.voiceControl.frontend.protocol.Session
import fleet.plugins.voiceControl.frontend.protocol.SessionCreated
import fleet.plugins.voiceControl.frontend.protocol.SessionUpdate
import fleet.plugins.voiceControl.frontend.protocol.SessionUpdated
import fleet.plugins.voiceControl.frontend.protocol.TimeoutError
import fleet.plugins.voiceControl.frontend.protocol.ToolChoice
import fleet.plugins.voiceControl.frontend.protocol.Voices
import fleet.plugins.voiceControl.frontend.protocol.getId
import fleet.plugins.voiceControl.frontend.protocol.voiceEventSerializer
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Logger
import kotlin.io.encoding.Base64
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val log = Logger.getLogger("stubs.server")

/** 24 kHz 16-bit mono PCM. */
private const val BYTES_PER_MS = 48

class VoiceServer(port: Int) {
    val received: MutableList<String> = CopyOnWriteArrayList()
    val sent: MutableList<String> = CopyOnWriteArrayList()
    private val connections = CopyOnWriteArrayList<DefaultWebSocketServerSession>()
    private val server = embeddedServer(CIO, port = port) {
        install(WebSockets)
        routing {
            webSocket("/") {
                connections += this
                try {
                    Conversation(this).run()
                } finally {
                    connections -= this
                }
            }
        }
    }

    fun start(wait: Boolean = false) = apply { server.start(wait) }

    fun stop() = server.stop(0, 1000)

    suspend fun port(): Int = server.engine.resolvedConnectors().first().port

    /** Sends [text] as is to every connected client. */
    suspend fun sendToClients(text: String) = connections.forEach { it.send(text) }

    private inner class Conversation(private val ws: DefaultWebSocketServerSession) {
        private var session = Session(
            model = "stand-in-realtime", modalities = setOf("audio", "text"), instructions = "",
            voice = Voices.Alloy, turnDetection = null, inputAudioFormat = AudioFormats.Pcm16,
            outputAudioFormat = AudioFormats.Pcm16, inputAudioTranscription = null, tools = emptyList(),
            toolChoice = ToolChoice.Auto, temperature = 0.8, maxResponseOutputTokens = "inf",
        )
        private val buffer = ByteArrayOutputStream()
        private var committed = ByteArray(0)
        private val items = mutableListOf<Item>()
        private var ids = 0

        private fun newId(prefix: String) = "${prefix}_${++ids}"

        private suspend fun send(message: ServerToClientMessage) =
            voiceEventSerializer.encodeToString<ServerToClientMessage>(message).let {
                sent += it
                ws.send(it)
            }

        private suspend fun add(item: Item) {
            send(ItemCreated(items.lastOrNull()?.getId(), item))
            items += item
        }

        suspend fun run() {
            send(SessionCreated(session))
            for (frame in ws.incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                received += text
                val message = runCatching { voiceEventSerializer.decodeFromString<ClientToServerMessage>(text) }.getOrNull()
                when (message) {
                    null -> send(ErrorMessage(ErrorInfo("invalid_request_error", "Unreadable event: ${text.take(100)}")))
                    is SessionUpdate -> {
                        session = message.session
                        send(SessionUpdated(session))
                    }
                    is InputAudioBufferAppend -> buffer.write(Base64.decode(message.audio))
                    is InputAudioBufferCommit -> commit()
                    is ItemCreate -> add((message.item as? FunctionCallOutputItem)?.copy(id = newId("item")) ?: message.item)
                    is ItemTruncate -> send(ItemTruncated(message.itemId, message.contentIndex, message.audioEndMs))
                    is ResponseCreate -> respond()
                    is TimeoutError -> log.info("Client timed the conversation out")
                }
            }
        }

        private suspend fun commit() {
            committed = buffer.toByteArray()
            buffer.reset()
            val item = MessageItem(newId("item"), "user")
            send(InputAudioBufferCommitted(items.lastOrNull()?.getId(), item.id))
            add(item)
            send(ItemInputAudioTranscriptionCompleted(item.id, 0, "(${committed.size / BYTES_PER_MS} ms of audio)"))
        }

        private suspend fun respond() {
            val response = Response(newId("resp"), "in_progress")
            send(ResponseCreated(response))
            val tool = session.tools.firstOrNull()
            if (tool != null && items.lastOrNull() !is FunctionCallOutputItem) {
                val arguments = buildJsonObject {
                    tool.parameters["properties"]?.jsonObject?.keys?.forEach { put(it, "${committed.size / BYTES_PER_MS} ms of audio") }
                }
                val call = FunctionCallItem(newId("item"), newId("call"), tool.name, arguments.toString())
                send(ResponseOutputItemAdded(response.id, 0, call))
                items += call
                send(ResponseOutputItemDone(response.id, 0, call))
            } else {
                val answer = MessageItem(newId("item"), "assistant")
                send(ResponseOutputItemAdded(response.id, 0, answer))
                items += answer
                send(ResponseContentPartAdded(response.id, answer.id, 0, 0, AudioContentPart("")))
                val transcript = items.filterIsInstance<FunctionCallOutputItem>().lastOrNull()?.output ?: ""
                transcript.chunked(16).forEach { send(ResponseAudioTranscriptDelta(response.id, answer.id, 0, 0, it)) }
                committed.asList().chunked(BYTES_PER_MS * 100).forEach {
                    send(ResponseAudioDelta(response.id, answer.id, 0, 0, Base64.encode(it.toByteArray())))
                }
                send(ResponseAudioDone(response.id, answer.id, 0, 0))
                send(ResponseOutputItemDone(response.id, 0, answer))
            }
            send(ResponseDone(response.copy(status = "completed")))
        }
    }
}

fun main() {
    VoiceServer(System.getProperty("voice.server.port", "8765").toInt()).start(wait = true)
}
