/*
 * Reads frames from the voice websocket, decodes each text frame into a ServerToClientMessage and
 * passes it to processEvent along with the tools, the item map, the playing-message map and the
 * channel from withAudioPlayer. Frames are handled one at a time, in arrival order. A text frame
 * that fails to decode is logged and skipped, while any non-text frame throws and ends the
 * collection.
 */
package fleet.plugins.voiceControl.frontend

import fleet.ai.cloud.common.llm.AiFunctionTool
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.plugins.voiceControl.frontend.protocol.Item
import fleet.plugins.voiceControl.frontend.protocol.ServerToClientMessage
import fleet.plugins.voiceControl.frontend.protocol.voiceEventSerializer
import fleet.util.async.catching
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.decodeFromString
import java.util.LinkedHashMap

internal suspend fun CoroutineScope.runVoiceSession(
  ws: DefaultClientWebSocketSession,
  tools: List<AiFunctionTool<*>>,
  itemsById: LinkedHashMap<String, Item>,
  playingMessages: ConcurrentHashMap<String, PlayingMessage>,
) {
  // Named so that processEvent gets the scope this function was called on, not a receiver from
  // inside the lambdas.
  val sessionScope = this
  withAudioPlayer { sendChannel ->
    ws.incoming.receiveAsFlow().collect { frame ->
      when (frame) {
        is Frame.Text -> {

          val dataAsString = frame.data.decodeToString()
          val event = catching { voiceEventSerializer.decodeFromString<ServerToClientMessage>(dataAsString) }
            .getOrElse {
              // Only the first 1000 characters are logged, which keeps a large payload out of the
              // log.
              logger.error(it, "Got null event from content ${dataAsString.take(1000)}")
              // This skips just this frame; collection goes on with the next one.
              return@collect
            }

          // The guard means the message string is only built when trace logging is on.
          if (logger.isTraceEnabled) {
            logger.trace("event string: ${dataAsString.take(150)}")
          }


          if (logger.isTraceEnabled) {
            logger.trace("got event ${event::class.simpleName}")
          }

          processEvent(sessionScope, event, tools, ws, itemsById, playingMessages, sendChannel)
        }

        else -> error("Non-text frame received: $frame")
      }
    }
  }
}
