/*
 * Connects a realtime voice session to local audio and the editor's AI tools. Device helpers pick
 * capture and playback lines in one fixed PCM format, preferring the device names stored in local
 * settings. processEvent handles each server message: it keeps the item map, tracks per-message
 * text and sample counters in playingMessages, answers function calls through processToolCall, and
 * queues decoded audio for the player in withAudioPlayer. Each queued chunk carries a child job of
 * its message's job, and completing it advances that message's played counters. An
 * AudioContentPart must register a message before its transcript deltas arrive.
 */
package fleet.plugins.voiceControl.frontend

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.cloud.common.llm.AiFunctionTool
import fleet.ai.cloud.common.llm.toLlmFunction
import fleet.ai.frontend.api.evaluate
import fleet.ai.frontend.functions.ChatContextRetrievalTool
import fleet.ai.frontend.functions.VoiceGetCurrentCodeTool
import fleet.ai.frontend.functions.VoiceInvokeActionTool
import fleet.ai.frontend.functions.VoicePrintContextTool
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.plugins.voiceControl.frontend.protocol.AudioContentPart
import fleet.plugins.voiceControl.frontend.protocol.ClientToServerMessage
import fleet.plugins.voiceControl.frontend.protocol.ErrorMessage
import fleet.plugins.voiceControl.frontend.protocol.FunctionCallItem
import fleet.plugins.voiceControl.frontend.protocol.FunctionCallOutputItem
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferCleared
import fleet.plugins.voiceControl.frontend.protocol.InputAudioBufferCommitted
import fleet.plugins.voiceControl.frontend.protocol.Item
import fleet.plugins.voiceControl.frontend.protocol.ItemCreate
import fleet.plugins.voiceControl.frontend.protocol.ItemCreated
import fleet.plugins.voiceControl.frontend.protocol.ItemDeleted
import fleet.plugins.voiceControl.frontend.protocol.ItemInputAudioTranscriptionCompleted
import fleet.plugins.voiceControl.frontend.protocol.ItemTruncated
import fleet.plugins.voiceControl.frontend.protocol.MessageItem
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioDelta
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioDone
import fleet.plugins.voiceControl.frontend.protocol.ResponseAudioTranscriptDelta
import fleet.plugins.voiceControl.frontend.protocol.ResponseContentPartAdded
import fleet.plugins.voiceControl.frontend.protocol.ResponseCreate
import fleet.plugins.voiceControl.frontend.protocol.ResponseCreated
import fleet.plugins.voiceControl.frontend.protocol.ResponseDone
import fleet.plugins.voiceControl.frontend.protocol.ResponseOutputItemDone
import fleet.plugins.voiceControl.frontend.protocol.ServerToClientMessage
import fleet.plugins.voiceControl.frontend.protocol.Session
import fleet.plugins.voiceControl.frontend.protocol.SessionCreated
import fleet.plugins.voiceControl.frontend.protocol.SessionUpdate
import fleet.plugins.voiceControl.frontend.protocol.SessionUpdateParams
import fleet.plugins.voiceControl.frontend.protocol.SessionUpdated
import fleet.plugins.voiceControl.frontend.protocol.Voices
import fleet.plugins.voiceControl.frontend.protocol.getId
import fleet.plugins.voiceControl.frontend.protocol.toTool
import fleet.plugins.voiceControl.frontend.protocol.voiceEventSerializer
import fleet.plugins.voiceControl.frontend.protocol.withVoiceClientSession
import fleet.util.EnumSet
import fleet.util.async.catching
import fleet.util.async.use
import fleet.util.channels.channels
import fleet.util.logging.KLoggers
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.util.decodeBase64Bytes
import io.ktor.websocket.Frame
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Lazily created, with SpeechEvent as the logger's class for everything in this file.
 */
internal val logger by lazy { KLoggers.logger(SpeechEvent::class) }
/**
 * Holds a mixer name; the empty default means no device was chosen, and the value lives only in
 * local settings.
 */
internal val inputDeviceSetting: SettingsKey<String> = SettingsKey<String>("voice.input.device", "", String.serializer(), false, scope = EnumSet.of(SettingsLocation.LOCAL))

internal val outputDeviceSetting: SettingsKey<String> = SettingsKey<String>("voice.output.device", "", String.serializer(), false, scope = EnumSet.of(SettingsLocation.LOCAL))

