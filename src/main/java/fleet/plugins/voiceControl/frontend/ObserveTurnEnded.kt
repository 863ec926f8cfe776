package fleet.plugins.voiceControl.frontend

import fleet.plugins.voiceControl.frontend.protocol.TimeoutError
import fleet.plugins.voiceControl.frontend.protocol.toEventString
import fleet.util.async.catching
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ktor.websocket.send
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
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

          // if we successfully created a timeout coroutine then we start observing how
          // this timer cancels and we'll deal with it
          while (true) {
            try {
              delay(10.seconds)
            } catch (e: CancellationException) {
              // if we are here then this means a new turn ended before this observer coroutine
              // sent timeout.error
              // this is something that is a sign that the conversation continues and user is
              // not
              // dead so we just return that status to outer loop, it can continue its work again
              // recursively
              return@withTimeoutOrNull true
            }
          }

          false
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
