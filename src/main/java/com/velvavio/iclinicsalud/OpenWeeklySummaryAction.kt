/*
 * Opens the last weekly search by fetching it with the get action using weekly's lastSearchId. The
 * response is passed to receive along with the summary view's state holders. The view then
 * switches to the summary tab and loads audio if the item is ready.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenWeeklySummaryAction(
    private val weekly: MutableState<Map<String, Any?>>,
    private val model: ClinicModel, private val s: UiState, private val preparing: MutableState<Boolean>,
    private val sequence: MutableIntState, private val ocrReviewed: MutableState<Boolean>,
    private val audio: MutableState<Map<String, Any?>>, private val audioChapters: MutableState<List<Map<String, Any?>>>,
    private val current: MutableState<Map<String, Any?>>,
    private val rows: MutableState<List<Map<String, Any?>>>, private val max: MutableIntState,
    private val selected: MutableState<Set<String>>, private val title: MutableState<String>,
    private val history: MutableState<List<Map<String, Any?>>>, private val tab: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        receive(
            preparing,
            sequence,
            ocrReviewed,
            audio,
            audioChapters,
            current,
            rows,
            max,
            selected,
            title,
            history,
            call(
                model,
                s,
                "get",
                mapOf("searchId" to weekly.value.text("lastSearchId"))
            )
        )
        tab.value = "summary"
        // current is read after receive has run, so this check sees whatever receive left there;
        // audio loads only when audioStatus is exactly ready.
        if (current.value.text("audioStatus") == "ready") loadAudio(preparing, sequence, current, model, s, audio)
    }
}
