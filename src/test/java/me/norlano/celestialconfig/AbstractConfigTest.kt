/*
 * Tests how AbstractConfig saves and loads its file and how it finds its variables, using small
 * nested config classes as fixtures. Config mixes a plain field, a private field, a delegated var,
 * a variable whose save returns null and a nested ObjectProperty section. The tests save it, load
 * it from hand-written JSON and check whether a missing file is created. Other fixtures declare
 * clashing keys or forbidden fields and check which variable wins or which exception is thrown.
 */
package me.norlano.celestialconfig

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import me.norlano.celestialconfig.properties.ObjectProperty
import me.norlano.celestialconfig.properties.ValueProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AbstractConfigTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Its save returns null, so the save test expects no "skipped" key in the written file.
     */
    class Skipped : Property<Unit> {
        override val key = "skipped"
        override fun load(element: JsonElement) {}
        override fun save(): JsonElement? = null
    }

    class Config(path: Path, createIfMissing: Boolean = true) : AbstractConfig(path, createIfMissing) {
        val name = ValueProperty("name", "default")
        val skipped = Skipped()
        private val id = ValueProperty("id", 1)
        var port by ValueProperty("port", 8080)

        /**
         * Being a Kotlin object, Server and its ports value are shared by every Config instance
         * and every test in this class.
         */
        object Server : ObjectProperty<Server>("server") {
            val ports = ValueProperty("ports", listOf(1))
        }

        init {
            // The expected text in the save test depends on this two-space indent.
            indent = "  "
        }
    }

    @Test
    fun saveWritesEveryKindWithIndentAndCreatesFolders() {
        val path = dir.resolve("a/b/config.json")
        val config = Config(path)
        config.name.value = "n"
        config.port = 9
        Config.Server.ports.value = listOf(2)
        config.save()
        // The expected keys run id, name, port, server, which is not the order the fields are
        // declared in, and "skipped" is absent.
        assertEquals("{\n  \"id\": 1,\n  \"name\": \"n\",\n  \"port\": 9,\n  \"server\": {\n    \"ports\": [\n      2\n    ]\n  }\n}", Files.readString(path))
    }

    @Test
    fun loadGivesFileValuesAndKeepsUnknownKeys() {
        val path = dir.resolve("config.json")
        Files.writeString(path, """{"name":"n","port":9,"server":{"ports":[3,4],"other":0},"extra":[true]}""")
        val config = Config(path)
        config.load()
        assertEquals("n", config.name.value)
        assertEquals(9, config.port)
        assertEquals(listOf(3, 4), Config.Server.ports.value)
        config.save()
        // After save, the unknown top-level "extra" key from the loaded file is still present with
        // its array.
        assertEquals(JsonParser.parseString("[true]"), JsonParser.parseString(Files.readString(path)).asJsonObject["extra"])
    }

    @Test
    fun loadOfMissingFileWritesDefaultsOnlyWhenAsked() {
        // With the default createIfMissing of true, loading a missing file writes it; with false,
        // nothing is written.
        Config(dir.resolve("created.json")).load()
        Config(dir.resolve("absent.json"), false).load()
        assertTrue(Files.exists(dir.resolve("created.json")))
        assertFalse(Files.exists(dir.resolve("absent.json")))
    }

    /**
     * The path is never read or written, since these fixtures only look at variables.
     */
    class Precedence : AbstractConfig(Path.of("unused.json")) {
        val field = ValueProperty("k", 1)
        val other = ValueProperty("d", 1)
        var delegate by ValueProperty("k", 2)
        var otherDelegate by ValueProperty("d", 2)

        object Section : ObjectProperty<Section>("k")
    }

    @Test
    fun variablesPreferObjectThenDelegateThenField() {
        // Key "k" is used by a field, a delegate and an object, and "d" by a field and a delegate.
        // The object wins for "k", and for "d" the delegate's value 2 wins over the field's 1.
        val variables = Precedence().variables
        assertSame(Precedence.Section, variables["k"])
        assertEquals(2, (variables["d"] as ValueProperty<*>).value)
    }

    class Getter : AbstractConfig(Path.of("unused.json")) {
        val getter get() = ValueProperty("g", 1)
    }

    class NotFinal : AbstractConfig(Path.of("unused.json")) {
        var notFinal = ValueProperty("f", 1)
    }

    class EmptyKey : AbstractConfig(Path.of("unused.json")) {
        val empty = ValueProperty("", 1)
    }

    class EmptyObjectKey : AbstractConfig(Path.of("unused.json")) {
        object Section : ObjectProperty<Section>("")
    }

    @Test
    fun variablesRejectBadDeclarations() {
        assertEquals("Property fields cannot make use of get() syntax", assertThrows(IllegalStateException::class.java) { Getter().variables }.message)
        assertEquals("Property field must be final", assertThrows(IllegalStateException::class.java) { NotFinal().variables }.message)
        assertEquals("Property key cannot be an empty string", assertThrows(IllegalArgumentException::class.java) { EmptyKey().variables }.message)
        assertEquals("Object key cannot be an empty string", assertThrows(IllegalArgumentException::class.java) { EmptyObjectKey().variables }.message)
    }
}
