package com.velvavio.iclinicsalud

internal suspend fun ClinicModel.portalFile(share: Map<String, Any?>, file: Map<String, Any?>, token: Int, ready: (Map<String, Any?>, ByteArray) -> Unit) {
    // Only files listed in the share's fileIds may be downloaded.
    require(file.text("id") in share.strings("fileIds"))
    val (metadata, bytes) = repo.downloadFile(share.text("workspace"), file.text("id"))
    // The result is dropped if epoch changed during the download.
    if (token == epoch) ready(metadata, bytes)
}
