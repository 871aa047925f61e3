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
 * Each entry captures no state, so keeping it in a val means one instance is reused and every read
 * returns the same reference, letting Compose treat repeated passes as unchanged.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * The RowScope receiver lets these fill row-shaped content slots such as button labels.
     */
    val lambda1: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descartar") }
    val lambda2: @Composable() (RowScope.() -> Unit) = @Composable { Text("Seguir editando") }
    /**
     * Plain () -> Unit entries have no receiver, so they fit non-row slots such as titles and body
     * text.
     */
    val lambda3: @Composable() (() -> Unit) = @Composable { Text("¿Descartar los cambios?") }
    val lambda4: @Composable() (() -> Unit) = @Composable { Text("Los cambios de este formulario no se han guardado.") }
    val lambda5: @Composable() (RowScope.() -> Unit) = @Composable { Text("Entendido") }
    val lambda6: @Composable() (() -> Unit) = @Composable { Text("Novedades") }
    val lambda7: @Composable() (() -> Unit) = @Composable { Text("Las historias se organizan por equipo asistencial. Las altas y citas incorporan al profesional automáticamente. La delegación y compartición parcial se gestionan desde la web mientras se completan estas herramientas en la app.") }
    val lambda8: @Composable() (RowScope.() -> Unit) = @Composable { Text("Inicio") }
    val lambda9: @Composable() (RowScope.() -> Unit) = @Composable { Text("Salir") }
    val lambda10: @Composable() (RowScope.() -> Unit) = @Composable { Text("Cerrar aviso") }
    val lambda11: @Composable() (RowScope.() -> Unit) = @Composable { Text("Actualizar cuenta y permisos") }
    val lambda12: @Composable() (RowScope.() -> Unit) = @Composable { Text("Añadir desde la biblioteca") }
    val lambda13: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descargar PDF") }
    val lambda14: @Composable() (RowScope.() -> Unit) = @Composable { Text("Privacidad") }
    val lambda15: @Composable() (RowScope.() -> Unit) = @Composable { Text("Condiciones") }
    val lambda16: @Composable() (RowScope.() -> Unit) = @Composable { Text("Tus derechos") }
    /**
     * The ColumnScope receiver is not used; the block lays out its own Column, so the caller's
     * arrangement applies only to this block as a whole.
     */
    val lambda17: @Composable() (ColumnScope.() -> Unit) = @Composable {
        // The 26 dp padding and 18 dp spacing sit inside the caller's container, so the three
        // texts end up 18 dp apart.
        Column(modifier = Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(text = "TU ESPACIO DE SALUD", color = Color.White, letterSpacing = 3.sp)
        // A 40 sp line height on 34 sp text leaves 6 sp between wrapped lines.
        Text(
            text = "Más tiempo para cuidar.",
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp,
        )
        // The colour is ARGB with an alpha of FF, so it is fully opaque.
        Text(
            text = "Tu clínica, tu especialidad y tus pacientes. Todo conectado en un mismo lugar.",
            color = Color(0xFFD1E8DF),
            fontSize = 18.sp,
        )
    }
}
    val lambda18: @Composable() (() -> Unit) = @Composable { Text("Contraseña") }
    val lambda19: @Composable() (RowScope.() -> Unit) = @Composable { Text("Crear cuenta") }
    val lambda20: @Composable() (RowScope.() -> Unit) = @Composable { Text("Recuperar contraseña") }
    val lambda21: @Composable() (RowScope.() -> Unit) = @Composable { Text("He perdido mi autenticador") }
    val lambda22: @Composable() (RowScope.() -> Unit) = @Composable { Text("Probar demostración nativa") }
    val lambda23: @Composable() (RowScope.() -> Unit) = @Composable { Text("Preparar envío por correo") }
    val lambda24: @Composable() (RowScope.() -> Unit) = @Composable { Text("Cancelar") }
    val lambda25: @Composable() (() -> Unit) = @Composable { Text("Revisar informe") }
    val lambda26: @Composable() (RowScope.() -> Unit) = @Composable { Text("Descargar informe PDF") }
}
