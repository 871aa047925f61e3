/*
 * Walks the native demo's commerce features: warehouse stock and products, patient orders from the
 * shop, and invoices from draft through issue, payment, PDF export and rectification. Helpers sign
 * in as a demo role and reach the warehouse page or the patient shop, and the tests chain them, so
 * the professional's checks see the orders the patient placed earlier in that test. Counts of
 * matching texts check how many orders are in each state, and exports are checked through the
 * chooser intent and the file left in the cache.
 */
package com.velvavio.iclinicsalud

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The warehouse, the patients' orders, the patient shop and the invoices, in the native demo. */
@RunWith(RobolectricTestRunner::class)
class CommerceScreensTest {
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }

    @After
    fun settle() = ComposeScreen.settle()

    /**
     * Counts every on-screen text containing the fragment, so one text that contains it twice
     * still counts once.
     */
    private fun count(text: String) = screen.texts().count { text in it }

    private fun warehouse() {
        screen.enter("Profesional")
        screen.click("Fisioterapia")
        screen.click("Configuración")
        screen.click("Facturas y almacén")
    }

    /** The demo patient orders one band per order from the physiotherapy shop, then leaves. */
    private fun order(times: Int) {
        screen.enter("Paciente")
        screen.click("Tienda")
        screen.click("Clínica Horizonte · Fisioterapia")
        // Each pass orders one band and saves, so order(2) leaves two separate orders.
        repeat(times) { screen.click("Pedir"); screen.click("Guardar") }
    }

    private fun saleDraft() {
        screen.click("Factura de venta")
        screen.type("Cliente", "Ana García")
        screen.type("Descripción · línea 1", "Sesión de fisioterapia")
        screen.type("Precio (€) · línea 1", "40")
        // The first line is given an exemption code in place of a VAT rate.
        screen.type("IVA (%) o exención (E1…E6) · línea 1", "E1")
    }

    private fun exported(name: String) {
        // Started activities are drained until a chooser is found, so earlier intents do not hide
        // it.
        assertTrue(generateSequence { shadowOf(activity.application).nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER })
        // The exported file must be a PDF left under the cache's exports folder.
        assertTrue(activity.cacheDir.resolve("exports/$name").readText().startsWith("%PDF"))
    }

    @Test
    fun theWarehouseAdjustsStockAddsAProductAndConfiguresTheSpecialty() {
        warehouse()
        screen.shows("Banda elástica")
        screen.shows("Stock: 12")
        screen.click("Editar / ajustar stock")
        // Raising stock from 12 to 15 is logged as "+3 → 15" with the reason given.
        screen.type("Existencias", "15")
        screen.type("Motivo del ajuste", "Recuento")
        screen.click("Guardar")
        screen.shows("Stock: 15")
        screen.shows("Banda elástica · +3 → 15 · Recuento")
        screen.click("Nuevo producto")
        screen.type("Nombre", "Pelota de masaje")
        screen.type("Precio sin IVA (€)", "5")
        screen.type("Existencias", "4")
        screen.click("Guardar")
        // A new product's opening stock is logged as an adjustment from zero.
        screen.shows("Pelota de masaje · +4 → 4")
        screen.click("Configurar")
        screen.click("Sí")
        screen.click("No")
        screen.click("Guardar")
        // The summary shows the two answers given in the configuration dialog.
        screen.shows("Ventas: no · Compras: sí · Almacén: sí")
    }

    @Test
    fun thePatientOrdersTwiceFromACentreAndCancelsAPendingOrder() {
        order(2)
        // Both orders show as separate lines, one band each.
        assertEquals(2, count("Banda elástica × 1 · Clínica Horizonte · Fisioterapia"))
        // Cancelling one of two pending orders leaves exactly one cancelled and one pending.
        screen.click("Cancelar pedido")
        assertEquals(1, count("Cancelada"))
        assertEquals(1, count("Pendiente"))
    }

    @Test
    fun theProfessionalMovesThePatientsOrdersAndReadsTheAlerts() {
        order(2)
        screen.click("Salir")
        warehouse()
        // Two ordered bands take the stock from 12 to 10.
        screen.shows("Stock: 10")
        screen.click("Marcar lista")
        screen.shows("Lista para recoger")
        screen.click("Marcar recogida")
        screen.shows("Recogida")
        screen.click("Cancelar pedido")
        screen.shows("Cancelada")
        // Cancelling an order returns its band, so the stock goes from 10 to 11.
        screen.shows("Stock: 11")
        screen.click("Marcar leído")
        screen.shows("Nuevo pedido para recoger · leído")
    }

    @Test
    fun theInvoicesPageInvoicesAnOrderAndTakesASaleFromDraftToRectification() {
        order(1)
        screen.click("Salir")
        warehouse()
        screen.click("Marcar lista")
        screen.click("Marcar recogida")
        screen.click("Facturas")
        screen.click("Facturar pedido")
        screen.click("Guardar")
        // The invoiced order is billed to the demo patient's account.
        screen.shows("paciente@demo.test · ")
        saleDraft()
        screen.click("Añadir línea")
        screen.type("Descripción · línea 2", "Banda elástica")
        screen.type("Precio (€) · línea 2", "10")
        screen.type("Descuento (%) · línea 2", "10")
        screen.type("Retención (%)", "15")
        screen.click("Guardar borrador")
        // The second line carries a 10% discount and the invoice a 15% withholding; the total
        // reflects both.
        screen.shows("Total 43.54 €")
        screen.click("Editar borrador")
        screen.type("Cantidad · línea 2", "2")
        // Cancelling with an unsaved edit asks before discarding, and choosing to keep editing
        // holds on to the new quantity.
        screen.click("Cancelar")
        screen.shows("¿Descartar el borrador sin guardar?")
        screen.click("Seguir editando")
        screen.click("Guardar borrador")
        screen.shows("Total 53.08 €")
        screen.click("Emitir")
        // Issuing gives the sale its number in the demo series.
        screen.shows("Venta DEMO-1")
        screen.click("Registrar cobro")
        screen.click("Guardar")
        screen.shows("Cobrado 53.08 €")
        screen.click("Descargar PDF")
        exported("factura.pdf")
        screen.click("Crear rectificativa")
        screen.type("Motivo", "Importe erróneo")
        screen.click("Guardar")
        // The rectification negates the issued total.
        screen.shows("Total -53.08 €")
        screen.click("Editar perfil de facturación")
        screen.type("Razón social", "Clínica Horizonte SL")
        screen.click("Guardar")
        screen.shows("Clínica Horizonte SL · 00000000T")
        screen.click("Vista previa")
        assertEquals("https://clinic.example/invoice-examples/classic.pdf", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    @Test
    fun aReceiptMustBeASmallPdfAndACertificateAsksForItsPassword() {
        warehouse()
        screen.click("Facturas")
        saleDraft()
        screen.click("Guardar borrador")
        screen.click("Adjuntar justificante")
        // A file named as an image is refused with the PDF-only message.
        screen.pick("justificante.jpg", byteArrayOf(-1, -40, -1))
        screen.shows("Selecciona un PDF de hasta 600 KB")
        screen.click("Adjuntar justificante")
        screen.pick("justificante.pdf", "%PDF-1.4 recibo".toByteArray())
        screen.click("Descargar justificante")
        exported("justificante.pdf")
        screen.click("Subir certificado")
        screen.pick("firma.p12", byteArrayOf(48, 1, 2))
        // A certificate file leads to a password prompt before it is stored.
        screen.shows("Contraseña del certificado")
        screen.type("Contraseña", "secreta")
        screen.click("Guardar")
        // After saving, the password prompt is gone.
        assertEquals(0, count("Contraseña del certificado"))
    }

    @Test
    fun aFiscalRecordAmendmentShowsTheDemosRefusal() {
        warehouse()
        screen.click("Facturas")
        saleDraft()
        screen.click("Guardar borrador")
        screen.click("Emitir")
        screen.click("Subsanar registro")
        screen.type("Motivo", "Destinatario erróneo")
        screen.click("Guardar")
        // The demo rejects an amendment to the fiscal record with its not-available message.
        screen.shows("Operación no disponible en esta demo")
    }
}
