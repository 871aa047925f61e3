/*
 * Flips a membership's active flag, where a missing or non-true value becomes true.
 */
package com.velvavio.iclinicsalud

/** Suspende/reactiva una membresía. */
suspend fun toggleMemberActive(repo: Repository, m: Map<String, Any?>, f: FeatureState) {
    repo.patch("members/${text(m, "id")}", mapOf("active" to (m["active"] != true))); f.saved()
}