/**
 * Signed 16-bit little-endian mono PCM at 24 kHz: one sample is 2 bytes, so one second of audio is
 * 48000 bytes. Line lookup, the playback line and sample counting all rely on this one format.
 */
internal val audioFormat = AudioFormat(
    /* sampleRate = */ 24000f,
    /* sampleSizeInBits = */ 16,
    /* channels = */ 1,
    /* signed = */ true,
    /* bigEndian = */ false,
)

/**
 * Keeps mixers that can hand out a line in audioFormat and reduces them to their names, so mixers
 * with the same name appear once.
 */
private fun getInputDevices(): Set<String> = AudioSystem.getMixerInfo().filter { toInputDataLine(it) != null }.map { it.name }.toSet()
private fun getOutputDevices(): Set<String> = AudioSystem.getMixerInfo().filter { toOutputDataLine(it) != null }.map { it.name }.toSet()

/**
 * check throws IllegalStateException when no line in audioFormat is available at all, so device
 * listing and the default fallback fail instead of returning nothing.
 */
private fun getInputDataLineInfo(): DataLine.Info {
    val line = DataLine.Info(TargetDataLine::class.java, audioFormat)
    check(AudioSystem.isLineSupported(line))
    return line
}

/**
 * Returns null when the mixer lacks the format, when getLine throws, or when it returns another
 * line type; the line is not opened here.
 */
private fun toInputDataLine(mixer: Mixer.Info): TargetDataLine? {
    val targetMixer: Mixer = AudioSystem.getMixer(mixer)
    val info = getInputDataLineInfo()
    if (!targetMixer.isLineSupported(info)) return null
    return runCatching { targetMixer.getLine(info) as? TargetDataLine }.getOrNull()
}

private fun getOutputDataLineInfo(): DataLine.Info {
    val line = DataLine.Info(SourceDataLine::class.java, audioFormat)
    check(AudioSystem.isLineSupported(line))
    return line
}

private fun toOutputDataLine(mixer: Mixer.Info): SourceDataLine? {
    val targetMixer: Mixer = AudioSystem.getMixer(mixer)
    val info = getOutputDataLineInfo()
    if (!targetMixer.isLineSupported(info)) return null
    return runCatching { targetMixer.getLine(info) as? SourceDataLine }.getOrNull()
}

/**
 * An empty setting becomes null and matches no mixer name, so the system default line is used. The
 * same fallback applies when the stored name is not found or that mixer cannot supply the format.
 * If several mixers share a name, the first one wins.
 */
internal fun getInputDataLine(): TargetDataLine {
    val device = queryFrontendSettings(inputDeviceSetting).takeIf { it != "" }

    val mixer = AudioSystem.getMixerInfo().firstOrNull { it.name == device }

    return mixer?.let { toInputDataLine(it) } ?: AudioSystem.getLine(getInputDataLineInfo()) as TargetDataLine
}

/**
 * Mirrors getInputDataLine for playback, using the output device setting and a SourceDataLine.
 */
internal fun getOutputDataLine(): SourceDataLine {
    val device = queryFrontendSettings(outputDeviceSetting).takeIf { it != "" }

    val mixer = AudioSystem.getMixerInfo().firstOrNull { it.name == device }

    return mixer?.let { toOutputDataLine(it) } ?: AudioSystem.getLine(getOutputDataLineInfo()) as SourceDataLine
}

/**
 * Streams audio from the configured input device as [SpeechEvent]s until [stopRequested] completes.
 */
suspend fun streamingMicRecognize(stopRequested: Deferred<Unit>): Flow<SpeechEvent> {
    // The input line is resolved when this function is called, but streaming starts only when the
    // flow is collected. Every collection reuses that same line object.
    logger.debug("Starting mic streaming")
    val targetDataLine = getInputDataLine()
    return flow {
        // coroutineScope ties any coroutines the streamer starts to the collection, so collection
        // ends only after they finish.
        coroutineScope {
            streamMicToCollector(
                line = targetDataLine,
                stopRequested = stopRequested,
                collector = this@flow,
            )
        }
    }
}

