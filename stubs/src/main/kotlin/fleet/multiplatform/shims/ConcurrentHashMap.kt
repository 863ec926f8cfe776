// Stand-in for the host editor's multiplatform ConcurrentHashMap.
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
