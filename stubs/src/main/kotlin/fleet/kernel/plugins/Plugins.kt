// Stand-in for the host editor's plug-in API: plug-ins found through java.util.ServiceLoader
// register workers, which the host runs in the plug-in's scope.
package fleet.kernel.plugins

import fleet.kernel.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

interface Plugin {
    fun load(scope: ContributionScope)
}

class ContributionScope {
    val workers = mutableListOf<suspend CoroutineScope.() -> Unit>()
}

fun ContributionScope.worker(body: suspend CoroutineScope.() -> Unit) {
    workers += body
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope {
    fun changeAsync(block: ChangeScope.() -> Unit): Job = launch { change(block) }
}