/**
 * When withNulls is set, a derived Json with explicitNulls writes null fields as null instead of
 * omitting them. A new Json instance is built on every such call. The literal fragment
 * "event":"kotlin.collections.LinkedHashMap", is then cut out of the encoded text.
 */
internal fun ClientToServerMessage.toFrame(withNulls: Boolean = false): Frame.Text = Frame.Text(
    voiceEventSerializer.let {
        if(withNulls) {
            Json(it) {
                explicitNulls = true
            }
        }
        else
            it
    }.encodeToString(this)
        .replace("\"event\":\"kotlin.collections.LinkedHashMap\",", "")
)


/**
 * Registers a worker that runs one voice client session with the listed tools. It keeps the
 * session's item map and playing-message table alive for the length of that session.
 */
fun ContributionScope.registerVoiceButtonWorker() {
    worker {
        val tools = listOf<AiFunctionTool<*>>(
            VoicePrintContextTool,
            VoiceInvokeActionTool,
            VoiceGetCurrentCodeTool,
            ChatContextRetrievalTool
        )
        // A plain map filled by ItemCreated and emptied by ItemDeleted, preserving insertion
        // order.
        val itemsById = LinkedHashMap<String, Item>()

        withVoiceClientSession {
            // Concurrent because entries are changed both by event handling and by chunk-job
            // completion handlers, which run wherever the player completes the job.
            val playingMessages = ConcurrentHashMap<String, PlayingMessage>()
            // The IO dispatcher absorbs the blocking audio line calls made inside the session.
            withContext(Dispatchers.IO) {
                // Every turn end reaches both the commit and the conversation timeout.
                val turnEnded = Channel<Unit>(Channel.UNLIMITED)
                // A channel hands each element to a single receiver, so turn ends are copied into
                // two separate channels. Unlimited capacity means the forwarding loop never waits
                // on a slow consumer.
                val turnEndedToCommit = Channel<Unit>(Channel.UNLIMITED)
                val turnEndedToObserve = Channel<Unit>(Channel.UNLIMITED)
                // Groups the forwarding loop and the turn watchers under one job so they can be
                // stopped together.
                val turns = launch {
                    launch { watchStopRequested(playingMessages, turnEnded, this@withVoiceClientSession) }
                    launch {
                        for (end in turnEnded) {
                            turnEndedToCommit.send(end)
                            turnEndedToObserve.send(end)
                        }
                    }
                    launch { consumeTurnEnded(turnEndedToCommit, this@withVoiceClientSession) }
                    observeTurnEnded(turnEndedToObserve, this@withVoiceClientSession)
                }
                runVoiceSession(this@withVoiceClientSession, tools, itemsById, playingMessages)
                // withContext waits for all of its children, and the forwarding loop only ends
                // when turnEnded closes. Cancelling here lets the block return once the session
                // finishes.
                turns.cancel()
            }
        }
    }
}

/**
 * Returns null when no tool has the requested name, so the caller sends nothing. Malformed
 * arguments, non-object arguments, a failed evaluation or a non-function-response result all throw
 * to the caller.
 */
private suspend fun processToolCall(
    tools: List<AiFunctionTool<*>>,
    item: FunctionCallItem
): FunctionCallOutputItem? {
    if (logger.isDebugEnabled) logger.debug("PROCESSING CALL ${item}")
    val tool =
        tools.firstOrNull { it.name == item.name } ?: run {
            if (logger.isDebugEnabled) logger.debug("Can't find tool ${item.name}")
            return null
        }
    val arguments = Json.Default.parseToJsonElement(item.arguments) as JsonObject
    val toolResult =
        tool.evaluate(
            arguments,
            null
        ).getOrThrow() as TasksChatFunctionResponseMessage
    val output = toolResult.result
    if (logger.isDebugEnabled) logger.debug("ANSWERING WITH ${output}")
    return FunctionCallOutputItem(
        callId = item.callId,
        output = output
    )
}

/**
 * Handles one server message at a time. It changes itemsById and playingMessages, writes frames to
 * ws and enqueues audio chunks. Tool calls run in coroutineScope so slow tools do not hold up
 * later events.
 */
