/*
 * Maps a nested section to and from one JSON object by passing each entry to the section's own
 * variable with the same key.
 */
package me.norlano.celestialconfig.properties

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.norlano.celestialconfig.Property
import me.norlano.celestialconfig.VariableLookup

/** A section of the file: a public nested object whose own variables are saved as one JSON object. */
public abstract class ObjectProperty<T>(override val key: String) : VariableLookup(), Property<T> {
    override fun load(element: JsonElement) {
        // Keys that have no variable are skipped.
        for((k, v) in element.asJsonObject.entrySet()) {
            variables[k]?.load(v)
        }
    }

    override fun save(): JsonElement {
        val obj = JsonObject()
        for((name, variable) in variables) {
            // A variable whose save returns null is left out of the section's object.
            variable.save()?.let { obj.add(name, it) }
        }
        return obj
    }
}
