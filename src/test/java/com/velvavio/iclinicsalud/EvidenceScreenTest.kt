/*
 * Opens the professional demo's Evidencia section and checks its forms, the refusal text and the
 * PDF upload path. upload picks a file and checks that the app started EvidenceUploadService. It
 * then builds and runs that service with the same intent inside the test, so the service's outcome
 * reaches the screen, where waitFor polls for it.
 */
package com.velvavio.iclinicsalud

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The evidence section of the professional demo; the demo refuses every clinicalEvidence call. */
@RunWith(RobolectricTestRunner::class)
class EvidenceScreenTest {
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }
    /**
     * Substring of the refusal message; shows matches it inside longer texts.
     */
    private val refusal = "todavía no está disponible"

    @After
    fun settle() = ComposeScreen.settle()

    private fun evidence() {
        screen.enter("Profesional")
        screen.click("Fisioterapia")
        screen.click("Evidencia")
    }

    /** Picks the file, sees that it started the upload service, and runs the service. */
    private fun upload(name: String, bytes: ByteArray) {
        screen.click("Subir estudio PDF (hasta 50 MB)")
        screen.pick(name, bytes)
        screen.shows("Preparando PDF…")
        // nextStartedService returns the intent that the picked file must have started.
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(EvidenceUploadService::class.java.name, started.component?.className)
        // Robolectric records started services without running them, so the service is built from
        // the same intent and its start command is run here.
        Robolectric.buildService(EvidenceUploadService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun theSectionOpensWithItsFormsAndShowsTheRefusal() {
        evidence()
        listOf("Pregunta clínica", "Mi historial", "Resumen semanal", "Mis trabajos científicos", "Estudios", refusal).forEach(screen::shows)
        screen.type("Pregunta", "¿Reduce el ejercicio el dolor lumbar crónico?")
        screen.click("Opciones avanzadas (opcional)")
        screen.shows("Términos de búsqueda")
        screen.click("Buscar evidencia")
        screen.shows(refusal)
    }

    @Test
    fun aPickedPdfStartsTheUploadServiceAndItsFailureShows() {
        evidence()
        upload("estudio.pdf", "%PDF-1.7 estudio".toByteArray())
        // The failure arrives from background work, so waitFor polls up to 200 times instead of
        // checking once.
        screen.waitFor("No se pudo completar la subida o el análisis")
    }

    @Test
    fun aFileThatIsNoPdfOrOver50MbIsRefusedBeforeAnyCall() {
        evidence()
        upload("notas.txt", "texto".toByteArray())
        screen.waitFor("Selecciona un PDF válido de hasta 50 MB.")
        // 52,428,801 bytes, one over 50 MiB, with a %PDF- header, so only the size can cause the
        // refusal.
        upload("grande.pdf", ByteArray(50 * 1024 * 1024 + 1).also { "%PDF-".toByteArray().copyInto(it) })
        screen.waitFor("Selecciona un PDF válido de hasta 50 MB.")
        // Neither refusal may lead to the upload failure message.
        screen.hides("No se pudo completar la subida")
    }
}
