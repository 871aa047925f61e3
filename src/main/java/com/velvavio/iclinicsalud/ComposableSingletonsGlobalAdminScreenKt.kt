/*
 * Stores the global admin screen's Spanish button labels as RowScope composable lambdas in a
 * singleton object, then exposes each through an extension function so row-scoped content can call
 * it by name.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGlobalAdminScreen {
    internal val openDemosLabel: @Composable RowScope.() -> Unit =
        { Text("Abrir demostraciones") }

    internal val webToolsLabel: @Composable RowScope.() -> Unit =
        { Text("Herramientas globales avanzadas en la web") }

    internal val confirmLabel: @Composable RowScope.() -> Unit =
        { Text("Confirmar") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }
}

/**
 * The lambda takes RowScope as its receiver, so the wrapper passes its own receiver as the first
 * argument.
 */
@Composable internal fun RowScope.DemoAccessLabel() = ComposableSingletonsGlobalAdminScreen.openDemosLabel(this)
@Composable internal fun RowScope.PlatformLinkLabel() = ComposableSingletonsGlobalAdminScreen.webToolsLabel(this)
@Composable internal fun RowScope.ConfirmStatusLabel() = ComposableSingletonsGlobalAdminScreen.confirmLabel(this)
@Composable internal fun RowScope.CancelLabel() = ComposableSingletonsGlobalAdminScreen.cancelLabel(this)
