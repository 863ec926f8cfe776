// Stand-in for the host editor's AI chat tab; the host marks it while a response is awaited.
package fleet.ai.frontend.api.internal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AiChatTab {
    var waitingForResponse by mutableStateOf(false)
}

val AiChatTab.isWaitingForResponse: Boolean get() = waitingForResponse
