/*
 * Server-to-client message, selected by its "response.output_item.added" serial name, that carries
 * an output item and its index within the response identified by responseId.
 */
package fleet.plugins.voiceControl.frontend.protocol

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("response.output_item.added")
data class ResponseOutputItemAdded(
  val responseId: String,
  val outputIndex: Int,
  @Polymorphic
  val item: OutputItem,
) : ServerToClientMessage()
