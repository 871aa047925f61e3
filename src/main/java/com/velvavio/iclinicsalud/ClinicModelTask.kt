package com.velvavio.iclinicsalud

import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.FirebaseFunctionsException

internal suspend fun ClinicModel.task(block: suspend (Int) -> Unit, token: Int) {
    try {
        block(token)
    } catch (error: Exception) {
        // Errors from a superseded session are not shown.
        if (token != epoch) return
        // Firestore and auth errors get fixed Spanish text; other errors show their own message
        // when they have one.
        val published = when (error) {
            is FirebaseFirestoreException -> if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) "No tienes acceso a este espacio. Revisa tu cuenta o vinculación." else "No se pudo consultar el servidor. Comprueba tu conexión y reintenta."
            is FirebaseAuthException -> "No se pudo completar el acceso. Revisa los datos y la verificación de tu cuenta."
            is FirebaseFunctionsException -> error.message ?: "No se pudo completar la operación"
            else -> error.message ?: "No se pudo completar la operación"
        }
        state.value = state.value.copy(error = published)
    } finally {
        // Only the current token clears loading and drains notices, so a stale task cannot end a
        // newer task's loading.
        if (token == epoch) {
            state.value = state.value.copy(loading = false)
            drainNotice()
        }
    }
}