internal suspend fun processEvent(
    coroutineScope: CoroutineScope,
    event: ServerToClientMessage,
    tools: List<AiFunctionTool<*>>,
    ws: DefaultClientWebSocketSession,
    itemsById: LinkedHashMap<String, Item>,
    playingMessages: ConcurrentHashMap<String, PlayingMessage>,
    audioPlaybackChannel: SendChannel<Pair<ByteArray, CompletableJob>>,
) {
    // Message types without a branch, and those with empty branches, are ignored.
    when (event) {
        is ErrorMessage -> if (logger.isWarnEnabled) logger.warn("ERROR: ${event.error}")

        is InputAudioBufferCommitted -> {}

        is InputAudioBufferCleared -> {}

        is ItemCreated -> {
            val item = event.item
            // An item with an id already present replaces the earlier one.
            itemsById[item.getId()] = item
        }

        is ItemInputAudioTranscriptionCompleted -> {
            logger.info("TRANSCRIPTION: ${event.transcript}")
        }

        is ItemTruncated -> {}

        is ItemDeleted -> {
            // Removing an id that was never stored does nothing.
            itemsById.remove(event.itemId)
        }

        is ResponseCreated -> {}

        is ResponseContentPartAdded -> {
            when (event.part) {
                is AudioContentPart -> {
                    val itemId = event.itemId
                    // Starts fresh counters for this message's item id, which a barge-in
                    // truncates, and replaces any earlier entry under the same id.
                    playingMessages[itemId] = PlayingMessage(
                        added = false,
                        playbackJob = Job(),
                        readChars = 0,
                        playedChars = 0,
                        readSamples = 0,
                        playedSamples = 0,
                    )
                }

                else -> {}
            }
        }

        is ResponseAudioTranscriptDelta -> {
            val itemId = event.itemId
            // Throws if a transcript delta arrives before an AudioContentPart registered this
            // message.
            check(playingMessages.containsKey(itemId)) {
                "Adding content to non-existent message. " +
                        "event=$event"
            }
            logger.debug("Received text ${event.delta}")
            // compute updates the entry atomically. For example, deltas "Hel" and "lo" leave
            // readChars at 5.
            playingMessages.compute(itemId) { _, existing ->
                requireNotNull(existing).copy(
                    readChars = existing.readChars + event.delta.length
                )
            }
        }

        is ResponseAudioDone -> {
            // Mark as complete
            val itemId = event.itemId
            // Only messages that are still registered and whose playback job is active are marked.
            // added=true means all audio has arrived; if readSamples already equals playedSamples,
            // takeIf yields null and compute removes the entry. Otherwise the last chunk's
            // completion handler removes it.
            if (playingMessages.containsKey(itemId) && playingMessages[itemId]!!.playbackJob.isActive) {
                playingMessages.compute(itemId) { _, existing ->
                    requireNotNull(existing).copy(
                        added = true
                    ).takeIf { it.readSamples != it.playedSamples }
                }
            }
        }

        is ResponseAudioDelta -> {
            val itemId = event.itemId
            if(!playingMessages.containsKey(itemId))
                if (logger.isErrorEnabled)
                    logger.error("Adding content to non-existent message. " +
                            "event=$event")
            val data = event.delta.decodeBase64Bytes()
            // Bytes divided by bytes per sample: a 9600-byte delta gives 4800 samples, which is
            // 0.2 s at 24 kHz.
            val readSamples = data.size / (audioFormat.sampleSizeInBits / Byte.SIZE_BITS)
            // Captured at enqueue time, so a finished chunk records as played the transcript
            // length known when the chunk arrived.
            val readChars = playingMessages[itemId]!!.readChars
            val messageJob = playingMessages[itemId]!!.playbackJob
            // readSamples grows when audio arrives; playedSamples catches up only as chunks
            // complete.
            playingMessages.compute(itemId) { _, existing ->
                requireNotNull(existing).copy(
                    readSamples = existing.readSamples + readSamples
                )
            }
            // If a message has all audio which finished playing, we're done with it
            val playbackJob = Job(messageJob).also { job ->
                job.invokeOnCompletion {
                    if (messageJob.isActive)
                        playingMessages.compute(itemId) { _, existing ->
                            requireNotNull(existing).copy(
                                playedChars = readChars,
                                playedSamples = existing.playedSamples + readSamples,
                            ).takeIf { !(it.added && it.readSamples == it.playedSamples) }
                        }
                }
            }
            // Pairs the bytes with their job so the player can skip inactive chunks and completing
            // the job can update the counters.
            audioPlaybackChannel.send(data to playbackJob)
        }

        is ResponseOutputItemDone -> {
            when (val item = event.item) {
                is FunctionCallItem -> {
                    // Runs off the event path so later events keep being handled while the tool
                    // works.
                    coroutineScope.launch {
                        // A failed call answers with its error, so the session goes on and the
                        // model still gets an output.
                        val result = catching { processToolCall(tools, item) }
                            .getOrElse { FunctionCallOutputItem(callId = item.callId, output = "Error: ${it.message}") }
                            ?: return@launch
                        // The output item is sent before the response request so the next response
                        // is created after the result is in the conversation.
                        ws.send(
                            ItemCreate(
                                item = result
                            ).toFrame()
                        )
                        ws.send(
                            ResponseCreate().toFrame()
                        )
                    }
                }
                is MessageItem -> {}
            }
        }

        is ResponseDone -> {}

        is SessionUpdated -> {}

        is SessionCreated -> {
            logger.info("=========== Session started. session=${event.session}")

            // The reply reuses the server's own session values, with nulls written explicitly.
            val configuration = getSessionConfiguration(event.session, tools)
            logger.info("            Updating config:\n${configuration}")

            ws.send(
                configuration.toFrame(withNulls = true)
            )
        }

        else -> {}
    }
}

