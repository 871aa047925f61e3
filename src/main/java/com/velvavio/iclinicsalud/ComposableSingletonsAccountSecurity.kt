/*
 * Holds fixed Spanish texts for the account security screens as composable lambdas, each created
 * once when the object is first used and then reused by every caller. Lambdas typed RowScope.() ->
 * Unit fit Material3 button content slots, while the plain () -> Unit ones fit slots such as a
 * dialog title or body.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAccountSecurity {
    val cancelSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar configuración")
    }

    val disableAiDictationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Desactivar mi autorización de dictado IA")
    }

    val closeAllSessionsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar todas mis sesiones")
    }

    val closeSessionsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar sesiones")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val closeAllSessionsText: @Composable () -> Unit = {
        Text(text = "Cerrar todas las sesiones")
    }

    /**
     * Warns that the current session also closes and that changes should be saved first.
     */
    val sessionWillCloseText: @Composable () -> Unit = {
        Text(text = "Se cerrará también esta sesión. Guarda tus cambios antes de continuar.")
    }

    val verifyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Verificar")
    }

    val cancelVerifyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    val twoStepVerificationText: @Composable () -> Unit = {
        Text(text = "Verificación en dos pasos")
    }
}
