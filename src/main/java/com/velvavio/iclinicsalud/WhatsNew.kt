package com.velvavio.iclinicsalud

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Ventana de novedades por versión. Las notas se agrupan por versionCode.
 */
internal val WHATS_NEW: Map<Int, List<String>> = mapOf(
    56 to listOf(
        "Enlaces oficiales en iclinicsalud.es y descargas con respaldo durante la transición.",
        "Administración global: versiones fiscales, REMPe, conversión de citas y pruebas de IA desde la app.",
    ),
    55 to listOf(
        "Botón con forma de ojo para ver u ocultar la contraseña al entrar.",
    ),
    54 to listOf(
        "Más seguridad: cada profesional ve solo los pacientes que atiende (alta, cita o asignación).",
        "Delegación temporal y acceso de urgencia con motivo, siempre registrados.",
        "Comparte con otra especialidad solo lo que elijas.",
    ),
    53 to listOf(
        "Agenda más fiable: las citas se guardan en el servidor y un reintento ya no crea citas duplicadas.",
        "Aviso de hora repetida en el cambio de hora de otoño al crear citas.",
        "Historial de cambios de cada cita (quién la movió, canceló o confirmó).",
        "Dictado y consulta inteligente: apartados «Por revisar» y «Sin asignar» para que nada dudoso entre solo en la ficha, y «Origen» de cada texto.",
        "Perfil de voz opcional.",
        "Recetas REMPe (en pruebas): abrir la prescripción y recuperar los tratamientos en la ficha.",
        "Ventana de novedades como esta tras cada actualización.",
    ),
)

/**
 * Las versiones (ascendentes) a mostrar: las posteriores a la última vista y hasta la
 * instalada. Vacío cuando no hay nada que contar o es la misma versión.
 */
internal fun whatsNewToShow(
    lastSeen: Int,
    installed: Int,
    notes: Map<Int, List<String>> = WHATS_NEW,
): List<Pair<Int, List<String>>> {
    // A lastSeen of 0 means no mark was stored, so nothing is shown. For example, lastSeen 53 and
    // installed 56 yield 54, 55 and 56.
    if (lastSeen <= 0 || lastSeen >= installed) return emptyList()
    return notes
        .filterKeys { it in (lastSeen + 1)..installed }
        .toSortedMap()
        .toList()
        .filter { it.second.isNotEmpty() }
}

@Composable
fun WhatsNewDialog() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("app_updates", Context.MODE_PRIVATE) }
    var versions by remember { mutableStateOf<List<Pair<Int, List<String>>>>(emptyList()) }
    // This must match a key in WHATS_NEW, or no notes for this version are shown.
    val installed = BuildConfig.VERSION_CODE

    LaunchedEffect(Unit) {
        var lastSeen = prefs.getInt("whatsNewSeen", 0)
        // Primera vez con esta función activa en una instalación ya existente
        // (actualización sin marca de "última vista"): ver solo la versión actual, no toda
        // la historia. Instalación nueva (no actualización) no muestra nada.
        val isUpdate = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // On a fresh install both times are equal, so this is false.
            info.lastUpdateTime > info.firstInstallTime
        } catch (e: Throwable) {
            // Any failure is treated as a fresh install, so the dialog stays hidden.
            false
        }
        // Only an update with no stored mark shows the current version's notes. For example,
        // installed 56 gives lastSeen 55, so only the notes for 56 appear.
        if (lastSeen == 0 && isUpdate) lastSeen = installed - 1
        versions = whatsNewToShow(lastSeen, installed)
        // Marcar como vista cuando no hay nada que mostrar, para fijar la
        // referencia con la que se instaló.
        if (versions.isEmpty() && lastSeen != installed) {
            // Records the installed version so the next update shows notes only from here on.
            prefs.edit().putInt("whatsNewSeen", installed).apply()
        }
    }

    // The list is empty until the effect has run, so the first frame shows nothing.
    if (versions.isEmpty()) return

    fun dismiss() {
        // Writes the same value as installed, so the dialog stays away until a higher version has
        // notes.
        prefs.edit().putInt("whatsNewSeen", installed).apply()
        versions = emptyList()
    }

    AlertDialog(
        onDismissRequest = { dismiss() },
        confirmButton = { TextButton(onClick = { dismiss() }) { Text("Entendido") } },
        title = { Text("Novedades") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The list is ascending, so reversing it puts the newest notes first. Version
                // numbers are not printed.
                versions.reversed().forEach { (_, lines) ->
                    lines.forEach { line ->
                        Text(
                            "• $line",
                            Modifier.padding(bottom = 6.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
    )
}
