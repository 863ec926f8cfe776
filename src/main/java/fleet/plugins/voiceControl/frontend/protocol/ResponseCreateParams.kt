/*
 * Carries the options for requesting a response as one serializable value. Only commit and
 * cancelPrevious have non-null defaults (both true); every other option stays null unless set.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name below is the tag that polymorphic serialization writes for this type.
 */
@Serializable
@SerialName("response_create_params")
data class ResponseCreateParams(
    val commit: Boolean = true,
    val cancelPrevious: Boolean = true,
    val appendInputItems: List<Item>? = null,
    val inputItems: List<Item>? = null,
    val modalities: Set<String>? = null,
    val instructions: String? = null,
    val voice: Voices? = null,
    val outputAudioFormat: AudioFormats? = null,
    val tools: List<Tool>? = null,
    val toolChoice: ToolChoice? = null,
    val temperature: Double? = null,
    val maxOutputTokens: String? = null,
)
