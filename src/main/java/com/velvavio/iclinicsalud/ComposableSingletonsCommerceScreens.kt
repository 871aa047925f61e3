package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable button labels for the commerce screens.

internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text("Editar / ajustar stock")
}

/**
 * Top-level values are created once, so every screen shares the same lambda instance instead of
 * building a new one on each recomposition.
 */
internal val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text("Marcar leído")
}

internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text("Cancelar pedido")
}

internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text("Configurar")
}

internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text("Editar borrador")
}

internal val `lambda-6`: @Composable RowScope.() -> Unit = {
    Text("Descargar PDF")
}

internal val `lambda-7`: @Composable RowScope.() -> Unit = {
    Text("Subsanar registro")
}

internal val `lambda-8`: @Composable RowScope.() -> Unit = {
    Text("Anular registro")
}

internal val `lambda-9`: @Composable RowScope.() -> Unit = {
    Text("Crear rectificativa")
}

internal val `lambda-10`: @Composable RowScope.() -> Unit = {
    Text("Reintentar respuesta desconocida")
}

internal val `lambda-11`: @Composable RowScope.() -> Unit = {
    Text("Guardar borrador")
}

internal val `lambda-12`: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

internal val `lambda-13`: @Composable RowScope.() -> Unit = {
    Text("Quitar línea")
}

internal val `lambda-14`: @Composable RowScope.() -> Unit = {
    Text("Añadir línea")
}

internal val `lambda-15`: @Composable RowScope.() -> Unit = {
    Text("Descartar")
}

internal val `lambda-16`: @Composable RowScope.() -> Unit = {
    Text("Seguir editando")
}

/**
 * Unlike the other labels, this one has no RowScope receiver. It fits a plain composable slot,
 * such as dialog body text, rather than the row content of a Material3 button.
 */
internal val `lambda-17`: @Composable () -> Unit = {
    Text("¿Descartar el borrador sin guardar?")
}
