/*
 * Two Compose screens let a user mark painful areas and rate each one from 0 to 10. The marks are
 * kept as a list of maps, each with a zone key and an integer intensity. The body screen loads
 * shape outlines from a bundled JSON asset once, draws them on a front canvas and a mirrored back
 * canvas, and turns taps into zone entries through a region hit test. The foot screen uses a fixed
 * grid of buttons instead. Both edit a local copy of the list, show a slider and a remove button
 * for each entry, and pass the current list to the save callback only when the save action is
 * pressed.
 */
package com.velvavio.iclinicsalud

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Region
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Zone keys take the form side:id, where side is front or back and id is the first field of a
 * region entry, so one region can be marked on each view separately.
 */
@Composable
fun PainMap(initial: List<Map<String, Any?>>, save: (List<Map<String, Any?>>) -> Unit) {
    val context = LocalContext.current
    // The asset is read and parsed only on first composition; later recompositions reuse the same
    // root object for both the regions and the backNames lookups.
    val root = remember { JSONObject(context.assets.open("body-regions.json").bufferedReader().use { it.readText() }) }
    val regions = remember {
        val source = root.getJSONArray("regions")
        (0 until source.length()).map { index ->
            val item = source.getJSONArray(index)
            val data = item.getString(3)
            val path = if (item.getString(2) == "path") {
                // Only the text between the first d=" and the last quote is parsed as path data.
                PathParser.createPathFromPathData(data.substringAfter("d=\"").substringBeforeLast('"'))
            } else {
                // Any other shape is treated as an ellipse built from the first four digit runs as
                // centre x, centre y, x radius and y radius; for "cx=50 cy=30 rx=10 ry=5" the oval
                // spans 40,25 to 60,35.
                val numbers = Regex("[0-9]+").findAll(data).map { it.value.toFloat() }.toList()
                Path().apply { addOval(numbers[0] - numbers[2], numbers[1] - numbers[3], numbers[0] + numbers[2], numbers[1] + numbers[3], Path.Direction.CW) }
            }
            Triple(item.getString(0), item.getString(1), path)
        }
    }
    // The state is keyed on initial, so a new list from the caller discards unsaved local edits.
    var points by remember(initial) { mutableStateOf(initial) }
    var selected by remember { mutableStateOf("") }
    Panel("Mapa del dolor") {
        Text("Pulsa una zona y ajusta su intensidad. Los lados corresponden al paciente.")
        Row(verticalAlignment = Alignment.Top) {
            listOf("front", "back").forEach { side ->
                Column(Modifier.weight(1f)) {
                    Text(if (side == "front") "Anterior" else "Posterior")
                    Canvas(
                        Modifier.fillMaxWidth().aspectRatio(200f / 420f)
                            .pointerInput(points) {
                                detectTapGestures { tap ->
                                    // Map the tap into the 200x420 region space; the back view is mirrored.
                                    val x = tap.x * 200f / size.width
                                    val y = tap.y * 420f / size.height
                                    val sourceX = if (side == "back") 200f - x else x
                                    // Each shape is clipped to the 200x420 bounds and tested as a
                                    // region; where shapes overlap, the earliest in the list wins,
                                    // and a tap outside every shape does nothing.
                                    regions.firstOrNull { region -> Region().also { it.setPath(region.third, Region(0, 0, 200, 420)) }.contains(sourceX.toInt(), y.toInt()) }?.let { region ->
                                        selected = "$side:${region.first}"
                                        // Tapping an already marked zone again keeps its existing
                                        // intensity; a new zone starts at 0.
                                        if (points.none { it.text("zone") == selected }) points = points + mapOf("zone" to selected, "intensity" to 0)
                                    }
                                }
                            }
                    ) {
                        withTransform({ scale(size.width / 200f, size.height / 420f, Offset.Zero) }) {
                            // Each shape is copied before mirroring so the shared path in regions
                            // is never transformed; the matrix maps x to 200 - x.
                            regions.forEach { (id, _, source) ->
                                val path = Path(source)
                                // Mirror horizontally for the back view.
                                if (side == "back") Matrix().apply { setValues(floatArrayOf(-1f, 0f, 200f, 0f, 1f, 0f, 0f, 0f, 1f)) }.also { path.transform(it) }
                                // A zone is drawn in the highlight colour when any entry carries
                                // its side-qualified key.
                                val active = points.any { it.text("zone") == "$side:$id" }
                                drawPath(path.asComposePath(), if (active) Color(0xFFE05A62) else Color(0xFFBDDBD3))
                            }
                        }
                    }
                }
            }
        }
        points.forEach { point ->
            val zone = point.text("zone")
            val id = zone.substringAfter(':')
            val region = regions.firstOrNull { it.first == id }
            // Back zones take their label from backNames first, then the region name, then the raw
            // id; front zones skip backNames.
            val label = if (zone.startsWith("back:")) root.getJSONObject("backNames").optString(id, region?.second ?: id) else region?.second ?: id
            Text("$label · ${if (zone.startsWith("back:")) "posterior" else "anterior"}: ${point.number("intensity")}/10")
            val current = point.number("intensity")
            // With steps = 9 the range 0..10 has eleven stops, and roundToInt stores the value as
            // an integer while the entry's other keys stay untouched.
            Slider(current.toFloat(), { value -> points = points.map { if (it.text("zone") == zone) it + ("intensity" to value.roundToInt()) else it } }, valueRange = 0f..10f, steps = 9)
            // This removes every entry that has this zone key.
            TextButton({ points = points.filterNot { it.text("zone") == zone } }) { Text("Quitar") }
        }
        // The callback receives the list as edited on this screen, including zones still at 0.
        Action("Guardar mapa en historial") { save(points) }
    }
}

/**
 * Keys here are side:zone strings such as Derecho:Talón, built from two sides and four zones, and
 * they are shown as they are in the list below.
 */
@Composable
fun FootPainMap(initial: List<Map<String, Any?>>, save: (List<Map<String, Any?>>) -> Unit) {
    var points by remember(initial) { mutableStateOf(initial) }
    Panel("Mapa del pie") {
        Text("Selecciona la zona del pie y registra la intensidad referida (0 a 10).")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            listOf("Derecho", "Izquierdo").forEach { side ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(side)
                    listOf("Dedos", "Antepié", "Arco", "Talón").forEach { zone ->
                        val key = "$side:$zone"
                        val active = points.any { it.text("zone") == key }
                        // Pressing an already marked zone does nothing; entries are cleared only
                        // with the remove button below.
                        Button({ if (!active) points = points + mapOf("zone" to key, "intensity" to 0) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(if (active) Color(0xFFE05A62) else teal)) {
                            Text(zone)
                        }
                    }
                }
            }
        }
        points.forEach { point ->
            val zone = point.text("zone")
            Text("$zone: ${point.number("intensity")}/10")
            val current = point.number("intensity")
            // The slider uses the same integer rounding and eleven-stop range as the body map.
            Slider(current.toFloat(), { value -> points = points.map { if (it.text("zone") == zone) it + ("intensity" to value.roundToInt()) else it } }, valueRange = 0f..10f, steps = 9)
            TextButton({ points = points.filterNot { it.text("zone") == zone } }) { Text("Quitar $zone") }
        }
        Action("Guardar mapa en historial") { save(points) }
    }
}
