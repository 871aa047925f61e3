/*
 * Holds six fixed Spanish button labels as shared composable lambdas. Each has a RowScope receiver
 * so it fits button-style content slots, and keeping one instance per label avoids new lambdas on
 * recomposition.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSharingScreen {
  internal val openChatLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Abrir chat")
    }

  internal val revokeAccessLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Retirar acceso")
    }

  internal val openDocumentLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Abrir documento")
    }

  internal val revokeSpecialtyAccessLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Retirar acceso entre especialidades")
    }

  internal val linkToOwnRecordLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Vincular a ficha propia")
    }

  /**
   * This shows the same text as the settings close label but is a separate instance.
   */
  internal val closeLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Cerrar")
    }
}
