/*
 * Pairs one speaker label with the indices of its transcript segments.
 */
package com.velvavio.iclinicsalud

data class DictationVoice(val speaker: String, val indices: List<Int>)
