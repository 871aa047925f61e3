package com.velvavio.iclinicsalud

import kotlinx.coroutines.tasks.await

internal suspend fun ClinicModel.reset(email: String) {
    require(email.contains('@')) { "Escribe tu correo" }
    repo.auth.sendPasswordResetEmail(email.trim(), emailActionSettings()).await()
    // The same wording is shown whether or not the account exists.
    notify("Si la cuenta existe, recibirás las instrucciones de recuperación.")
}
