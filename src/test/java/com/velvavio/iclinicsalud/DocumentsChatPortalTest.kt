/*
 * Runs the demo's record, document, chat and patient portal flows through ComposeScreen, then
 * checks the screen, the store and the share sheet. Files come in through pick, which answers the
 * app's last file picker request. They go out through the chooser intent that shared() takes from
 * the activity's started intents. clickLast, dialog and sign cover what ComposeScreen lacks: the
 * last of several controls with the same label, the topmost window's Compose root, and a signature
 * drawn as raw touch events on that root's view.
 */
package com.velvavio.iclinicsalud

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Patient files and documents, accesses and transfers, chats and the patient portal, in the demo. */
@RunWith(RobolectricTestRunner::class)
class DocumentsChatPortalTest {
    /**
     * Each test instance launches its own activity.
     */
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }
    /**
     * Ten bytes picked under a .png name; the test checks only that the upload is accepted and
     * listed.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2)
    /**
     * Bytes picked under .pdf names for the record and chat uploads.
     */
    private val pdf = "%PDF-1.4 demo".toByteArray()
    /**
     * Title of the report that patient accesses list; count matches it exactly.
     */
    private val report = "Informe de seguimiento · DEMO"

    @After
    fun settle() = ComposeScreen.settle()

    /**
     * Counts texts equal to the argument, unlike shows, which matches substrings.
     */
    private fun count(text: String) = screen.texts().count { text == it }
    /** The name of the file that the last export handed to the share sheet. */
    private fun shared() = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment

    /**
     * Opens the first patient record of the given specialty; a role must already have been
     * entered.
     */
    private fun anasRecord(specialty: String = "Fisioterapia") {
        screen.click(specialty)
        screen.click("Pacientes")
        screen.click("Abrir ficha")
    }

    private fun choose(current: String, next: String) { screen.click(current); screen.click(next) }

    /**
     * Takes the last clickable node whose Text equals the label, where click takes the first
     * enabled one; here that reaches the most recently listed file. It does not check Disabled.
     */
    private fun clickLast(label: String) {
        screen.nodes(merged = true).last { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeScreen.settle()
    }

    /** The Compose root in the topmost window (the open dialog). */
    private fun dialog(v: View = WindowManagerGlobal.getInstance().windowViews.last()): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { dialog(g.getChildAt(it)) } }

    /** Scrolls the open dialog to its end and drags a finger across the signature canvas above "Borrar firma". */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    private fun sign() {
        // Scrolls the first scrollable node, searching the topmost window first, by 5000 pixels
        // down, so the canvas near the end of the dialog is laid out.
        screen.nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 5000f)
        // Ten settles, fifty 20 ms looper steps, give the scroll time to apply.
        repeat(10) { ComposeScreen.settle() }
        // Measuring and laying out the dialog root now makes positionInWindow below reflect the
        // scrolled position.
        dialog()!!.measureAndLayoutForTest()
        // The Borrar firma label sits just below the canvas, so points above it fall on the
        // canvas.
        val below = screen.nodes().first { "Borrar firma" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.positionInWindow
        val start = SystemClock.uptimeMillis()
        // Sends down, three moves and up, 20 ms apart. Step i is at x + 40·i and 40 + 15·i pixels
        // above the label, so the stroke runs from (x, y − 40) to (x + 160, y − 100).
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            dialog()!!.view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, below.x + i * 40f, below.y - 40f - i * 15f, 0))
        }
        // Lets the stroke reach composition before Confirmar firma is pressed.
        ComposeScreen.settle()
    }

    @Test
    fun theRecordUploadsListsAndOpensFiles() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Archivos")
        screen.click("Subir archivo · PDF, PNG o JPG")
        // pick answers the picker that the click above opened.
        screen.pick("rodilla.png", png)
        screen.shows("Documentos clínicos")
        screen.click("Subir archivo · PDF, PNG o JPG")
        screen.pick("analitica.pdf", pdf)
        listOf("rodilla.png", "analitica.pdf").forEach(screen::shows)
        // The last Abrir / guardar belongs to the file uploaded second, which must reach the share
        // sheet under its own name.
        clickLast("Abrir / guardar")
        assertEquals("analitica.pdf", shared())
        // The first file's button must instead open a view that offers Restablecer zoom.
        screen.click("Abrir / guardar")
        screen.shows("Restablecer zoom")
    }

    @Test
    fun aFileOfAnotherTypeIsRefused() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Archivos")
        screen.click("Subir archivo · PDF, PNG o JPG")
        screen.pick("notas.txt", "hola".toByteArray())
        screen.shows("Solo se admiten PDF, PNG o JPG")
        // After the refusal, nothing may be stored under the workspace's files.
        assertTrue(DemoStore(activity).list("workspaces/demo-clinic_fisioterapia/files").isEmpty())
    }

    @Test
    fun theReportDownloadsAsAPdfAndGoesOutByEmail() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Documentos")
        screen.shows("Documento ficticio para probar la revisión, el envío y la descarga.")
        screen.click("Descargar PDF")
        // The download must reach the chooser as report.pdf.
        assertEquals("report.pdf", shared())
        screen.click("Preparar envío por correo")
        screen.shows("Revisar informe")
        screen.shows("Para: paciente@demo.test")
        screen.click("Enviar por correo")
        // Sending closes the review and reports that the report was sent.
        screen.hides("Revisar informe")
        screen.shows("Informe enviado por correo")
    }

    @Test
    fun anAccessForThePatientListsWithItsReportAndIsRevoked() {
        screen.enter("Profesional")
        anasRecord()
        // The record starts with one access for the demo patient account.
        assertEquals(1, count("Cuenta: demo-patient"))
        // Two new shared accesses raise the count from 1 to 3, and the report title then appears
        // twice.
        repeat(2) {
            screen.click("Crear acceso")
            choose("No compartir", "Compartir")
            screen.click("Guardar")
        }
        assertEquals(3, count("Cuenta: demo-patient"))
        assertEquals(2, count(report))
        // Revoking one access, after confirmation, leaves two on screen and two shares stored for
        // the workspace.
        screen.click("Retirar acceso")
        screen.click("Confirmar")
        assertEquals(2, count("Cuenta: demo-patient"))
        assertEquals(2, DemoStore(activity).list("shares", "workspace", "demo-clinic_fisioterapia").size)
    }

    @Test
    fun aDocumentSentToNutritionOpensThereAndLinksToItsPatient() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Compartir documento con otra especialidad")
        // The target specialty goes from Ginecología to Nutrición, and the status goes from
        // Pendiente de revisar to Confirmado.
        choose("Ginecología", "Nutrición")
        choose("Pendiente de revisar", "Confirmado")
        screen.click("Guardar")
        screen.shows("Fisioterapia → Nutrición")
        screen.click("Inicio")
        // Inicio returns to the specialty list, so the first patient record under Nutrición can be
        // opened, and the shared document must be listed there.
        anasRecord("Nutrición")
        screen.shows("Fisioterapia → Nutrición")
        screen.click("Abrir documento")
        screen.shows("Documento ficticio para probar la revisión, el envío y la descarga.")
        screen.click("Cerrar")
        screen.click("Vincular a ficha propia")
        choose("Pendiente", "Confirmado")
        screen.click("Guardar")
        // Linking stores demo-nutricion as the share's target patient; single() fails unless
        // exactly one share exists.
        assertEquals("demo-nutricion", text(DemoStore(activity).list("specialtyDocumentShares").single(), "targetPatient"))
    }

    @Test
    fun aChatCarriesTheProfessionalsMessageAndFileAndThePatientsReply() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Chats")
        screen.click("Abrir chat")
        screen.type("Mensaje", "¿Qué tal la rodilla?")
        screen.click("Enviar mensaje")
        // count requires the message to appear exactly once after sending.
        assertEquals(1, count("¿Qué tal la rodilla?"))
        screen.click("Enviar archivo · PDF, PNG o JPG")
        screen.pick("pauta.pdf", pdf)
        // The file's button in the chat must hand pauta.pdf to the share sheet.
        screen.click("Abrir pauta.pdf")
        assertEquals("pauta.pdf", shared())
        screen.click("Salir")
        screen.enter("Paciente")
        screen.click("Portal del paciente")
        screen.click("Abrir chat")
        screen.shows("¿Qué tal la rodilla?")
        screen.type("Mensaje", "Mucho mejor")
        screen.click("Enviar mensaje")
        // The patient must see both the reply and the professional's file.
        listOf("Mucho mejor", "Abrir pauta.pdf").forEach(screen::shows)
    }

    @Test
    fun anEmptyMessageIsRefused() {
        screen.enter("Profesional")
        anasRecord()
        screen.click("Chats")
        screen.click("Abrir chat")
        // Sending with nothing typed shows the length hint and leaves the chat empty.
        screen.click("Enviar mensaje")
        screen.shows("Escribe hasta 4.000 caracteres")
        screen.shows("Todavía no hay mensajes.")
    }

    @Test
    fun thePortalListsTheCentresAndTheSharedReportSignsAndDownloads() {
        screen.enter("Paciente")
        screen.click("Portal del paciente")
        // The portal must list the clinic's two specialties and the independent practice.
        listOf("Clínica Horizonte · Fisioterapia", "Clínica Horizonte · Nutrición", "Consulta de Laura · DEMO · Fisioterapia").forEach(screen::shows)
        screen.click("Firmar")
        screen.type("Nombre y apellidos del firmante", "Ana García")
        // toggle(0) takes the first toggleable control, searching the topmost window first, so it
        // is a control in the open signing dialog.
        screen.toggle(0)
        sign()
        screen.click("Confirmar firma")
        screen.shows("Documento firmado")
        // Opening the signing flow again must report that the document is already signed.
        screen.click("Firmar")
        screen.shows("Documento ya firmado")
        screen.click("Descargar PDF")
        // The signed document must be shared as documento-firmado.pdf.
        assertEquals("documento-firmado.pdf", shared())
    }
}
