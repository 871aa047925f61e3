package com.velvavio.iclinicsalud

import android.util.Base64
import java.security.MessageDigest

fun digest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun encodeFile(name: String, bytes: ByteArray): Map<String, Any?> {
    // 4_194_304 bytes is 4 MiB; empty files are rejected too.
    require(bytes.isNotEmpty() && bytes.size <= 4_194_304) {
        "Selecciona un archivo de hasta 4 MB"
    }
    // Detect the type from the file's magic bytes
    val mime = when {
        bytes.take(5).toByteArray()
            .contentEquals("%PDF-".toByteArray()) -> "application/pdf"

        bytes.take(8)
            .toByteArray()
            .contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"

        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
        else -> error("Solo se admiten PDF, PNG o JPG")
    }
    val expected = when (mime) {
        "application/pdf" -> ".*\\.pdf"
        "image/png" -> ".*\\.png"
        else -> ".*\\.jpe?g"
    }
    // The extension must fit the detected type, so a PNG named .pdf fails; path separators are
    // refused.
    require(
        name.matches(Regex(expected, RegexOption.IGNORE_CASE)) &&
                '/' !in name && '\\' !in name
    ) { "Nombre y contenido de archivo no coinciden" }
    // Split into Base64 chunks of 96 KiB each
    val chunks = (bytes.indices step 98_304).map { start ->
        Base64.encodeToString(
            bytes.copyOfRange(start, minOf(start + 98_304, bytes.size)), Base64.NO_WRAP
        )
    }
    return mapOf(
        "name" to name, "size" to bytes.size, "mime" to mime,
        "sha256" to digest(bytes), "chunks" to chunks
    )
}

fun decodeFile(meta: Map<String, Any?>, chunks: List<String>): ByteArray {
    require(chunks.size == meta.number("chunkCount")) { "Archivo incompleto" }
    val joined = chunks.flatMap { Base64.decode(it, Base64.DEFAULT).toList() }.toByteArray()
    // digest yields lowercase hex, so the stored sha256 must be lowercase to match.
    require(
        joined.size == meta.number("size") && digest(joined) == meta.text("sha256")
    ) { "No se pudo verificar el archivo" }
    return joined
}
