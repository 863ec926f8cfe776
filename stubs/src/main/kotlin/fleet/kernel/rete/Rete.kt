// Stand-in for the host editor's kernel queries: the entities of a type, present and added later.
package fleet.kernel.rete

import fleet.kernel.Attribute
import fleet.kernel.ChangeScope
import fleet.kernel.Entity
import fleet.kernel.EntityType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map

class Query<T>(internal val values: Flow<T>)

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query(callbackFlow {
    synchronized(ChangeScope) {
        type.all().forEach { trySend(it) }
        type.observers += channel
    }
    awaitClose { synchronized(ChangeScope) { type.observers -= channel } }
}.buffer(Channel.UNLIMITED))

fun <E : Entity, T> Query<E>.get(attribute: Attribute<T>): Query<T> = Query(values.map { it[attribute] })

fun <T> Query<T>.asValuesFlow(): Flow<T> = values
