// Stand-in for the host editor's kernel: entities held in memory. Changes run one at a time in a
// Compose snapshot, so composables that read entities recompose when they change.
package fleet.kernel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Attribute<T>

open class Entity {
    internal val values = HashMap<Attribute<*>, Any?>()
    internal val deleted = Job()
    internal var type: EntityType<*>? = null

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(attribute: Attribute<T>): T = values[attribute] as T
}

abstract class EntityType<E : Entity>(internal val create: () -> E) {
    internal val entities = mutableStateListOf<E>()
    internal val observers = mutableListOf<SendChannel<E>>()

    fun all(): List<E> = entities.toList()
    fun singleOrNull(): E? = entities.singleOrNull()
    fun <T> attribute(): Attribute<T> = Attribute()

    internal fun remove(entity: Entity) = entities.removeAll { it === entity }
}

class EntityBuilder internal constructor(private val entity: Entity) {
    operator fun <T> set(attribute: Attribute<T>, value: T) {
        entity.values[attribute] = value
    }
}

object ChangeScope {
    fun <E : Entity> new(type: EntityType<E>, build: (EntityBuilder) -> Unit): E {
        val entity = type.create()
        build(EntityBuilder(entity))
        entity.type = type
        type.entities += entity
        type.observers.forEach { it.trySend(entity) }
        return entity
    }

    fun delete(entity: Entity) {
        entity.type?.remove(entity)
        entity.deleted.complete()
    }

    @JvmName("deleteReceiver")
    fun Entity.delete() = delete(this)
}

fun <T> change(block: ChangeScope.() -> T): T = synchronized(ChangeScope) {
    Snapshot.withMutableSnapshot { ChangeScope.block() }
}

/** Runs [body] until it ends, cancelling it once any of [entities] is deleted. */
suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) {
    coroutineScope {
        val job = launch(block = body)
        entities.forEach { it.deleted.invokeOnCompletion { job.cancel() } }
    }
}
