/*
 * Supplies the update and later button texts as composable lambdas built once in an object, with
 * RowScope extension wrappers that call them.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppUpdates {
    val updateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar")
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Más tarde")
    }
}

/**
 * Passes the receiving RowScope on, so the text renders inside the caller's row.
 */
@Composable internal fun RowScope.installButtonLabel() = ComposableSingletonsAppUpdates.updateLabel(this)
@Composable internal fun RowScope.laterButtonLabel() = ComposableSingletonsAppUpdates.laterLabel(this)
