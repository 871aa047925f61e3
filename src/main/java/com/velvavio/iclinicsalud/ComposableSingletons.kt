/*
 * Holds prebuilt composable lambdas that each draw one fixed Spanish string with Text. The lambdas
 * with a RowScope receiver are shaped as button content, and the plain ones as text-field labels.
 * Each is an object property, created once and then reused, so callers get the same instance on
 * every recomposition.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

  /** Static text content for the buttons and field labels of the booking screen. */
  object BookingScreenTexts {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
     * passed there directly.
     */
    internal val retryBookingsLabel: @Composable RowScope.() -> Unit = {
      Text("Reintentar reservas")
    }

    internal val requestCancellationLabel: @Composable RowScope.() -> Unit = {
      Text("Solicitar cancelaci\u00f3n")
    }

    internal val reviewRequestLabel: @Composable RowScope.() -> Unit = {
      Text("Revisar solicitud")
    }

    internal val rejectRequestLabel: @Composable RowScope.() -> Unit = {
      Text("Rechazar solicitud")
    }

    internal val withdrawSlotLabel: @Composable RowScope.() -> Unit = {
      Text("Retirar hueco")
    }

    /**
     * With no receiver, this type fits a text-field label slot, unlike the RowScope button lambdas
     * above.
     */
    internal val attendeeNameLabel: @Composable () -> Unit = {
      Text("Nombre de quien acudir\u00e1")
    }

    internal val contactPhoneLabel: @Composable () -> Unit = {
      Text("Tel\u00e9fono de contacto")
    }

    internal val relationshipLabel: @Composable () -> Unit = {
      Text("Relaci\u00f3n (hijo/a, familiar\u2026)")
    }

    internal val requestedTimeLabel: @Composable () -> Unit = {
      Text("Hora solicitada")
    }

    internal val requestAppointmentLabel: @Composable RowScope.() -> Unit = {
      Text("Solicitar cita")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text("Cancelar")
    }
  }
}
