package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture no state, so each one is a single shared instance reused on every
 * recomposition.
 */
internal object ComposableSingletonsReminderGate {
  internal val `lambda$-1202981421`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Configurar recordatorios")
      Unit
    }

  internal val `lambda$-1814250479`: @Composable() (RowScope.() -> Unit) = {
      Text(text = "Crear cita sin avisos")
      Unit
    }

  internal val `lambda$1230130988`: @Composable() (() -> Unit) = {
      Text(text = "Los recordatorios no están activados")
      Unit
    }

  /**
   * The 30-minute limit and the recheck of existing appointments are fixed text; change them
   * together with the reminder rules.
   */
  internal val `lambda$924496459`: @Composable() (() -> Unit) = {
      Text(text =
          "¿Quieres activarlos antes de crear tu primera cita? Si los activas después, se revisan las citas existentes dentro de la antelación elegida, siempre que falten más de 30 minutos."
          )
      Unit
    }
}
