/*
 * Sends the notification id to readNotification, then calls f.saved() only once that call returns.
 */
package com.velvavio.iclinicsalud

internal suspend fun markNotificationRead(
    n: Map<String, Any?>,
    f: FeatureState,
    repo: Repository,
    w: String,
    org: String,
) {
    commerceScreenCall(repo, w, org, "readNotification", mapOf("id" to n["id"]))
    f.saved()
}
