// Stand-in for the host editor's AI function tools: a name, a description, a JSON schema of string
// parameters, and a body computing the answer from the arguments.
package fleet.ai.cloud.common.llm

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

open class AiFunctionTool<T>(
    val name: String,
    val description: String,
    val parameterNames: List<String>,
    val body: (Map<String, String>) -> T,
)

data class LlmFunction(val name: String, val description: String, val parameters: JsonObject)

fun AiFunctionTool<*>.toLlmFunction(): LlmFunction = LlmFunction(
    name = name,
    description = description,
    parameters = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            parameterNames.forEach { putJsonObject(it) { put("type", "string") } }
        }
        putJsonArray("required") { parameterNames.forEach { add(it) } }
    },
)
