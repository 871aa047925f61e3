/*
 * Keeps every fixed label of the evidence screen as one composable lambda held by a singleton
 * object, so each use passes the same instance instead of building a new lambda on recomposition.
 * Most take a RowScope receiver, which fits Material 3 button content. The delete-search title and
 * text take none, which fits dialog title and text slots. Only the play/pause label reads outside
 * state, checking EvidencePlayback.playing each time it is composed.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the buttons and dialogs of the evidence screen.
internal object ComposableSingletonsEvidenceScreen {
    internal val cancelUploadLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar subida")
    }

    internal val advancedOptionsLabel: @Composable RowScope.() -> Unit = {
        Text("Opciones avanzadas (opcional)")
    }

    internal val customizeAnalysisLabel: @Composable RowScope.() -> Unit = {
        Text("Personalizar análisis y gestionar búsqueda")
    }

    internal val stopSequenceLabel: @Composable RowScope.() -> Unit = {
        Text("Detener secuencia")
    }

    /**
     * Same words as deleteSearchTitle, but with a RowScope receiver so it can sit inside a button
     * rather than a dialog title.
     */
    internal val deleteSearchLabel: @Composable RowScope.() -> Unit = {
        Text("Eliminar búsqueda")
    }

    internal val contextUsedLabel: @Composable RowScope.() -> Unit = {
        Text("Contexto utilizado")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Eliminar")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * Has no receiver, unlike the button labels, so it cannot be passed where RowScope content is
     * expected.
     */
    internal val deleteSearchTitle: @Composable () -> Unit = {
        Text("Eliminar búsqueda")
    }

    internal val deleteSearchText: @Composable () -> Unit = {
        Text("Se eliminarán sus fuentes y análisis de tu historial.")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val openSourceLabel: @Composable RowScope.() -> Unit = {
        Text("Abrir fuente original")
    }

    internal val viewNoticeLabel: @Composable RowScope.() -> Unit = {
        Text("Ver aviso")
    }

    internal val stopAudioLabel: @Composable RowScope.() -> Unit = {
        Text("Detener audio")
    }

    internal val shareAudioLabel: @Composable RowScope.() -> Unit = {
        Text("Descargar / compartir audio")
    }

    internal val audioTextLabel: @Composable RowScope.() -> Unit = {
        Text("Texto del audio")
    }

    internal val previousLabel: @Composable RowScope.() -> Unit = {
        Text("Anterior")
    }

    // Label follows the current playback state.
    internal val playPauseLabel: @Composable RowScope.() -> Unit = {
        Text(if (EvidencePlayback.playing) "Pausar" else "Escuchar")
    }

    internal val nextLabel: @Composable RowScope.() -> Unit = {
        Text("Siguiente")
    }

    /**
     * Unlike stopAudioLabel and stopSequenceLabel, this wording also names emptying the queue.
     */
    internal val stopAndClearQueueLabel: @Composable RowScope.() -> Unit = {
        Text("Detener y vaciar cola")
    }
}
