/*
 * Holds the reception screen's fixed action labels as composable lambdas, built once in this
 * object and reused on every composition. They cover history, withdrawing a proposal, changing or
 * cancelling an appointment, and rejecting a request.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsReceptionScreen {
  /**
   * Setting tracked = false is enough because the label reads no state, so it has nothing to
   * recompose for. The key gives this lambda its own group identity in the composition.
   */
  internal val historyLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -688033482,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Historial")
      } as @Composable RowScope.() -> Unit

  internal val withdrawProposalLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 32643693,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Retirar propuesta")
      } as @Composable RowScope.() -> Unit

  internal val changeAppointmentLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 208971950,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Cambiar cita")
      } as @Composable RowScope.() -> Unit

  internal val cancelAppointmentLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 717255205,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Cancelar cita")
      } as @Composable RowScope.() -> Unit

  /**
   * The cast only restates the lambda's type as a RowScope extension so it matches row content
   * slots. Each label draws a single constant Text.
   */
  internal val rejectRequestLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1053158483,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Rechazar solicitud")
      } as @Composable RowScope.() -> Unit
}
