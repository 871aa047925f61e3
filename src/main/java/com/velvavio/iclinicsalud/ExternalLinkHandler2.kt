/*
 * Holds a context so that one string argument can be passed on to clinicAppExternal.
 */
package com.velvavio.iclinicsalud

import android.content.Context

internal class ExternalLinkHandler2(private val context: Context): (String) -> Unit {
    override fun invoke(url: String) {
        clinicAppExternal(context, url)
    }
}
