/*
 * Holds fixed Spanish UI texts as composable lambdas. Each lambda is stored in a property of one
 * object, so a screen reuses the same lambda instance instead of building a new one on every
 * recomposition. The receiver type shows where each lambda fits: RowScope ones can be passed as
 * Material 3 button content, parameterless ones suit dialog title and text slots or field labels,
 * and the ColumnScope one fills a column slot. No state is shared and no call order is needed.
 * Apart from the hero's Column, every lambda only emits Text.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Properties are read-only and initialized once, when the object is first accessed, so callers
 * always get a stable reference.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * Button-style labels take a RowScope receiver but use none of its members; Text simply lays
     * out inside the caller's row.
     */
    val discardLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descartar") }
    val keepEditingLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Seguir editando") }
    /**
     * Title and body texts have no receiver, matching slots such as a dialog's title and text
     * parameters.
     */
    val discardChangesTitle: @Composable() (() -> Unit) = @Composable { Text("¿Descartar los cambios?") }
    val unsavedChangesText: @Composable() (() -> Unit) = @Composable { Text("Los cambios de este formulario no se han guardado.") }
    val understoodLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Entendido") }
    val whatsNewTitle: @Composable() (() -> Unit) = @Composable { Text("Novedades") }
    val careTeamsText: @Composable() (() -> Unit) = @Composable { Text("Las historias se organizan por equipo asistencial. Las altas y citas incorporan al profesional automáticamente. La delegación y compartición parcial se gestionan desde la web mientras se completan estas herramientas en la app.") }
    val homeLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Inicio") }
    val signOutLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Salir") }
    val closeNoticeLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Cerrar aviso") }
    val refreshAccountLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Actualizar cuenta y permisos") }
    val addFromLibraryLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Añadir desde la biblioteca") }
    val downloadPdfLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descargar PDF") }
    val privacyLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Privacidad") }
    val termsLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Condiciones") }
    val rightsLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Tus derechos") }
    /**
     * Although it is invoked with a ColumnScope receiver, it adds its own Column, so the 26 dp
     * padding and 18 dp spacing apply inside whatever column the caller provides.
     */
    val signInHero: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Column(modifier = Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Letter spacing of 3 sp widens the uppercase tag line.
        Text(text = "TU ESPACIO DE SALUD", color = Color.White, letterSpacing = 3.sp)
        // A 40 sp line height over a 34 sp font leaves 6 sp of leading when the headline wraps.
        Text(
            text = "Más tiempo para cuidar.",
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp,
        )
        // Unlike the two white lines above, this subtitle uses a fixed opaque color and a smaller
        // 18 sp size.
        Text(
            text = "Tu clínica, tu especialidad y tus pacientes. Todo conectado en un mismo lugar.",
            color = Color(0xFFD1E8DF),
            fontSize = 18.sp,
        )
    }
}
    /**
     * This label has no receiver, like the titles, so it fits a text field's label parameter
     * rather than a button.
     */
    val passwordLabel: @Composable() (() -> Unit) = @Composable { Text("Contraseña") }
    val createAccountLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Crear cuenta") }
    val recoverPasswordLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Recuperar contraseña") }
    val lostAuthenticatorLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("He perdido mi autenticador") }
    val tryDemoLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Probar demostración nativa") }
    val prepareEmailLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Preparar envío por correo") }
    val cancelLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Cancelar") }
    val reviewReportTitle: @Composable() (() -> Unit) = @Composable { Text("Revisar informe") }
    /**
     * This is kept separate from downloadPdfLabel, so the two download buttons can show different
     * wording.
     */
    val downloadReportPdfLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descargar informe PDF") }
}
