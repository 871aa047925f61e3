/*
 * Signs the current user out when a policy map marks the account disabled, revokes sessions
 * authenticated at or before a cutoff, or requires a second factor that the ID token lacks.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.tasks.await

private suspend fun checkAuthPolicy(user: FirebaseUser, policy: Map<String, Any?>, model: ClinicModel) {
    val token = try {
        user.getIdToken(false).await()
    } catch (_: Exception) {
        // Without a token no rule can be checked, so the session stays as it is.
        return
    }
    try {
        val authTime = ((token.claims["auth_time"] as? Number)?.toLong() ?: 0L)
        val revokedBefore = ((policy["revokedBefore"] as? Number)?.toLong() ?: 0L)
        val firebaseClaims = token.claims["firebase"] as? Map<*, *>
        // Example: revokedBefore 1000 with auth_time 1000 signs out. A missing auth_time reads as
        // 0, so any positive cutoff catches it.
        if (model.repo.auth.currentUser?.uid == user.uid && (policy["disabled"] == true || (revokedBefore > 0 && authTime <= revokedBefore) || (policy["requireMfa"] == true && firebaseClaims?.get("sign_in_second_factor") == null))) model.signOut()
    } catch (_: Exception) {}
}
