package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmImportLabel: @Composable RowScope.() -> Unit = { Text("Confirmar importación") }

internal val discardImportLabel: @Composable RowScope.() -> Unit = { Text("Descartar") }

/**
 * Unlike the button labels, this title has no receiver, so it fits plain composable slots such as
 * a title.
 */
internal val importPreviewTitle: @Composable () -> Unit = { Text("Vista previa de importación") }
