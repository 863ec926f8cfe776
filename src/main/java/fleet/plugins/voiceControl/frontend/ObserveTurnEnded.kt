package fleet.plugins.voiceControl.frontend

import fleet.plugins.voiceControl.frontend.protocol.TimeoutError
import fleet.plugins.voiceControl.frontend.protocol.toEventString
import fleet.util.async.catching
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Ends the conversation with a timeout error once turn-ended signals stop arriving; the watch arms
 * only after the first signal.
 */
internal suspend fun CoroutineScope.observeTurnEnded(turnEnded: Channel<Unit>, ws: DefaultClientWebSocketSession) {
  catching {
    // The nature of the loop is that it tries to detect long silences and stop the conversation
    // if such a silence takes too long.
    // We only start the process of detecting the silence if turn.ended event has been received.
    while (true) {
      turnEnded.receive()

      while (true) {
        // A null result means the 5-second window ran out, which leads to the timeout error and
        // closing the socket.
        val got = withTimeoutOrNull(5.seconds) {
          turnEnded.receive()
          // A turn ended inside the window, so the conversation goes on and the window starts over.
          true
        }

        if (got == null) {
          // timed out
          ws.send(TimeoutError().toEventString())
          // Sent after the timeout event so the client receives it before the socket closes.
          ws.close(CloseReason(CloseReason.Codes.NORMAL, "Conversation is too long"))
          // Leaves both loops, so this observer stops for good.
          return@catching
        } else {
          // we will do the inner loop again
        }
      }
    }
  }.onFailure {
    // Failures are only logged and never rethrown to the caller.
    logger.debug(it)
  }
}
