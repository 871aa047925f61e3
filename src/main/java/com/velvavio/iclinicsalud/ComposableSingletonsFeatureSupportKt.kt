/*
 * Keeps shared Spanish labels for confirm, cancel and discard-changes prompts as composable
 * lambdas, each created once in a singleton object.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFeatureSupport {
    /**
     * Draws nothing, for a composable slot that must be supplied but should stay empty.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val confirmLabel: @Composable RowScope.() -> Unit =
        { Text("Confirmar") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit =
        { Text("Seguir editando") }

    internal val discardLabel: @Composable RowScope.() -> Unit =
        { Text("Descartar") }

    internal val discardChangesTitle: @Composable () -> Unit =
        { Text("¿Descartar los cambios?") }
}
