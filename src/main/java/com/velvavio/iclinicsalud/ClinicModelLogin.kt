package com.velvavio.iclinicsalud

import com.google.firebase.auth.FirebaseAuthMultiFactorException
import kotlinx.coroutines.tasks.await

/**
 * Creates an account when create is true and returns; otherwise signs in and stores any
 * second-factor resolver.
 */
internal suspend fun ClinicModel.login(create: Boolean, password: String, email: String) {
    if (create) {
        // The strength rule applies only to new accounts, so existing passwords of any shape can
        // still sign in.
        require(password.length >= 12 && password.any(Char::isUpperCase) && password.any(Char::isLowerCase) && password.any(Char::isDigit)) { "Usa al menos 12 caracteres con mayúsculas, minúsculas y números" }
        repo.auth.createUserWithEmailAndPassword(email.trim(), password).await()
        return
    }
    try {
        repo.auth.signInWithEmailAndPassword(email.trim(), password).await()
    } catch (error: FirebaseAuthMultiFactorException) {
        mfaResolver = error.resolver
    }
}
