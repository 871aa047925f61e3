/*
 * Holds fixed Spanish labels for appointment actions as top-level composable lambdas, each stored
 * once in a val so every caller reuses one instance.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons; the lambda itself ignores
 * it.
 */
internal val updateAppointmentsLabel: @Composable RowScope.() -> Unit = {
    Text("Actualizar citas y avisos")
}

internal val historyLabel: @Composable RowScope.() -> Unit = {
    Text("Historial")
}

internal val cancelAppointmentLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar cita")
}

internal val acceptChangeLabel: @Composable RowScope.() -> Unit = {
    Text("Aceptar cambio")
}

internal val rejectChangeLabel: @Composable RowScope.() -> Unit = {
    Text("Rechazar cambio")
}
