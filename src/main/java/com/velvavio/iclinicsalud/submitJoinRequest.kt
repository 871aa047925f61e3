/*
 * Files a pending join request from the current user to a center.
 */
package com.velvavio.iclinicsalud

suspend fun submitJoinRequest(request: Map<String, String>, center: Map<String, Any?>, source: Map<String, Any?>, repo: Repository) {
    // Picks the center's specialties whose key in request maps to "true".
    val specialties = strings(center, "specialties").filter { request[it] == "true" }
    require(specialties.isNotEmpty() && !request["name"].isNullOrBlank())
    // Because the id is center id plus uid, a resubmission overwrites the earlier request.
    repo.put("joinRequests/" + text(center, "id") + "_" + repo.currentUid, mapOf("org" to text(center, "id"), "source" to text(source, "id"), "uid" to repo.currentUid, "name" to request["name"], "specialties" to specialties, "status" to "pending"))
}
