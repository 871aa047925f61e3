/*
 * Wraps a photo state holder, context and model as a two-argument callable that passes each map
 * and byte array on to clinicAppExport.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ExportPhotoHandler2(
    private val photoState: MutableState<Pair<Map<String,Any?>, ByteArray>?>,
    private val context: Context, private val model: ClinicModel
): (Map<String, Any?>, ByteArray) -> Unit {
    override fun invoke(info: Map<String, Any?>, bytes: ByteArray) {
        clinicAppExport(photoState, context, model, info, bytes)
    }
}
