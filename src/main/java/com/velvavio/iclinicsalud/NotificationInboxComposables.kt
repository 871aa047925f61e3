package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The non-null contentDescription makes screen readers announce the icon instead of skipping it as
 * decorative.
 */
internal val notificationsIconLambda: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Outlined.Notifications, contentDescription = "Notificaciones")
}

/**
 * The RowScope receiver matches Material3 button content slots; as top-level vals, these lambdas
 * are single shared instances.
 */
internal val closeButtonLambda: @Composable RowScope.() -> Unit = { Text("Cerrar") }

internal val notificationsTitleLambda: @Composable () -> Unit = { Text("Notificaciones") }

internal val refreshButtonLambda: @Composable RowScope.() -> Unit = { Text("Actualizar") }

internal val markAllReadButtonLambda: @Composable RowScope.() -> Unit = { Text("Marcar todos leídos") }

internal val openNoticeButtonLambda: @Composable RowScope.() -> Unit = { Text("Abrir aviso") }

internal val markReadButtonLambda: @Composable RowScope.() -> Unit = { Text("Marcar leído") }

internal val publishGapButtonLambda: @Composable RowScope.() -> Unit = { Text("Publicar hueco y avisar") }
