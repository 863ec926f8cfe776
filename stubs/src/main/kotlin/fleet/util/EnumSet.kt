// Stand-in for the host editor's multiplatform EnumSet.
package fleet.util

object EnumSet {
    fun <E : Enum<E>> of(vararg elements: E): Set<E> = elements.toSet()
}
