/*
 * Shares fixed label composables as single lambdas. saveLabel and closeLabel take a RowScope
 * receiver for button content, while senderEmailLabel takes no receiver.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreen {
  internal val saveLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Guardar")
    }

  internal val closeLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Cerrar")
    }

  internal val senderEmailLabel: @Composable() (() -> Unit) = {
      Text(text = "Correo de envío")
    }
}
