/*
 * Invokes the given suspending admin action in the caller's coroutine.
 */
package com.velvavio.iclinicsalud

internal suspend fun runGlobalAdminAction(
    action: suspend () -> Unit
) = action()
