/*
 * Holds fixed Spanish-language slot contents for a notification inbox, all stored as lambda values
 * that callers pass straight into composable slots. Most take a RowScope receiver, matching
 * Row-scoped content slots such as a Material button's; the title takes none, and the icon runs in
 * BoxScope.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The contentDescription gives accessibility services a spoken label, since the icon shows no
 * visible text.
 */
internal val notificationsIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Outlined.Notifications, contentDescription = "Notificaciones")
}

internal val closeInboxLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }

internal val notificationsTitle: @Composable () -> Unit = { Text("Notificaciones") }

internal val refreshInboxLabel: @Composable RowScope.() -> Unit = { Text("Actualizar") }

internal val markAllReadLabel: @Composable RowScope.() -> Unit = { Text("Marcar todos leídos") }

internal val openNoticeLabel: @Composable RowScope.() -> Unit = { Text("Abrir aviso") }

internal val markNoticeReadLabel: @Composable RowScope.() -> Unit = { Text("Marcar leído") }

internal val publishSlotLabel: @Composable RowScope.() -> Unit = { Text("Publicar hueco y avisar") }
