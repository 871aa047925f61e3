package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val changeEmailButtonText: @Composable RowScope.() -> Unit = { Text("Cambiar correo") }

private val loadSampleDictationButtonText: @Composable RowScope.() -> Unit = { Text("Cargar dictado de ejemplo") }

private val closeDiscardButtonText: @Composable RowScope.() -> Unit = { Text("Cerrar / descartar") }

private val discardButtonText: @Composable RowScope.() -> Unit = { Text("Descartar") }

private val keepReviewingButtonText: @Composable RowScope.() -> Unit = { Text("Seguir revisando") }

/**
 * No RowScope receiver, so these fit dialog title and text slots rather than button content.
 */
private val discardDictationTitle: @Composable () -> Unit = { Text("¿Descartar dictado?") }

/**
 * Tells the user a submitted attempt stays counted even when the dictation is discarded.
 */
private val discardDictationMessage: @Composable () -> Unit = { Text("El audio y los cambios sin guardar se eliminarán. Un intento enviado mantiene su consumo.") }
