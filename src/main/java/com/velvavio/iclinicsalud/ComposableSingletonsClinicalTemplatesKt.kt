/*
 * Holds fixed Spanish texts for clinical template buttons and confirmation dialogs as composable
 * lambda values created once, so every caller reuses the same instance across recompositions.
 * Button labels take a RowScope receiver, while dialog titles and body text take none.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas for the clinical templates buttons and dialogs.
internal object ComposableSingletonsClinicalTemplates {
    /**
     * Each RowScope lambda emits just one Text; the receiver lets it fill a button's row content
     * slot.
     */
    internal val archiveLabel: @Composable RowScope.() -> Unit = { Text("Archivar") }
    internal val moveUpLabel: @Composable RowScope.() -> Unit = { Text("↑") }
    internal val moveDownLabel: @Composable RowScope.() -> Unit = { Text("↓") }
    internal val editLabel: @Composable RowScope.() -> Unit = { Text("Editar") }
    internal val duplicateLabel: @Composable RowScope.() -> Unit = { Text("Duplicar") }
    internal val removeLabel: @Composable RowScope.() -> Unit = { Text("Quitar") }
    /**
     * Shows the same text as discardTemplateLabel but is a separate value, so changing one leaves
     * the other dialog's button untouched.
     */
    internal val discardRecordLabel: @Composable RowScope.() -> Unit = { Text("Descartar") }
    internal val keepEditingRecordLabel: @Composable RowScope.() -> Unit = { Text("Seguir editando") }
    internal val discardTemplateTitle: @Composable () -> Unit = { Text("¿Descartar cambios de la plantilla?") }
    internal val discardTemplateLabel: @Composable RowScope.() -> Unit = { Text("Descartar") }
    internal val keepEditingTemplateLabel: @Composable RowScope.() -> Unit = { Text("Seguir editando") }
    internal val closeRecordTitle: @Composable () -> Unit = { Text("¿Cerrar sin guardar el registro?") }
    internal val changeTemplateLabel: @Composable RowScope.() -> Unit = { Text("Cambiar") }
    internal val cancelChangeLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    internal val changeTemplateTitle: @Composable () -> Unit = { Text("¿Cambiar de plantilla?") }
    /**
     * Body text for the template-change dialog, warning that values entered in the form will be
     * discarded.
     */
    internal val changeTemplateText: @Composable () -> Unit = {
        Text("Se descartarán los valores introducidos en este formulario.")
    }
}
