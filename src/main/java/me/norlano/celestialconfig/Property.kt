/*
 * A config hands each variable its JSON element through load and writes back whatever save
 * returns.
 */
package me.norlano.celestialconfig

import com.google.gson.JsonElement

/** One variable of a config, stored in its file under [key]. */
public interface Property<T> {
    public val key: String

    public fun load(element: JsonElement)

    /** Returns the variable as JSON, or null to leave it out of the file. */
    public fun save(): JsonElement?
}
