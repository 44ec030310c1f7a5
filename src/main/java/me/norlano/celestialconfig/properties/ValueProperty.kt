/*
 * Holds one typed value and converts it with a single shared Gson using a stored reflection Type,
 * so generic values such as a List keep their element type. The getValue and setValue operators
 * let a var delegate to this property, so reads and writes reach the same value that load and save
 * use.
 */
package me.norlano.celestialconfig.properties

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.reflect.KProperty
import me.norlano.celestialconfig.Property

/** One value, converted by Gson as [type]; used as a final field or as a delegate. */
public class ValueProperty<T>(override val key: String, public var value: T, private val type: Type) : Property<T> {
    override fun load(element: JsonElement) {
        // Replaces the held value outright; nothing of the old value is merged in.
        value = GSON.fromJson(element, type)
    }

    override fun save(): JsonElement = GSON.toJsonTree(value, type)

    public operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    /**
     * A call with only a key and a value resolves to this invoke, since the constructor needs a
     * Type; for example ValueProperty("ports", listOf(1)) records a List of Integer rather than a
     * bare List.
     */
    public companion object {
        /**
         * One Gson instance is shared by every ValueProperty, for both reading and writing.
         */
        private val GSON = Gson()

        /** Takes the value's declared type, generics included, from the call. */
        public inline operator fun <reified T> invoke(key: String, value: T): ValueProperty<T> =
            ValueProperty(key, value, object : TypeToken<T>() {}.type)
    }
}
