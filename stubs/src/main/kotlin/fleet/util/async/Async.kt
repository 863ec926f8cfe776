// Stand-in for the host editor's coroutine helpers.
package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

/** Like runCatching, but cancellation is rethrown rather than caught. */
inline fun <T> catching(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

/** Runs [block] and cancels this job when it ends. */
inline fun <T> Job.use(block: (Job) -> T): T =
    try {
        block(this)
    } finally {
        cancel()
    }
