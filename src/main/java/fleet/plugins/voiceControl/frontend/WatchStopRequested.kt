/*
 * Runs one voice input turn for each stopRequested value. It stops and truncates assistant audio
 * still playing, streams microphone audio as base64 append messages, and finally signals turnEnded
 * so consumeTurnEnded commits the buffer.
 */
package fleet.plugins.voiceControl.frontend

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.get
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferAppend
import fleet.plugins.voiceControl.frontend.protocol.ItemTruncate
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.util.encodeBase64
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer

internal suspend fun watchStopRequested(
    playingMessages: ConcurrentHashMap<String, PlayingMessage>,
    turnEnded: Channel<Unit>,
    ws: DefaultClientWebSocketSession,
) {
    each(SpeechSinkEntity).get(SpeechSinkEntity.stopRequested).asValuesFlow().collect { stopRequested ->
        try {
            // interrupt any playback still running and tell the server how much of it was heard
            playingMessages.forEach {
                it.value.playbackJob.cancel("Interrupt for next input")
                // audioEndMs turns played samples into milliseconds, multiplying before the
                // integer division; for example, 12000 samples at 24000 Hz give 500.
                ws.send(
                    ItemTruncate(
                        itemId = it.key,
                        contentIndex = 0,
                        audioEndMs = it.value.playedSamples * 1000 / audioFormat.sampleRate.toInt()
                    ).toFrame())

            }
            playingMessages.clear()
            // Buffering up to 64000 chunks lets recording keep going while a send is suspended.
            streamingMicRecognize(stopRequested).buffer(64000).collect {
                val modelEvent = InputAudioBufferAppend(it.unbox.encodeBase64())
                logger.trace("sending audio..")
                try {
                    ws.send(modelEvent.toFrame())
                }
                catch (e: Throwable) {
                    logger.error(e)
                    throw e
                }
                logger.trace("  ..done")
            }
        }
        finally {
            logger.debug("Sending turnEnded..")
            // This runs even when streaming throws or is cancelled, so every turn gets closed;
            // check throws if the channel rejects the signal.
            check(turnEnded.trySend(Unit).isSuccess)
        }
    }
}
