/*
 * Builds a handler for info and bytes that forwards them, along with the captured photoState,
 * context and model, to clinicAppExport.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import androidx.compose.runtime.MutableState

fun exportCallback4(photoState: MutableState<Pair<Map<String, Any>, ByteArray?>?>, context: Context, model: ClinicModel): (Map<String, Any>, ByteArray) -> Unit {
    return { info: Map<String, Any>, bytes: ByteArray ->
        clinicAppExport(photoState = photoState, context = context, model = model, info = info, bytes = bytes)
    }
}
