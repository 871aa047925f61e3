/*
 * Checks the bonus form values and writes them to the workspace's bonusProgram settings, keeping a
 * stored start time.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import java.time.Instant

internal suspend fun saveBonusProgram(values: Map<String, String>, repository: Repository, state: UiState, bonusState: MutableState<Map<String, Any?>>) {
    // A missing key fails at the !!, and non-numeric text throws before the range check.
    val visits = values["visits"]!!.toInt()
    val discount = values["discount"]!!.toDouble()
    require(visits in 1..100 && discount > 0 && discount <= 100) { "Revisa visitas y descuento" }
    val path = "workspaces/${state.workspace}/settings/bonusProgram"
    // Only a blank start falls back to the current instant as ISO-8601 text.
    val startsAt = bonusState.value.text("startsAt").ifBlank { Instant.now().toString() }
    repository.put(path, mapOf("enabled" to (values["enabled"] == "true"), "visits" to visits, "discount" to discount, "startsAt" to startsAt))
}
