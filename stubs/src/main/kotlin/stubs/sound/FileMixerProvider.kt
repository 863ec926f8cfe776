// Stand-in for the sound devices: a microphone mixer whose line reads raw PCM from the file named
// by the system property voice.stub.mic.file (then silence), and a speaker mixer whose line appends
// what it plays to the file named by voice.stub.speaker.file. Both are paced at their format's rate.
package stubs.sound

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

const val MICROPHONE = "Stand-in Microphone"
const val SPEAKER = "Stand-in Speaker"

private val mixers = listOf(
    FileMixer(MICROPHONE, TargetDataLine::class.java) { FileTargetLine(it, System.getProperty("voice.stub.mic.file")) },
    FileMixer(SPEAKER, SourceDataLine::class.java) { FileSourceLine(it, System.getProperty("voice.stub.speaker.file")) },
)

/** Java Sound may create several providers; all of them hand out the same mixers. */
class FileMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = mixers.map { it.mixerInfo }.toTypedArray()

    override fun getMixer(info: Mixer.Info?): Mixer =
        mixers.firstOrNull { it.mixerInfo == info } ?: throw IllegalArgumentException("No mixer $info")
}

abstract class StubLine : Line {
    private var open = false
    override fun open() { open = true }
    override fun close() { open = false }
    override fun isOpen() = open
    override fun getControls() = emptyArray<Control>()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("No control $control")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

class FileMixer(name: String, private val lineClass: Class<out DataLine>, private val newLine: (Line.Info) -> Line) :
    StubLine(), Mixer {
    private val info = object : Mixer.Info(name, "stubs", "File-backed sound device", "1.0") {}
    private val lineInfo = DataLine.Info(lineClass, null)

    override fun getMixerInfo() = info
    override fun getLineInfo() = Line.Info(Mixer::class.java)
    override fun getSourceLineInfo() = if (lineClass == SourceDataLine::class.java) arrayOf<Line.Info>(lineInfo) else emptyArray()
    override fun getTargetLineInfo() = if (lineClass == TargetDataLine::class.java) arrayOf<Line.Info>(lineInfo) else emptyArray()
    override fun getSourceLineInfo(info: Line.Info?) = sourceLineInfo.filter { isLineSupported(info) }.toTypedArray()
    override fun getTargetLineInfo(info: Line.Info?) = targetLineInfo.filter { isLineSupported(info) }.toTypedArray()
    override fun isLineSupported(info: Line.Info?) = info?.lineClass == lineClass
    override fun getLine(info: Line.Info?): Line =
        if (isLineSupported(info)) newLine(lineInfo) else throw IllegalArgumentException("Unsupported line $info")
    override fun getMaxLines(info: Line.Info?) = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines() = emptyArray<Line>()
    override fun getTargetLines() = emptyArray<Line>()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = throw IllegalArgumentException("No synchronization")
    override fun unsynchronize(lines: Array<out Line>?) {}
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
}

/** A line over a file, paced at its format's rate: each chunk takes as long as it sounds. */
abstract class FileLine(private val info: Line.Info) : StubLine(), DataLine {
    private var format = AudioFormat(24000f, 16, 1, true, false)
    private var running = false
    private var frames = 0L
    private var due = 0L

    fun open(format: AudioFormat) {
        this.format = format
        open()
    }

    fun open(format: AudioFormat, bufferSize: Int) = open(format)

    protected fun pace(bytes: Int) {
        frames += bytes / format.frameSize
        due = maxOf(due, System.nanoTime()) + (bytes / format.frameSize) * 1_000_000_000L / format.frameRate.toLong()
        (due - System.nanoTime()).takeIf { it > 0 }?.let { Thread.sleep(it / 1_000_000, (it % 1_000_000).toInt()) }
    }

    override fun getLineInfo() = info
    override fun getFormat() = format
    override fun start() { running = true }
    override fun stop() { running = false }
    override fun isRunning() = running
    override fun isActive() = running
    override fun drain() {}
    override fun flush() {}
    override fun getBufferSize() = format.frameSize * format.frameRate.toInt() / 10
    override fun available() = 0
    override fun getFramePosition() = frames.toInt()
    override fun getLongFramePosition() = frames
    override fun getMicrosecondPosition() = frames * 1_000_000 / format.frameRate.toLong()
    override fun getLevel() = AudioSystem.NOT_SPECIFIED.toFloat()
}

class FileTargetLine(info: Line.Info, private val path: String?) : FileLine(info), TargetDataLine {
    private var input: InputStream? = null

    override fun open() {
        input = path?.let { File(it).inputStream() }
        super.open()
    }

    override fun close() {
        input?.close()
        super.close()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val size = length - length % format.frameSize
        val read = input?.readNBytes(buffer, offset, size) ?: 0
        buffer.fill(0, offset + read, offset + size)
        pace(size)
        return size
    }
}

class FileSourceLine(info: Line.Info, private val path: String?) : FileLine(info), SourceDataLine {
    private var output: OutputStream? = null

    override fun open() {
        output = path?.let { FileOutputStream(it, true) }
        super.open()
    }

    override fun close() {
        output?.close()
        super.close()
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int): Int {
        output?.apply { write(buffer, offset, length); flush() }
        pace(length)
        return length
    }
}
