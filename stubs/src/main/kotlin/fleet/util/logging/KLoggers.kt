// Stand-in for the host editor's logging, handing on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
    val isTraceEnabled get() = logger.isLoggable(Level.FINEST)
    val isDebugEnabled get() = logger.isLoggable(Level.FINE)
    val isWarnEnabled get() = logger.isLoggable(Level.WARNING)
    val isErrorEnabled get() = logger.isLoggable(Level.SEVERE)

    fun trace(message: String) = logger.finest(message)
    fun debug(message: String) = logger.fine(message)
    fun debug(error: Throwable) = logger.log(Level.FINE, error.message, error)
    fun info(message: String) = logger.info(message)
    fun warn(message: String) = logger.warning(message)
    fun error(message: String) = logger.severe(message)
    fun error(error: Throwable, message: String? = error.message) = logger.log(Level.SEVERE, message, error)
}

object KLoggers {
    fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.qualifiedName))
}
