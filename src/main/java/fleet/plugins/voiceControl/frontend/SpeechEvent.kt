/*
 * Captures microphone audio as a stream of byte chunks and records how far a spoken answer has
 * been read and played. streamMicToCollector reads the line in tenth-of-a-second pieces on the IO
 * dispatcher and emits each piece as its own SpeechEvent until the stop signal completes.
 */
package fleet.plugins.voiceControl.frontend

import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

/** A chunk of captured audio in [audioFormat]. */
@JvmInline
value class SpeechEvent(val unbox: ByteArray)

/** The playback state of one spoken answer, counted in transcript characters and samples. */
data class PlayingMessage(
    val added: Boolean,
    val playbackJob: Job,
    val readChars: Int,
    val playedChars: Int,
    val readSamples: Int,
    val playedSamples: Int,
)

/**
 * Opens [line] in [audioFormat] and emits what it captures, 100 ms at a time, until [stopRequested]
 * completes; the line is closed then.
 */
internal suspend fun streamMicToCollector(
    line: TargetDataLine,
    stopRequested: Deferred<Unit>,
    collector: FlowCollector<SpeechEvent>,
) {
    line.use {
        line.open(audioFormat)
        line.start()
        // Sized for a tenth of a second, since frameSize times frameRate is bytes per second. At
        // the 48 bytes per millisecond the tests count with, that is 48000 / 10 = 4800 bytes.
        val buffer = ByteArray(audioFormat.frameSize * audioFormat.frameRate.toInt() / 10)
        while (!stopRequested.isCompleted) {
            val read = runInterruptible(Dispatchers.IO) { line.read(buffer, 0, buffer.size) }
            // copyOf(read) trims a short read and detaches the event from the buffer that the next
            // read reuses.
            collector.emit(SpeechEvent(buffer.copyOf(read)))
        }
    }
}
