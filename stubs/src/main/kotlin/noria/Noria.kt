// Stand-in for the host editor's UI layer, as a thin layer over Compose.
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.key

object NoriaContext

@Composable
fun <T> remember(calculation: @DisallowComposableCalls () -> T): T = androidx.compose.runtime.remember(calculation)

@Composable
fun scope(key: Any?, content: @Composable () -> Unit) = key(key) { content() }
