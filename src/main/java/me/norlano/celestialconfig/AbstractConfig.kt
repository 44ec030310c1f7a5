/*
 * Stores the named variables from VariableLookup as one JSON object in the file at path. load
 * gives each key's value to the variable of that name and keeps unknown keys in unacceptedKeys.
 * save writes each variable's value plus those kept keys. If the file is missing, load saves
 * defaults when createIfMissing is set and otherwise returns.
 */
package me.norlano.celestialconfig

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonWriter
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Path
import kotlin.io.path.createParentDirectories

public abstract class AbstractConfig @JvmOverloads protected constructor(protected val path: Path, protected val createIfMissing: Boolean = true) : VariableLookup() {
    protected var indent: String = "\t"

    // keys read from the file that have no matching variable; written back unchanged on save
    protected val unacceptedKeys: MutableMap<String, JsonElement> =  mutableMapOf()

    public fun load() {
        val configFile = path.toFile()
        if(!configFile.exists()) {
            if(createIfMissing) save()
            return
        }
        // Cleared only after the file is found, so a missing file keeps keys from an earlier load.
        unacceptedKeys.clear()
        FileReader(configFile).use { reader ->
            val data: JsonObject = ADAPTER.fromJson(reader)
            for((k, v) in data.entrySet()) {
                val property = variables[k]
                if(property == null) {
                    unacceptedKeys[k] = v
                    continue
                }
                property.load(v)
            }
        }
    }

    public fun save() {
        val configFile = path.toFile()

        // Creates missing parent directories so the FileWriter below can open a new path.
        path.toAbsolutePath().createParentDirectories()

        FileWriter(configFile).use { writer ->
            JsonWriter(writer).use { json ->
                json.setIndent(indent)
                val obj = JsonObject()
                for((name, variable) in variables) {
                    val element = variable.save()
                    // A variable that returns null is left out of the file.
                    if(element != null) {
                        obj.add(name, element)
                    }
                }
                // On a name clash the variable's value wins and the kept key is dropped.
                unacceptedKeys.asSequence().filter { (name) -> !obj.has(name) }.forEach { (k, v) -> obj.add(k, v) }
                ADAPTER.write(json, obj)
            }
        }
    }

    private companion object {
        private val ADAPTER: TypeAdapter<JsonObject> = Gson().getAdapter(JsonObject::class.java)
    }

}
