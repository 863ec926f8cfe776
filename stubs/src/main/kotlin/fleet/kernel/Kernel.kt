// Stand-in for the host editor's kernel: entities held in memory. Changes run one at a time in a
// Compose snapshot applied to the global one, so composables that read entities recompose when they change.
package fleet.kernel

import androidx.compose.runtime.mutableStateOf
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

/** Every entity, as snapshot state; created when the host starts the kernel, before any composition reads it. */
private val entities = mutableStateOf(listOf<Entity>())

/** Loads the kernel, which creates its state. */
fun startKernel() = Unit

abstract class EntityType<E : Entity>(internal val create: () -> E) {
    internal val observers = mutableListOf<SendChannel<E>>()

    @Suppress("UNCHECKED_CAST")
    fun all(): List<E> = entities.value.filter { it.type === this } as List<E>
    fun singleOrNull(): E? = all().singleOrNull()
    fun <T> attribute(): Attribute<T> = Attribute()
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
        entities.value += entity
        type.observers.forEach { it.trySend(entity) }
        return entity
    }

    fun delete(entity: Entity) {
        entities.value -= entity
        entity.deleted.complete()
    }

    @JvmName("deleteReceiver")
    fun Entity.delete() = delete(this)
}

fun <T> change(block: ChangeScope.() -> T): T = synchronized(ChangeScope) {
    Snapshot.global { Snapshot.withMutableSnapshot { ChangeScope.block() } }
}

/** Runs [body] until it ends, cancelling it once any of [entities] is deleted. */
suspend fun withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit) {
    coroutineScope {
        val job = launch(block = body)
        entities.forEach { it.deleted.invokeOnCompletion { job.cancel() } }
    }
}
