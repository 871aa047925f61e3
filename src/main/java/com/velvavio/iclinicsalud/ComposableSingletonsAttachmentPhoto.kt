/*
 * Provides white-text labels for close, share and reset-zoom buttons as reusable top-level
 * composable lambdas with a RowScope receiver.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The fixed Color.White overrides whatever content color the enclosing button or theme supplies.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Cerrar", color = Color.White)
}

internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text("Compartir", color = Color.White)
}

internal val resetZoomLabel: @Composable RowScope.() -> Unit = {
    Text("Restablecer zoom", color = Color.White)
}
