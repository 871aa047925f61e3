package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text contents for the buttons and dialogs of the evidence screen.
internal object ComposableSingletonsEvidenceScreen {
    /**
     * Each lambda is created once here and reused, so callers pass the same instance on every
     * recomposition instead of a new one. The RowScope receiver matches content slots such as a
     * Material 3 Button's.
     */
    internal val `lambda$1999036665`: @Composable RowScope.() -> Unit = {
        Text("Cancelar subida")
    }

    internal val `lambda$-1956067695`: @Composable RowScope.() -> Unit = {
        Text("Opciones avanzadas (opcional)")
    }

    internal val `lambda$336888637`: @Composable RowScope.() -> Unit = {
        Text("Personalizar análisis y gestionar búsqueda")
    }

    internal val `lambda$-2123410764`: @Composable RowScope.() -> Unit = {
        Text("Detener secuencia")
    }

    internal val `lambda$348369269`: @Composable RowScope.() -> Unit = {
        Text("Eliminar búsqueda")
    }

    internal val `lambda$-1372657621`: @Composable RowScope.() -> Unit = {
        Text("Contexto utilizado")
    }

    internal val `lambda$-1645648564`: @Composable RowScope.() -> Unit = {
        Text("Eliminar")
    }

    internal val `lambda$-1576000690`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * Same text as the RowScope label above but with no receiver, so it fits slots that take a
     * plain composable; the two types are not interchangeable.
     */
    internal val `lambda$-661919021`: @Composable () -> Unit = {
        Text("Eliminar búsqueda")
    }

    /**
     * Plain composable with no receiver, like the one above, not RowScope content.
     */
    internal val `lambda$-627095084`: @Composable () -> Unit = {
        Text("Se eliminarán sus fuentes y análisis de tu historial.")
    }

    internal val `lambda$1738509406`: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val `lambda$1081248820`: @Composable RowScope.() -> Unit = {
        Text("Abrir fuente original")
    }

    internal val `lambda$298921868`: @Composable RowScope.() -> Unit = {
        Text("Ver aviso")
    }

    internal val `lambda$-1890919605`: @Composable RowScope.() -> Unit = {
        Text("Detener audio")
    }

    internal val `lambda$804839682`: @Composable RowScope.() -> Unit = {
        Text("Descargar / compartir audio")
    }

    internal val `lambda$285547395`: @Composable RowScope.() -> Unit = {
        Text("Texto del audio")
    }

    internal val `lambda$-1083499337`: @Composable RowScope.() -> Unit = {
        Text("Anterior")
    }

    // Label follows the current playback state.
    internal val `lambda$-448861970`: @Composable RowScope.() -> Unit = {
        Text(if (EvidencePlayback.playing) "Pausar" else "Escuchar")
    }

    internal val `lambda$-1489153809`: @Composable RowScope.() -> Unit = {
        Text("Siguiente")
    }

    internal val `lambda$-2000514285`: @Composable RowScope.() -> Unit = {
        Text("Detener y vaciar cola")
    }
}
