/*
 * Defines the events the voice server sends; when decoding through this sealed base, the "type"
 * field chooses the subclass. voiceEventSerializer ignores unknown keys, so extra fields such as
 * event_id decode without error, but a type that matches no subclass makes decoding fail.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Events the server sends; the serial name of each is its wire type.
 */
@Serializable
sealed class ServerToClientMessage

@Serializable
data class ErrorInfo(val type: String, val message: String)

@Serializable
@SerialName("error")
data class ErrorMessage(val error: ErrorInfo) : ServerToClientMessage()

@Serializable
@SerialName("session.created")
data class SessionCreated(val session: Session) : ServerToClientMessage()

@Serializable
@SerialName("session.updated")
data class SessionUpdated(val session: Session) : ServerToClientMessage()

/**
 * previousItemId is nullable, so the commit decodes whether or not the server names a preceding
 * item.
 */
@Serializable
@SerialName("input_audio_buffer.committed")
data class InputAudioBufferCommitted(val previousItemId: String?, val itemId: String) : ServerToClientMessage()

@Serializable
@SerialName("input_audio_buffer.cleared")
class InputAudioBufferCleared : ServerToClientMessage()

/**
 * item decodes as MessageItem, FunctionCallItem or FunctionCallOutputItem, chosen by its own
 * "type".
 */
@Serializable
@SerialName("conversation.item.created")
data class ItemCreated(val previousItemId: String?, val item: Item) : ServerToClientMessage()

@Serializable
@SerialName("conversation.item.input_audio_transcription.completed")
data class ItemInputAudioTranscriptionCompleted(
  val itemId: String,
  val contentIndex: Int,
  val transcript: String,
) : ServerToClientMessage()

/**
 * Carries the same three fields as the ItemTruncate the client sends.
 */
@Serializable
@SerialName("conversation.item.truncated")
data class ItemTruncated(val itemId: String, val contentIndex: Int, val audioEndMs: Int) : ServerToClientMessage()

@Serializable
@SerialName("conversation.item.deleted")
data class ItemDeleted(val itemId: String) : ServerToClientMessage()

/**
 * status stays a plain string, so any status value decodes.
 */
@Serializable
data class Response(val id: String, val status: String)

@Serializable
@SerialName("response.created")
data class ResponseCreated(val response: Response) : ServerToClientMessage()

@Serializable
@SerialName("response.done")
data class ResponseDone(val response: Response) : ServerToClientMessage()

/**
 * outputIndex and contentIndex locate the part within the response's output and within the item's
 * content. part can decode only as AudioContentPart, so a part of any other type fails decoding.
 */
@Serializable
@SerialName("response.content_part.added")
data class ResponseContentPartAdded(
  val responseId: String,
  val itemId: String,
  val outputIndex: Int,
  val contentIndex: Int,
  val part: ContentPart,
) : ServerToClientMessage()

/**
 * delta holds a piece of the answer's transcript for the item and content part named.
 */
@Serializable
@SerialName("response.audio_transcript.delta")
data class ResponseAudioTranscriptDelta(
  val responseId: String,
  val itemId: String,
  val outputIndex: Int,
  val contentIndex: Int,
  val delta: String,
) : ServerToClientMessage()

/** [delta] is base64 PCM audio in the session's output format. */
@Serializable
@SerialName("response.audio.delta")
data class ResponseAudioDelta(
  val responseId: String,
  val itemId: String,
  val outputIndex: Int,
  val contentIndex: Int,
  val delta: String,
) : ServerToClientMessage()

/**
 * Carries no data beyond the ids and indices that locate the finished audio part.
 */
@Serializable
@SerialName("response.audio.done")
data class ResponseAudioDone(
  val responseId: String,
  val itemId: String,
  val outputIndex: Int,
  val contentIndex: Int,
) : ServerToClientMessage()
