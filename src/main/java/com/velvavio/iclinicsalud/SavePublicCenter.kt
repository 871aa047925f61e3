package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Publica en el directorio público solo nombre, dirección, teléfono y especialidades del centro. */
suspend fun savePublicCenter(repo: Repository, f: FeatureState, orgState: MutableState<Map<String, Any?>>) {
    // Keyed by org id, so saving again overwrites. Absent keys are just left out.
    repo.put("publicCenters/${text(orgState.value, "id")}",
        orgState.value.filterKeys { it in setOf("name", "address", "phone", "specialties") })
    f.saved()
}
