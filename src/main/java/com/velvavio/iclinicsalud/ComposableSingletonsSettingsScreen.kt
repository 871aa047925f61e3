package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same capture-free pattern: each label is one shared instance, built once.
 */
internal object ComposableSingletonsSettingsScreen {
  internal val `lambda$1254669273`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Guardar")
      Unit
    }

  internal val `lambda$1929829399`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Cerrar")
      Unit
    }

  /**
   * No RowScope receiver, so this fits a plain composable slot rather than a row.
   */
  internal val `lambda$-276803534`: @Composable() (() -> Unit) = {
      Text(text = "Correo de envío")
      Unit
    }
}
