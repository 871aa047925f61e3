/*
 * Reads the picked content URI and handles it one of two ways. When attachment holds a pending
 * record, the file must be a small PDF and is sent as base64 through the commerce "attachment"
 * call. Otherwise the bytes are kept as a certificate and a password form opens.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState

/** Lee el archivo elegido: un PDF adjunto si hay un adjunto pendiente, si no un certificado. */
internal suspend fun pickCommerceFile(
    context: Context,
    uri: Uri,
    f: FeatureState,
    attachment: MutableState<Map<String, Any?>?>,
    repo: Repository,
    w: String,
    org: String,
    cert: MutableState<ByteArray?>,
    save: MutableState<suspend (Map<String, String>, String) -> Unit>,
    form: MutableState<Pair<String, List<Input>>?>
) {
    val bytes = context.contentResolver.openInputStream(uri)?.use {
        // Reading one byte past the 1_048_576 limit shows that a file is too large without reading
        // all of it.
        it.readNBytes(1_048_577)
    } ?: error("Archivo no disponible")
    attachment.value?.let {
        // PDFs must be at most 614_400 bytes and start with "%PDF-".
        require(bytes.size <= 614_400 && bytes.take(5).toByteArray().contentEquals("%PDF-".toByteArray())) {
            "Selecciona un PDF de hasta 600 KB"
        }
        val body = mapOf(
            "id" to text(it, "id"),
            "data" to Base64.encodeToString(bytes, Base64.NO_WRAP)
        )
        commerceScreenCall(repo, w, org, "attachment", body)
        // The pending attachment is cleared only after the call returns without throwing.
        attachment.value = null
        f.saved()
        return
    }
    require(bytes.size <= 1_048_576) { "Certificado de hasta 1 MB" }
    cert.value = bytes
    // The password form's saver comes from certPassSaver and works with the bytes held in cert.
    editCommerceForm(
        save, form, "Contraseña del certificado",
        listOf(Input("pass", "Contraseña", secret = true)),
        certPassSaver(cert, repo, w, org)
    )
}
