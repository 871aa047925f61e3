/*
 * Withdraws slot r, patching its status to closed in demo stores and calling the
 * agendaAvailability service otherwise, then reports it saved.
 */
package com.velvavio.iclinicsalud

internal suspend fun withdrawSlotAndSave(repo: Repository, r: Map<String, Any?>, f: FeatureState) {
    if (repo.demoStore != null) repo.patch("publicSlots/${text(r, "id")}", mapOf("status" to "closed"))
    else repo.call("agendaAvailability", mapOf("action" to "withdraw", "slot" to text(r, "id")))
    f.saved()
}
