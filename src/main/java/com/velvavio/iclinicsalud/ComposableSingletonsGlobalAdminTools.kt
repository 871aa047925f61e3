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
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Declaración firmada",
    )
  }

  internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Firmar en la web",
    )
  }

  internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retirar acceso",
    )
  }

  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Confirmar",
    )
  }

  internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancelar",
    )
  }

  /**
   * Same label as lambda-4, but without a receiver, so it fits plain composable slots.
   */
  internal val `lambda-6`: @Composable () -> Unit = {
    Text(
      text = "Confirmar",
    )
  }
}
