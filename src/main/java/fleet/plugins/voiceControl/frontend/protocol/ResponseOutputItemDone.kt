/*
 * Server-to-client message selected by the "response.output_item.done" serial name, with the same
 * fields; its polymorphic item is decoded through the serializers registered for OutputItem.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("response.output_item.done")
data class ResponseOutputItemDone(
  val responseId: String,
  val outputIndex: Int,
  @Polymorphic
  val item: OutputItem,
) : ServerToClientMessage()
