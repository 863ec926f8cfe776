/*
 * Turns each end-of-turn signal from the turnEnded channel into two websocket messages: first it
 * commits the buffered input audio, then it asks for a response. It runs until the channel is
 * closed or the coroutine is cancelled.
 */
package fleet.plugins.voiceControl.frontend

import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferCommit
import fleet.plugins.voiceControl.frontend.protocol.ResponseCreate
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal suspend fun consumeTurnEnded(
    turnEnded: Channel<Unit>,
    ws: DefaultClientWebSocketSession,
) {
    turnEnded.consumeAsFlow().collect {
        logger.trace("Client turn finishing...")
        ws.send(
            InputAudioBufferCommit().toFrame(),
        )
        ws.send(
            ResponseCreate().toFrame()
        )
    }
}
