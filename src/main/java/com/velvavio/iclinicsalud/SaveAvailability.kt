package com.velvavio.iclinicsalud

import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.time.LocalDate

private suspend fun saveAvailability(model: ClinicModel, version: Int, date: String, start: String, end: String) {
    // Throws on a malformed date before anything is written.
    LocalDate.parse(date)
    require(minutes(start) < minutes(end)) { "Revisa el horario" }
    val state = model.state.value
    // Replaces that date's exception list with this single window and keeps other dates.
    val patch = mapOf("exceptions" to obj(state.settings, "exceptions") + mapOf(date to listOf(mapOf("start" to start, "end" to end))))
    // Demo mode skips Firestore but still updates local settings.
    if (!state.demo) model.repo.db.document("workspaces/${state.workspace}/settings/${model.repo.auth.currentUser!!.uid}").set(patch, SetOptions.merge()).await()
    model.apply(version) { copy(settings = settings + patch, message = "Configuración guardada") }
}
