package com.velvavio.iclinicsalud

private suspend fun createOrg(model: ClinicModel, version: Int, name: String, email: String, kind: String, specialty: String) {
    require(name.isNotBlank() && email.contains('@') && kind in setOf("clinic", "independent")) { "Indica nombre, correo y tipo clinic o independent" }
    // A clinic starts with no specialties. An independent must give exactly one catalog specialty,
    // or this throws before the write. Owner starts empty.
    model.repo.put("orgs/${newId()}", mapOf("name" to name, "ownerEmail" to email.lowercase().trim(), "owner" to "", "kind" to kind, "specialties" to if (kind == "clinic") emptyList() else listOf(specialty).filter { it in specialtyNames }.also { require(it.size == 1) { "Selecciona una especialidad del catálogo" } }, "address" to "", "phone" to "", "logo" to "", "specialtyLogos" to mapOf<String, String>(), "active" to true, "createdBy" to model.repo.currentUid))
    model.loadScreen(version, "global")
    model.notify("Organización creada")
}
