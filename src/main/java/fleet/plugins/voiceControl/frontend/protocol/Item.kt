/*
 * Models conversation items and content parts, which are told apart on the wire by their "type"
 * name. Items from the server always carry an id, while a function call output that the client
 * builds may leave it out.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A conversation item. The server gives every item an id; an item the client creates may come
 * without one.
 */
@Serializable
sealed interface Item {
  val id: String?
}

/** An item a response produces; registered for polymorphic serialization in voiceEventSerializer. */
interface OutputItem

@Serializable
@SerialName("message")
data class MessageItem(override val id: String, val role: String) : Item, OutputItem

@Serializable
@SerialName("function_call")
data class FunctionCallItem(
  override val id: String,
  val callId: String,
  val name: String,
  val arguments: String,
) : Item, OutputItem

@Serializable
@SerialName("function_call_output")
data class FunctionCallOutputItem(
  val callId: String,
  val output: String,
  override val id: String? = null,
) : Item

/**
 * Throws IllegalStateException naming the item when id is null, which only FunctionCallOutputItem
 * allows.
 */
fun Item.getId(): String = checkNotNull(id) { "Item without id: $this" }

@Serializable
sealed interface ContentPart

@Serializable
@SerialName("audio")
data class AudioContentPart(val transcript: String) : ContentPart
