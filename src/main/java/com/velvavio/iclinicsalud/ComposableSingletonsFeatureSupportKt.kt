package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFeatureSupport {
    /**
     * Renders nothing; fills a required composable slot that should stay empty.
     */
    internal val `lambda$596100624`: @Composable () -> Unit = {}

    /**
     * Labels with a RowScope receiver fit row-content slots such as button contents.
     */
    internal val `lambda$_1091337383`: @Composable RowScope.() -> Unit =
        { Text("Confirmar") }

    internal val `lambda$_1355984873`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$_463226692`: @Composable RowScope.() -> Unit =
        { Text("Seguir editando") }

    internal val `lambda$1395181370`: @Composable RowScope.() -> Unit =
        { Text("Descartar") }

    internal val `lambda$_2084839167`: @Composable () -> Unit =
        { Text("¿Descartar los cambios?") }
}
