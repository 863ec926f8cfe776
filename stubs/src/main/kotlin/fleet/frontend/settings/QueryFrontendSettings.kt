// Stand-in for the host editor's settings: a value comes from the Java system property named by
// its key, else its default.
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

fun <T> queryFrontendSettings(key: SettingsKey<T>): T =
    System.getProperty(key.key)?.let { Json.decodeFromJsonElement(key.serializer, JsonPrimitive(it)) } ?: key.defaultValue
