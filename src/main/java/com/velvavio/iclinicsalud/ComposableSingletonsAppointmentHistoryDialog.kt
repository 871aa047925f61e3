/*
 * Supplies a close-button label and a dialog title as reusable top-level composables.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}

/**
 * Has no RowScope receiver, unlike the button labels, so it suits plain composable title slots.
 */
internal val historyDialogTitle: @Composable () -> Unit = {
    Text("Historial de la cita")
}
