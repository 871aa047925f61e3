package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmImportButtonLambda: @Composable RowScope.() -> Unit = { Text("Confirmar importación") }

internal val discardButtonLambda: @Composable RowScope.() -> Unit = { Text("Descartar") }

/**
 * Unlike the button labels, this lambda has no receiver, so it fits plain composable slots such as
 * a title.
 */
internal val importPreviewTitleLambda: @Composable () -> Unit = { Text("Vista previa de importación") }
