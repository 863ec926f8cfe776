/*
 * Describes the session configuration, both as the server reports it and, through the
 * SessionUpdateParams alias, as the client sends it. Each enum has a single constant whose
 * SerialName is its lowercase wire value. toTool turns an LlmFunction into a function tool entry.
 */
package fleet.plugins.voiceControl.frontend.protocol

import fleet.ai.cloud.common.llm.LlmFunction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The session's configuration. A null [turnDetection] turns the server's own turn detection off.
 */
@Serializable
data class Session(
  val model: String,
  val modalities: Set<String>,
  val instructions: String,
  val voice: Voices,
  val turnDetection: JsonObject?,
  val inputAudioFormat: AudioFormats,
  val outputAudioFormat: AudioFormats,
  val inputAudioTranscription: JsonObject?,
  val tools: List<Tool>,
  val toolChoice: ToolChoice,
  val temperature: Double,
  val maxResponseOutputTokens: String?,
)

typealias SessionUpdateParams = Session

@Serializable
enum class Voices {
  @SerialName("alloy") Alloy,
}

@Serializable
enum class AudioFormats {
  @SerialName("pcm16") Pcm16,
}

@Serializable
enum class ToolChoice {
  @SerialName("auto") Auto,
}

/** [parameters] is the JSON schema of the function's arguments. */
@Serializable
data class Tool(val type: String, val name: String, val description: String, val parameters: JsonObject)

/**
 * type is always "function"; name, description and the JSON schema are taken over unchanged.
 */
fun LlmFunction.toTool(): Tool = Tool(type = "function", name = name, description = description, parameters = parameters)
