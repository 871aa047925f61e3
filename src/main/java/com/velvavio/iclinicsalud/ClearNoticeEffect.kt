package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Clears the message input once the send confirmation notice is shown
fun clearNoticeEffect(sState: State<UiState>, textState: MutableState<String>) {
    // Only these two exact texts match, so any other wording leaves the typed text as it is.
    if (currentUiState(sState = sState).notice == "Mensaje enviado" || currentUiState(sState = sState).notice == "Mensaje de demostración enviado") {
        setText(textState = textState, value = "")
    }
}
