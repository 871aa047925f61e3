/*
 * Sets the public base address used for email action links, and rewrites https links on two known
 * hosts onto that address while keeping the path, query and fragment.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.auth.ActionCodeSettings
import java.net.URI

const val PUBLIC_APP_URL = "https://portal.example"

fun emailActionSettings(): ActionCodeSettings = ActionCodeSettings.newBuilder()
    .setUrl("$PUBLIC_APP_URL/app.html")
    .setHandleCodeInApp(false)
    .build()

fun publicLink(value: String): String = runCatching {
    val uri = URI(value)
    // Other schemes, other hosts and unparsable values are returned unchanged.
    if (uri.scheme != "https" || uri.host !in listOf(
            "portal-demo.web-app.example",
            "portal-demo.firebaseapp.example"
        )
    ) return@runCatching value
    "$PUBLIC_APP_URL${uri.rawPath}${uri.rawQuery?.let { "?$it" }.orEmpty()}${uri.rawFragment?.let { "#$it" }.orEmpty()}"
}.getOrDefault(value)
