/*
 * Keeps the notice settings labels as shared composable lambdas that are created once and reused
 * across compositions. One label points to the Android notice permissions and the other turns
 * notices off.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPushNotifications {
  /**
   * The RowScope receiver is accepted but not used. It only lets this label fill a slot that
   * expects row content.
   */
  internal val reviewPermissionsLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1329513143,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Revisar permisos de avisos en Android")
      } as @Composable RowScope.() -> Unit

  internal val disableNoticesLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 724945947,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Desactivar avisos")
      } as @Composable RowScope.() -> Unit
}
