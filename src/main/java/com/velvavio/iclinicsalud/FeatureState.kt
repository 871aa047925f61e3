/*
 * run and saved share the Compose-observable fields, so UI reading them recomposes when they
 * change. A typical flow calls run with a block, and the block calls saved when it succeeds. busy
 * is true from the moment run accepts a block until that coroutine ends, whether it succeeds,
 * fails or is cancelled.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Busy, error and message state shared by a form or action; run ignores calls while busy. */
class FeatureState(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var message by mutableStateOf("")
    /**
     * revision grows on each save, so observers can react even when the message text is the same.
     */
    var revision by mutableIntStateOf(0)

    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown, so a cancelled scope ends the coroutine and is not
                // shown as an error.
                throw cancelled
            } catch (exception: Exception) {
                // Function errors and argument or state failures show their own message when they
                // have one; any other exception gets a generic connection hint.
                error = when (exception) {
                    is FirebaseFunctionsException -> exception.message ?: "No se pudo completar la operación"
                    is IllegalArgumentException, is IllegalStateException -> exception.message ?: "Revisa los datos"
                    else -> "No se pudo completar la operación. Comprueba tu conexión y actualiza antes de reintentar."
                }
            } finally {
                busy = false
            }
        }
    }

    fun saved(text: String = "Guardado") {
        message = text
        revision += 1
    }
}
