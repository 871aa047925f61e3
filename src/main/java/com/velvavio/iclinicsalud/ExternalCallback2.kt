/*
 * Binds a context so that each url given to the handler goes to clinicAppExternal.
 */
package com.velvavio.iclinicsalud

import android.content.Context

fun externalCallback2(context: Context): (String) -> Unit = { url: String -> clinicAppExternal(context, url) }
