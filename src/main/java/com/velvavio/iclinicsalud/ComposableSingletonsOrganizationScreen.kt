/*
 * Holds the organization screen's fixed Spanish labels as composable lambdas. They are built once,
 * when this object is first used, so every caller shares the same instance instead of creating a
 * new lambda on each composition. Each label only draws one Text and ignores the receiver it is
 * given.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsOrganizationScreen {
  /**
   * Passing tracked = false fits a lambda that reads no state, because its text never changes. The
   * key names this lambda's group in the composition, and each label here uses a different key.
   */
  internal val readTermsLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1310515276,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text(text = "Leer condiciones de uso")
      } as @Composable RowScope.() -> Unit

  internal val readPrivacyLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 50874563,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text(text = "Leer información de privacidad")
      } as @Composable RowScope.() -> Unit

  internal val acceptExpresslyLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1783860787,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text(text = "Aceptar expresamente")
      } as @Composable RowScope.() -> Unit

  internal val closeLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 113118671,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text(text = "Cerrar")
      } as @Composable RowScope.() -> Unit

  internal val processingAgreementTitle: @Composable () -> Unit =
      composableLambdaInstance(
          key = -871333804,
          tracked = false,
      ) @Composable {
        Text(text = "Encargo de tratamiento")
      } as @Composable () -> Unit

  /**
   * Like the other row labels, it takes the RowScope as a parameter and never uses it. The
   * receiver only lets the label go where row content is expected.
   */
  internal val readProcessingAgreementLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -751154360,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text(text = "Leer encargo y proveedores")
      } as @Composable RowScope.() -> Unit
}
