package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are fixed Spanish strings, each held once as a RowScope lambda shared by all callers.
 */
internal object ComposableSingletonsGlobalAdminScreen {
    internal val `lambda$437435266`: @Composable RowScope.() -> Unit =
        { Text("Abrir demostraciones") }

    internal val `lambda$1910303568`: @Composable RowScope.() -> Unit =
        { Text("Herramientas globales avanzadas en la web") }

    internal val `lambda$1320392273`: @Composable RowScope.() -> Unit =
        { Text("Confirmar") }

    internal val `lambda$1746946771`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }
}

@Composable internal fun RowScope.DemoAccessLabel() = ComposableSingletonsGlobalAdminScreen.`lambda$437435266`(this)
@Composable internal fun RowScope.PlatformLinkLabel() = ComposableSingletonsGlobalAdminScreen.`lambda$1910303568`(this)
@Composable internal fun RowScope.ConfirmStatusLabel() = ComposableSingletonsGlobalAdminScreen.`lambda$1320392273`(this)
@Composable internal fun RowScope.CancelLabel() = ComposableSingletonsGlobalAdminScreen.`lambda$1746946771`(this)
