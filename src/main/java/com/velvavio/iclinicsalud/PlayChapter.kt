package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Stops the current playback, requests the audio of the chosen chapter and plays it; a reply that
// comes after another result or a stop is dropped, as in loadAudio.
internal suspend fun playChapter(
    c: Map<String, Any?>, preparing: MutableState<Boolean>, sequence: MutableIntState,
    current: MutableState<Map<String, Any?>>, model: ClinicModel, uiState: UiState,
    audio: MutableState<Map<String, Any?>>
) { preparing.value=false; sequence.intValue += 1; EvidencePlayback.clear(); val token = sequence.intValue
    // The chapter index is read as a number and truncated to Int, so 2.0 or 2.7 both request
    // chapter 2.
    val result=call(model,uiState,"audio",mapOf("searchId" to text(current.value,"id"),"chapter" to number(c,"index").toInt()))
    if (sequence.intValue != token) return
    audio.value=result; EvidencePlayback.load(Base64.decode(text(result,"content"), Base64.DEFAULT), "${text(current.value,"id")}:${number(c,"index").toInt()}", autoPlay = true) }
