/*
 * Holds fixed Spanish button and dialog texts as shared composable lambdas, so callers reuse one
 * instance instead of building a new lambda on each recomposition.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReminderGate {
  /**
   * The RowScope receiver lets these two labels fill row-shaped slots such as Material3 button
   * content.
   */
  internal val configureRemindersLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Configurar recordatorios")
    }

  internal val createWithoutRemindersLabel: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Crear cita sin avisos")
    }

  internal val remindersOffTitle: @Composable() (() -> Unit) = {
      Text(text = "Los recordatorios no están activados")
    }

  /**
   * The 30-minute rule appears only as display text here, and nothing in this object checks it.
   */
  internal val remindersOffText: @Composable() (() -> Unit) = {
      Text(text =
          "¿Quieres activarlos antes de crear tu primera cita? Si los activas después, se revisan las citas existentes dentro de la antelación elegida, siempre que falten más de 30 minutos."
          )
    }
}
