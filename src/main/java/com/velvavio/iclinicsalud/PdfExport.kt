/*
 * Builds a printable text summary of an invoice map and renders text as a multi-page PDF. The PDF
 * can end with an optional QR code and a hand-drawn signature. recordPdf keeps the page counter,
 * the open page and the vertical cursor y as shared state. Its nested start() finishes the open
 * page, opens the next 595x842 page and redraws the title. start() must run before anything is
 * drawn, so every block first checks y and calls it when the block would not fit.
 */
package com.velvavio.iclinicsalud

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream

fun invoiceText(i: Map<String, Any?>): String = buildString {
    if (i.text("environment") == "test") appendLine("PRUEBA · SIN VALIDEZ FISCAL")
    appendLine("Fecha: ${i.text("date")} · Vencimiento: ${i.text("dueDate")}")
    // Prints the issuer block and then the recipient block, each as name, tax ID and address on
    // separate lines.
    listOf("issuer" to "Emisor", "recipient" to "Destinatario").forEach { (key, label) ->
        i.obj(key).let { appendLine("$label: ${it.text("name")}\nNIF: ${it.text("taxId")}\n${it.text("address")}") }
    }
    i.rows("items").forEach { line ->
        appendLine("${line.text("description")} · ${line.number("quantity")} uds. · ${line["unit"].money()} · IVA ${line.text("exemption").ifBlank { "${line.number("rate")} %" }} · Base ${line["base"].money()}")
    }
    appendLine("Base: ${i["base"].money()} · IVA: ${i["tax"].money()} · Retención: ${i["retention"].money()}")
    appendLine("TOTAL: ${i["payable"].money()}\n${i.text("notes")}")
    if (i.text("qrUrl").isNotBlank()) appendLine("Verificación AEAT: ${i.text("qrUrl")}")
}

fun recordPdf(title: String, text: String, qr: String = "", signature: Map<String, Any?> = emptyMap()): ByteArray {
    val document = PdfDocument(); val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(24, 63, 70); textSize = 11f }
    var page = 0; var current: PdfDocument.Page? = null; var y = 40f
    fun start() {
        // PdfDocument needs the open page finished before another one can be started.
        current?.let(document::finishPage)
        page++
        current = document.startPage(PdfDocument.PageInfo.Builder(595, 842, page).create())
        y = 40f
        // Titles are cut to 65 characters and drawn at 17pt, so body text starts at y = 70.
        paint.textSize = 17f; current!!.canvas.drawText(title.take(65), 40f, y, paint); paint.textSize = 11f; y += 30f
    }
    start()
    text.lines().forEach { line ->
        var rest = line
        do {
            if (y > 790f) start()
            // The 515 width is the page width minus two 40-point margins. Forcing at least one
            // character keeps the loop moving when a glyph is wider than the line. An empty line
            // gives 0, draws nothing and still advances y, which leaves a blank line.
            val count = paint.breakText(rest, true, 515f, null).coerceAtLeast(1).coerceAtMost(rest.length)
            current!!.canvas.drawText(rest.take(count), 40f, y, paint); y += 17f; rest = rest.drop(count)
        } while (rest.isNotEmpty())
    }
    if (qr.isNotBlank()) {
        // The 150-point code plus its 10-point gap, starting at 620, ends by 780, within the 790
        // limit.
        if (y > 620f) start()
        val matrix = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 150, 150)
        val bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)
        for (x in 0 until 150) for (qrY in 0 until 150) bitmap.setPixel(x, qrY, if (matrix[x, qrY]) Color.BLACK else Color.WHITE)
        current!!.canvas.drawBitmap(bitmap, 40f, y, null); bitmap.recycle(); y += 160f
    }
    if (signature.isNotEmpty()) {
        // Two 20-point text lines plus the 150-point drawing box fit below 560.
        if (y > 560f) start()
        current!!.canvas.drawText("Firmado por: ${signature.text("signerName")}", 40f, y, paint); y += 20f
        current!!.canvas.drawText("Fecha: ${signature["at"].toString().take(65)}", 40f, y, paint); y += 20f
        paint.strokeWidth = 2f
        // A stroke is either a map with "points" of {x, y} maps or a list of [x, y] pairs; coordinates are scaled into a 400x150 box.
        ((signature["strokes"] as? List<*> ?: emptyList<Any>()).flatMap { stroke ->
            if (stroke is Map<*, *>) {
                (stroke["points"] as? List<*> ?: emptyList<Any>()).mapNotNull { point ->
                    (point as? Map<*, *>)?.let { ((it["x"] as? Number)?.toFloat() ?: 0f) to ((it["y"] as? Number)?.toFloat() ?: 0f) }
                }
            } else {
                (stroke as? List<*> ?: emptyList<Any>()).mapNotNull { point ->
                    (point as? List<*>)?.takeIf { it.size == 2 }?.let { ((it[0] as? Number)?.toFloat() ?: 0f) to ((it[1] as? Number)?.toFloat() ?: 0f) }
                }
            }.zipWithNext()
        }).forEach { (a, b) -> current!!.canvas.drawLine(40f + a.first * 400f, y + a.second * 150f, 40f + b.first * 400f, y + b.second * 150f, paint) }
    }
    current?.let(document::finishPage)
    // The document is written to the stream and closed before the bytes are read out.
    return ByteArrayOutputStream().use { document.writeTo(it); document.close(); it.toByteArray() }
}
