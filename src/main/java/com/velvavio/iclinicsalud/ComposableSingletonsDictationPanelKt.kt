/*
 * Holds the Spanish text for the dictation panel's buttons and its discard-confirmation dialog as
 * composable lambdas, each built once as a property of a singleton object.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDictationPanel {
    internal val backLabel: @Composable RowScope.() -> Unit =
        { Text("Volver") }

    internal val discardLabel: @Composable RowScope.() -> Unit =
        { Text("Descartar") }

    /**
     * Has no RowScope receiver, so it fits a plain composable slot such as a dialog title rather
     * than button content.
     */
    internal val discardDictationTitle: @Composable () -> Unit =
        { Text("¿Descartar este dictado?") }

    internal val discardDictationText: @Composable () -> Unit =
        { Text("Se eliminará el audio temporal y el borrador no se incorporará al historial.") }

    internal val discardOrCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Descartar / cancelar") }
}
