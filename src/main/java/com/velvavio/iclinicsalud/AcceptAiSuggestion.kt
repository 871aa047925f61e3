/*
 * Sends an acceptAi action with the version from aiInfoState to accountSecurity, then flags
 * acceptance locally.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

private suspend fun acceptAiSuggestion(
  model: ClinicModel,
  aiInfoState: MutableState<Map<String, Any?>?>,
  aiAcceptedState: MutableState<Boolean>
) {
  model.repo.call(
    "accountSecurity",
    mapOf(
      "action" to "acceptAi",
      "version" to text(aiInfoState.value!!, "version"),
      "accepted" to true
    )
  )
  // Set only after the call returns, so a thrown call leaves the flag unchanged.
  aiAcceptedState.value = true
}
