package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stops the current playback and requests the audio of the chosen chapter.
internal suspend fun playChapter(
    c: Map<String, Any?>, preparing: MutableState<Boolean>, sequence: MutableIntState,
    current: MutableState<Map<String, Any?>>, model: ClinicModel, uiState: UiState,
    audio: MutableState<Map<String, Any?>>
) { preparing.value=false; sequence.intValue += 1; EvidencePlayback.clear()
    // The chapter index is read as a number and truncated to Int, so 2.0 or 2.7 both request
    // chapter 2.
    audio.value=call(model,uiState,"audio",mapOf("searchId" to text(current.value,"id"),"chapter" to number(c,"index").toInt())) }
