/*
 * Declares the kernel entities behind voice input. A speech sink lives for one push-to-talk turn
 * and ends when its stopRequested deferred completes, and a voice button entity ties a button to
 * its chat tab.
 */
package fleet.plugins.voiceControl.frontend

import fleet.ai.frontend.api.internal.AiChatTab
import fleet.kernel.Entity
import fleet.kernel.EntityType
import kotlinx.coroutines.Deferred

/**
 * One push-to-talk turn: the microphone streams to the model until [stopRequested] completes.
 */
class SpeechSinkEntity : Entity() {
    val stopRequested: Deferred<Unit> get() = this[Companion.stopRequested]

    companion object : EntityType<SpeechSinkEntity>(::SpeechSinkEntity) {
        val stopRequested = attribute<Deferred<Unit>>()
    }
}

/**
 * The voice button of an AI chat tab.
 */
class VoiceAiChatButtonEntity : Entity() {
    val tool: AiChatTab get() = this[Companion.tool]

    companion object : EntityType<VoiceAiChatButtonEntity>(::VoiceAiChatButtonEntity) {
        val tool = attribute<AiChatTab>()
    }
}

/**
 * Suspends while the current speech sink listens; the worker does the streaming.
 */
suspend fun startSpeechSink() {
    // Returns at once when there is no sink or more than one. join also returns when the deferred
    // is cancelled, which is how the tests stop a turn.
    SpeechSinkEntity.singleOrNull()?.stopRequested?.join()
}
