/*
 * Holds fixed Spanish text labels as composable lambdas so the commerce screens can reuse them
 * instead of building new lambdas at each call site. Each one except the last has a RowScope
 * receiver, which is the type a Material 3 button's content slot expects, so it can be passed
 * straight in. None of them holds state or depends on call order.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable button labels for the commerce screens.

internal val editStockLabel: @Composable RowScope.() -> Unit = {
    Text("Editar / ajustar stock")
}

internal val markReadLabel: @Composable RowScope.() -> Unit = {
    Text("Marcar leído")
}

internal val cancelOrderLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar pedido")
}

internal val configureLabel: @Composable RowScope.() -> Unit = {
    Text("Configurar")
}

internal val editDraftLabel: @Composable RowScope.() -> Unit = {
    Text("Editar borrador")
}

internal val downloadInvoicePdfLabel: @Composable RowScope.() -> Unit = {
    Text("Descargar PDF")
}

internal val amendRecordLabel: @Composable RowScope.() -> Unit = {
    Text("Subsanar registro")
}

internal val cancelRecordLabel: @Composable RowScope.() -> Unit = {
    Text("Anular registro")
}

internal val correctiveInvoiceLabel: @Composable RowScope.() -> Unit = {
    Text("Crear rectificativa")
}

internal val retryUnknownResponseLabel: @Composable RowScope.() -> Unit = {
    Text("Reintentar respuesta desconocida")
}

internal val saveDraftLabel: @Composable RowScope.() -> Unit = {
    Text("Guardar borrador")
}

/**
 * Separate from cancelOrderLabel, so editing either text leaves the other unchanged.
 */
internal val cancelDraftLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

internal val removeLineLabel: @Composable RowScope.() -> Unit = {
    Text("Quitar línea")
}

internal val addLineLabel: @Composable RowScope.() -> Unit = {
    Text("Añadir línea")
}

internal val discardDraftLabel: @Composable RowScope.() -> Unit = {
    Text("Descartar")
}

internal val keepEditingDraftLabel: @Composable RowScope.() -> Unit = {
    Text("Seguir editando")
}

/**
 * Lacks the RowScope receiver, so it suits a plain composable slot such as a dialog's text rather
 * than a button's content.
 */
internal val discardDraftText: @Composable () -> Unit = {
    Text("¿Descartar el borrador sin guardar?")
}
