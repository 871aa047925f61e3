package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/**
 * Calls the commerce function for the org and workspace. Keys in data come last, so an action can
 * target another workspace (a shop's or an order's).
 */
internal suspend fun commerceScreenCall(repo: Repository, w: String, org: String, action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    repo.call("commerce", mapOf("action" to action, "workspace" to w, "org" to org) + data)

/** Opens the commerce form with the given fields and remembers how to save it. */
internal fun editCommerceForm(save: MutableState<suspend (Map<String, String>, String) -> Unit>, form: MutableState<Pair<String, List<Input>>?>, title: String, inputs: List<Input>, saver: suspend (Map<String, String>, String) -> Unit) { save.value = saver; form.value = title to inputs }

/** Saves the picked certificate with the passphrase typed in the form. */
internal fun certPassSaver(cert: MutableState<ByteArray?>, repo: Repository, w: String, org: String): suspend (Map<String, String>, String) -> Unit =
    { f, _ -> uploadCertificate(f, cert, repo, w, org) }
