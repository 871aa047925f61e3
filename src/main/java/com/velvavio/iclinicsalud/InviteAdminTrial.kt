/*
 * Invites the target email to an admin AI trial that expires duration days from now, and a null
 * duration throws.
 */
package com.velvavio.iclinicsalud

suspend fun inviteAdminTrial(repo: Repository, target: String, duration: Int?) {
    repo.globalCall(
        "demoAiTrials",
        mapOf(
            "action" to "adminInvite",
            "email" to target,
            "expiresAt" to System.currentTimeMillis() + (duration!! * 86_400_000L)
        )
    )
}
