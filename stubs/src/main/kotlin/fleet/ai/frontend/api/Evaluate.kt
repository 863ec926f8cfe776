// Stand-in for the host editor's tool evaluation: checks the arguments against the tool's
// parameters and runs the tool.
package fleet.ai.frontend.api

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import fleet.ai.cloud.common.llm.AiFunctionTool
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

suspend fun AiFunctionTool<*>.evaluate(arguments: JsonObject, context: Any?): Result<Any> = runCatching {
    val values = parameterNames.associateWith { name ->
        requireNotNull(arguments[name]) { "Missing argument $name of ${this.name}" }.jsonPrimitive.content
    }
    TasksChatFunctionResponseMessage(body(values).toString())
}
