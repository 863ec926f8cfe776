// Stand-in for the host editor's frontend: the plug-in's scope, provided to its composables.
package fleet.frontend

import androidx.compose.runtime.staticCompositionLocalOf
import fleet.kernel.plugins.PluginScope

val localPluginScope = staticCompositionLocalOf<PluginScope> { error("No plug-in scope provided") }
