/*
 * Keeps two reusable composable text lambdas: an empty-schedule message and an open-record label.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsJourneyScreen {
  /**
   * The ColumnScope receiver means it fits only slots that supply a ColumnScope.
   */
  internal val noAppointmentsText: @Composable ColumnScope.() -> Unit = {
    Text(
      text = "No tienes citas para hoy.",
    )
  }

  internal val openRecordLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Abrir historia clínica",
    )
  }
}
