/*
 * Opens the URL held in the given Compose state through the UriHandler.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

private suspend fun openLink(uriHandler: UriHandler, url: MutableState<String>) {
    uriHandler.openUri(url.value)
}
