/*
 * Defines the events the client writes to the voice server. Encoded through the sealed base type,
 * each writes its SerialName as "type" and its fields as snake_case keys, as ProtocolTest checks
 * for ItemTruncate.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Events the client sends; the serial name of each is its wire type.
 */
@Serializable
sealed class ClientToServerMessage

@Serializable
@SerialName("session.update")
data class SessionUpdate(val session: SessionUpdateParams) : ClientToServerMessage()

@Serializable
@SerialName("input_audio_buffer.append")
data class InputAudioBufferAppend(val audio: String) : ClientToServerMessage()

@Serializable
@SerialName("input_audio_buffer.commit")
class InputAudioBufferCommit : ClientToServerMessage()

@Serializable
@SerialName("conversation.item.create")
data class ItemCreate(val item: Item) : ClientToServerMessage()

@Serializable
@SerialName("conversation.item.truncate")
data class ItemTruncate(val itemId: String, val contentIndex: Int, val audioEndMs: Int) : ClientToServerMessage()

/**
 * When response is left null, explicitNulls = false in voiceEventSerializer omits it, so only the
 * type is sent.
 */
@Serializable
@SerialName("response.create")
data class ResponseCreate(val response: ResponseCreateParams? = null) : ClientToServerMessage()

@Serializable
@SerialName("timeout.error")
class TimeoutError : ClientToServerMessage()
