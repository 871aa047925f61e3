package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Refreshing reuses the same status refresh that authorization ends with.
 */
private suspend fun demoVoiceRefreshAction(authorized: MutableState<Boolean>, token: MutableState<String>, model: ClinicModel, remaining: MutableIntState) {
    refreshDemoVoiceStatus(authorized, token, model, remaining)
}
