package com.velvavio.iclinicsalud

import android.util.Base64

import androidx.compose.runtime.MutableState

/**
 * Sends the selected certificate file as base64 together with its passphrase,
 * then zeroes the bytes and clears the selection, whether or not the call succeeds.
 */
internal suspend fun uploadCertificate(
    f: Map<String, String>,
    certificate: MutableState<ByteArray?>,
    repo: Repository,
    w: String,
    org: String,
) {
    try {
        // With nothing selected this throws NullPointerException, and the finally block still
        // runs.
        val pfx = certificate.value!!
        commerceScreenCall(
            repo, w, org, "certificate",
            mapOf(
                "pfxBase64" to Base64.encodeToString(pfx, Base64.NO_WRAP),
                "passphrase" to f["pass"],
                "fileName" to "certificado.p12",
            ),
        )
    } finally {
        // Fill before nulling so the array contents are wiped, not just dropped.
        certificate.value?.fill(0)
        certificate.value = null
    }
}
