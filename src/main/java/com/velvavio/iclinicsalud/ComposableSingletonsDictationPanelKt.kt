package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One val per label, so every caller shares the same lambda instance.
 */
internal object ComposableSingletonsDictationPanel {
    internal val `lambda$634591560`: @Composable RowScope.() -> Unit =
        { Text("Volver") }

    internal val `lambda$_1259742326`: @Composable RowScope.() -> Unit =
        { Text("Descartar") }

    /**
     * Unlike the action labels, these two lack a RowScope receiver.
     */
    internal val `lambda$1580775203`: @Composable () -> Unit =
        { Text("¿Descartar este dictado?") }

    internal val `lambda$_1767025150`: @Composable () -> Unit =
        { Text("Se eliminará el audio temporal y el borrador no se incorporará al historial.") }

    internal val `lambda$1723319155`: @Composable RowScope.() -> Unit =
        { Text("Descartar / cancelar") }
}
