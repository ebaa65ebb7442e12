/*
 * Reads the settings from a properties file once at construction and exposes each setting as a
 * MutableState. Writing a setting stores it in the properties and rewrites the file. A missing or
 * unparsable value falls back to its default.
 */
package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.SensorType
import java.io.File
import java.util.Properties

/**
 * What copying a composition includes besides its ships.
 */
data class CompositionExportOptionSettings(
    val includeFits: Boolean = false,
    val includeNote: Boolean = false,
    val includeInactiveShips: Boolean = true,
)

/**
 * The user's settings, written to [file] (a properties file) on each change.
 */
class Settings internal constructor(private val file: File) {
    private val props = Properties().apply {
        // A missing file leaves the properties empty, so every setting starts at its default.
        if (file.exists()) file.reader().use { load(it) }
    }

    private fun save() {
        file.parentFile?.mkdirs()
        file.writer().use { props.store(it, null) }
    }

    private fun <T> saved(key: String, default: T, parse: (String) -> T?, format: (T) -> String = { it.toString() }): MutableState<T> {
        // For example, "maybe" parsed with toBooleanStrictOrNull gives null, so the default is
        // used.
        val state = mutableStateOf(props.getProperty(key)?.let(parse) ?: default)
        return object : MutableState<T> by state {
            override var value: T
                get() = state.value
                set(v) {
                    state.value = v
                    props.setProperty(key, format(v))
                    save()
                }

            // Overridden because the delegated component2 would set the plain state and skip the
            // save.
            override fun component2(): (T) -> Unit = { value = it }
        }
    }

    private val exportOptions = saved(
        "compositionExportOptions",
        CompositionExportOptionSettings(),
        parse = { text ->
            text.split(',').map { it.toBoolean() }.takeIf { it.size == 3 }?.let { (fits, note, inactive) ->
                CompositionExportOptionSettings(fits, note, inactive)
            }
        },
        format = { "${it.includeFits},${it.includeNote},${it.includeInactiveShips}" }
    )

    var compositionExportOptions: CompositionExportOptionSettings
        get() = exportOptions.value
        set(value) {
            exportOptions.value = value
        }

    val graphs = Graphs()

    inner class Graphs {
        val ecm = Ecm()

        inner class Ecm {
            val showChanceToJam = saved("graphs.ecm.showChanceToJam", true, String::toBooleanStrictOrNull)
            val includeDrones = saved("graphs.ecm.includeDrones", true, String::toBooleanStrictOrNull)
            val virtualTargetSensorType = saved(
                "graphs.ecm.virtualTargetSensorType",
                SensorType.RADAR,
                parse = { text -> SensorType.entries.find { it.name == text } },
                format = { it.name }
            )
            // A non-numeric stored value gives 20.0.
            val virtualTargetSensorStrength = saved("graphs.ecm.virtualTargetSensorStrength", 20.0, String::toDoubleOrNull)
        }
    }
}
