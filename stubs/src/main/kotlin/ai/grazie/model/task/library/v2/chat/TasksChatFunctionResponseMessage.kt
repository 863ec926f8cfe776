// Stand-in for the host editor's AI chat message type: the answer of a function tool.
package ai.grazie.model.task.library.v2.chat

data class TasksChatFunctionResponseMessage(val result: String)
