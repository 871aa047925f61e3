/*
 * Holds fixed Spanish labels as composable lambdas that can be passed directly as content for
 * day-navigation buttons, an empty-state panel and appointment action buttons.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CalendarScreenTexts {
    /**
     * The RowScope receiver matches row-based content slots such as the content of a Material3
     * Button.
     */
    val previousDayButtonText: @Composable RowScope.() -> Unit = { Text("‹ Día anterior") }
    val todayButtonText: @Composable RowScope.() -> Unit = { Text("Hoy") }
    val nextDayButtonText: @Composable RowScope.() -> Unit = { Text("Día siguiente ›") }
    /**
     * The ColumnScope receiver fits column-based content slots instead of button rows.
     */
    val emptyPanelText: @Composable ColumnScope.() -> Unit = {
        Text("No hay citas en esta fecha para el profesional seleccionado.")
    }
    val withdrawButtonText: @Composable RowScope.() -> Unit = { Text("Retirar propuesta") }
    val historyButtonText: @Composable RowScope.() -> Unit = { Text("Historial de la cita") }
}
