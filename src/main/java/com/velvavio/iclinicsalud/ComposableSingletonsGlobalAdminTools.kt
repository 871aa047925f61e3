/*
 * Holds fixed composable lambdas, each rendering one Spanish text label, so one shared instance
 * can be passed wherever a matching content slot is needed.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGlobalAdminTools {
  /**
   * Lambdas with a RowScope receiver fit only slots that supply a RowScope, such as row-shaped
   * content.
   */
  internal val signedStatementLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Declaración firmada",
    )
  }

  internal val signOnWebLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Firmar en la web",
    )
  }

  internal val revokeAccessLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retirar acceso",
    )
  }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Confirmar",
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancelar",
    )
  }

  /**
   * Same label as confirmLabel, but without a receiver, so it fits plain composable slots.
   */
  internal val confirmTitle: @Composable () -> Unit = {
    Text(
      text = "Confirmar",
    )
  }
}
