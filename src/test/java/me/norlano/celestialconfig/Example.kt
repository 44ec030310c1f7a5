/*
 * Loads an ExampleConfig from the path given as the first argument, prints its three values, adds
 * one to the run counter and saves. Each launch therefore writes a runs value one higher than the
 * last.
 */
package me.norlano.celestialconfig

import java.nio.file.Path
import me.norlano.celestialconfig.properties.ObjectProperty
import me.norlano.celestialconfig.properties.ValueProperty

// The README's example of a caller's config; its argument is the JSON file's path.
class ExampleConfig(path: Path) : AbstractConfig(path) {
    val greeting = ValueProperty("greeting", "hello")
    var runs by ValueProperty("runs", 0)

    object Window : ObjectProperty<Window>("window") {
        var size by ValueProperty("size", listOf(800, 600))
    }
}

fun main(args: Array<String>) {
    val config = ExampleConfig(Path.of(args[0]))
    config.load()
    println("greeting = ${config.greeting.value}")
    println("runs = ${config.runs}")
    println("window.size = ${ExampleConfig.Window.size}")
    // The delegate updates the ValueProperty, so the save below writes the new count.
    config.runs += 1
    config.save()
}
