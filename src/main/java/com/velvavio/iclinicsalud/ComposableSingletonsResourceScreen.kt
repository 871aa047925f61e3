/*
 * Keeps one shared composable label lambda with a RowScope receiver, so it fits button-style
 * content slots.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsResourceScreen {
  internal val openMaterialLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Abrir material")
    }
}
