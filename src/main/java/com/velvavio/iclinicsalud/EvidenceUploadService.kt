package com.velvavio.iclinicsalud

import com.google.firebase.functions.FirebaseFunctionsException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Runs block up to four times, waiting one more second before each retry of a retriable failure.
internal suspend fun <T> retryChunk(
    retriable: (Exception) -> Boolean = { exception ->
        exception is FirebaseFunctionsException &&
                exception.code in setOf(
            FirebaseFunctionsException.Code.UNAVAILABLE,
            FirebaseFunctionsException.Code.DEADLINE_EXCEEDED
        )
    },
    block: suspend () -> T
): T {
    repeat(4) { attempt ->
        try {
            return block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (attempt == 3 || !retriable(exception)) throw exception
            // Waits 1 s, 2 s, then 3 s; a fourth failure is rethrown.
            delay(1_000L * (attempt + 1))
        }
    }
    error("Unreachable")
}
