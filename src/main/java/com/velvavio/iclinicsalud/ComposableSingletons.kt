package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once, when the object initializes, so callers pass the same instance on
 * every recomposition.
 */
internal object ComposableSingletons {

  /** Static text content for the buttons and field labels of the booking screen. */
  object BookingScreenTexts {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
     * content in a Row.
     */
    internal val `lambda$1454854438`: @Composable RowScope.() -> Unit = {
      Text("Reintentar reservas")
    }

    internal val `lambda$1768303032`: @Composable RowScope.() -> Unit = {
      Text("Solicitar cancelaci\u00f3n")
    }

    internal val `lambda$-697143784`: @Composable RowScope.() -> Unit = {
      Text("Revisar solicitud")
    }

    internal val `lambda$-316204895`: @Composable RowScope.() -> Unit = {
      Text("Rechazar solicitud")
    }

    internal val `lambda$1535347018`: @Composable RowScope.() -> Unit = {
      Text("Retirar hueco")
    }

    /**
     * These have no receiver, so they fit plain composable slots such as a text field's label.
     */
    internal val `lambda$-266859951`: @Composable () -> Unit = {
      Text("Nombre de quien acudir\u00e1")
    }

    internal val `lambda$-898536518`: @Composable () -> Unit = {
      Text("Tel\u00e9fono de contacto")
    }

    internal val `lambda$-112680682`: @Composable () -> Unit = {
      Text("Relaci\u00f3n (hijo/a, familiar\u2026)")
    }

    internal val `lambda$1238852927`: @Composable () -> Unit = {
      Text("Hora solicitada")
    }

    internal val `lambda$-2009525573`: @Composable RowScope.() -> Unit = {
      Text("Solicitar cita")
    }

    internal val `lambda$1087776206`: @Composable RowScope.() -> Unit = {
      Text("Cancelar")
    }
  }
}
