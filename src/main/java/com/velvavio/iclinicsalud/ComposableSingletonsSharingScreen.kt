package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels only: each lambda draws one fixed Text and holds no action or state.
 */
internal object ComposableSingletonsSharingScreen {
  internal val `lambda$-693832163`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Abrir chat")
      Unit
    }

  internal val `lambda$1127793300`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Retirar acceso")
      Unit
    }

  internal val `lambda$1943229982`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Abrir documento")
      Unit
    }

  internal val `lambda$1880603875`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Retirar acceso entre especialidades")
      Unit
    }

  internal val `lambda$1391074554`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Vincular a ficha propia")
      Unit
    }

  /**
   * Same text as the settings screen's close label, but a separate instance, so editing one leaves
   * the other unchanged.
   */
  internal val `lambda$-1377723724`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Cerrar")
      Unit
    }
}