/**
 * Keeps model, modalities, audio formats, transcription, tool choice, temperature and token limit
 * from the server session. It replaces the instructions and voice, and sends the given tools
 * converted to the protocol's tool form.
 */
private fun getSessionConfiguration(
    session: Session,
    tools: List<AiFunctionTool<*>>
): SessionUpdate = SessionUpdate(
    session = SessionUpdateParams(
        model = session.model,
        modalities = session.modalities,
        instructions = "You are a helpful assistant. You are a part of Fleet Code Editor, and are able to help with various functionality inside the program. Be useful, concrete, and concise, but also cheerful." +
                "Answer in the language of the user where it makes sense.",
        voice = Voices.Alloy,
        null,
        inputAudioFormat = session.inputAudioFormat,
        outputAudioFormat = session.outputAudioFormat,
        inputAudioTranscription = session.inputAudioTranscription,
        tools = tools.map { it.toLlmFunction().toTool() },
        toolChoice = session.toolChoice,
        temperature = session.temperature,
        maxResponseOutputTokens = session.maxResponseOutputTokens,
    )
)

/**
 * Runs block with a channel of audio chunks while a child coroutine plays them on the output line
 * in arrival order. Every received chunk's job is completed, whether it was played or skipped, and
 * that completion drives the played counters kept by processEvent.
 */
internal suspend fun withAudioPlayer(block: suspend (SendChannel<Pair<ByteArray, CompletableJob>>) -> Unit) {
    coroutineScope {
        val (audioPlaybackChannel, receiveChannel) = channels<Pair<ByteArray, CompletableJob>>(64 * 1000)
        val playerJob = launch {
            // The line is opened in audioFormat, the same format used to count samples in audio
            // deltas.
            getOutputDataLine().use { line: SourceDataLine ->
                line.open(audioFormat)
                line.start()
                try {
                    // receiveCatching fails once the channel closes, and that failure is turned
                    // into a CancellationException so the drain path below runs. Each write hands
                    // the chunk's bytes to the line before its job is completed.
                    while (true) {
                        receiveChannel.receiveCatching()
                            .takeIf { it.isSuccess }?.getOrThrow()
                            ?.let { (data, job) ->
                                // A chunk whose message was interrupted is skipped.
                                if (job.isActive) line.write(data, 0, data.size)
                                job.complete()
                            } ?: throw CancellationException()
                    }
                } catch (cancel: CancellationException) {
                    // Allow playing remaining messages before we turn off
                    while (true) {
                        // tryReceive does not suspend, so draining stops at the first empty poll
                        // instead of waiting for more chunks.
                        val (data, job) = receiveChannel.tryReceive().getOrNull() ?: break
                        if (job.isActive) line.write(data, 0, data.size)
                        job.complete()
                    }

                    // Cancelling after the drain makes any later send into the channel fail.
                    receiveChannel.cancel()
                }
            }
        }
        playerJob.use { block(audioPlaybackChannel) }
    }
}
