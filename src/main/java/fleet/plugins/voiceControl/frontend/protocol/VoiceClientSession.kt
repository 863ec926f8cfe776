/*
 * Configures the link to the voice server: the URL setting, the JSON format every event goes
 * through, and a loop that keeps a websocket session open. withVoiceClientSession builds one CIO
 * client and reconnects whenever block returns or its socket closes, reading the URL again each
 * time. It therefore ends only by cancellation or an exception, and either one also closes the
 * client.
 */
package fleet.plugins.voiceControl.frontend.protocol

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.frontend.settings.queryFrontendSettings
import fleet.util.EnumSet
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * A local, unshared setting whose default points at a server on this machine.
 */
internal val serverUrlSetting: SettingsKey<String> = SettingsKey<String>("voice.server.url", "ws://localhost:8765/", String.serializer(), false, scope = EnumSet.of(SettingsLocation.LOCAL))

/**
 * Reads and writes the realtime events: snake_case fields, the wire type in "type", null fields
 * left out.
 */
@OptIn(ExperimentalSerializationApi::class)
val voiceEventSerializer: Json = Json {
  // Maps property names such as itemId and audioEndMs to item_id and audio_end_ms.
  namingStrategy = JsonNamingStrategy.SnakeCase
  ignoreUnknownKeys = true
  explicitNulls = false
  serializersModule = SerializersModule {
    // OutputItem is an open interface, so its implementations must be listed here before fields
    // typed OutputItem can decode by "type".
    polymorphic(OutputItem::class) {
      subclass(MessageItem::class)
      subclass(FunctionCallItem::class)
    }
  }
}

/**
 * Encoding through the sealed base type is what adds the "type" field.
 */
fun ClientToServerMessage.toEventString(): String = voiceEventSerializer.encodeToString(this)

/**
 * Runs [block] in a websocket session with the voice server, and opens a new session whenever one
 * closes.
 */
suspend fun withVoiceClientSession(block: suspend DefaultClientWebSocketSession.() -> Unit) {
  HttpClient(CIO) { install(WebSockets) }.use { client ->
    while (true) {
      client.webSocket(queryFrontendSettings(serverUrlSetting)) { block() }
    }
  }
}
