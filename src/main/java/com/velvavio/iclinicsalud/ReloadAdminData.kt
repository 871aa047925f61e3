/*
 * Reloads admin data through the same loadTool call as loadAdminData, so both entry points behave
 * identically.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun reloadAdminData(
    repo: Repository,
    data: MutableState<Map<String, Any?>>,
    rows: MutableState<List<Map<String, Any?>>>,
    tool: MutableState<String>,
    workspace: MutableState<String>,
    uid: MutableState<String>
) {
    loadTool(repo, data, rows, tool, workspace, uid)
}
