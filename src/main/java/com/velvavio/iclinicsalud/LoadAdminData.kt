/*
 * Hands all loading to loadTool, passing the repository and all five shared Compose states
 * unchanged.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun loadAdminData(
    repo: Repository,
    data: MutableState<Map<String, Any?>>,
    rows: MutableState<List<Map<String, Any?>>>,
    tool: MutableState<String>,
    workspace: MutableState<String>,
    uid: MutableState<String>
) {
    loadTool(repo, data, rows, tool, workspace, uid)
}
