/*
 * Sends the enabled flag as the demoAiTrials admin configuration.
 */
package com.velvavio.iclinicsalud

suspend fun setAdminConfig(repo: Repository, enabled: Boolean) {
    repo.globalCall("demoAiTrials", mapOf("action" to "adminConfig", "enabled" to enabled))
}
