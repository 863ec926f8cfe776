// Stand-ins for the host editor's AI tools that the voice plug-in offers to the model. Each answers
// from its arguments; the host's editor and actions are not here.
package fleet.ai.frontend.functions

import fleet.ai.cloud.common.llm.AiFunctionTool
import java.io.File

object VoicePrintContextTool : AiFunctionTool<String>(
    "print_context", "Prints the given context to the editor's log", listOf("context"),
    { "Printed context: ${it.getValue("context")}".also(::println) },
)

object VoiceInvokeActionTool : AiFunctionTool<String>(
    "invoke_action", "Invokes the editor action with the given id", listOf("action"),
    { "Invoked action '${it.getValue("action")}'" },
)

object VoiceGetCurrentCodeTool : AiFunctionTool<String>(
    "get_current_code", "Returns the code of the given file", listOf("path"),
    { File(it.getValue("path")).takeIf(File::isFile)?.readText() ?: "No file ${it.getValue("path")}" },
)

object ChatContextRetrievalTool : AiFunctionTool<String>(
    "retrieve_context", "Finds chat context matching the query", listOf("query"),
    { "No chat context matches '${it.getValue("query")}'" },
)
