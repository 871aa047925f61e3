/*
 * Drives the professional demo's patient screens through ComposeScreen by their visible Spanish
 * labels. Each test opens the Fisioterapia patients list and then adds a patient, saves record
 * entries, books from a record or edits data. It then checks the texts on screen and, in one case,
 * the documents DemoStore lists. The activity and screen are fields, so JUnit builds a fresh pair
 * for every test, and settle runs after each one. The helpers patients and anasRecord hold the
 * click path that the tests start from.
 */
package com.velvavio.iclinicsalud

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The patients list, a new patient, the record and its history, in the professional demo. */
@RunWith(RobolectricTestRunner::class)
class PatientScreensTest {
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }
    /**
     * Label of the demo patient already in the list; the list and agenda checks look for it
     * exactly as written.
     */
    private val ana = "Ana García · ejemplo ficticio"

    @After
    fun settle() = ComposeScreen.settle()

    private fun patients() {
        screen.enter("Profesional")
        screen.click("Fisioterapia")
        screen.click("Pacientes")
    }

    /**
     * Opens a record straight from the list with 'Abrir ficha'. The tests treat it as Ana's, since
     * she is the only patient the specialty holds before a test adds one.
     */
    private fun anasRecord() {
        patients()
        screen.click("Abrir ficha")
    }

    @Test
    fun theListShowsTheSpecialtysPatientsAndANewOneJoinsIt() {
        patients()
        screen.shows(ana)
        screen.click("Nuevo paciente")
        screen.type("Nombre", "Luis Pérez")
        screen.type("Motivo de consulta", "Esguince de tobillo")
        screen.click("Guardar")
        screen.shows("Motivo de consulta: Esguince de tobillo")
        screen.click("Pacientes")
        screen.shows("Luis Pérez")
        screen.shows(ana)
    }

    @Test
    fun aNewPatientWithoutANameIsRefused() {
        patients()
        screen.click("Nuevo paciente")
        screen.click("Guardar")
        screen.shows("Indica el nombre del paciente")
        // Exactly one document under the Fisioterapia patients path, so the refused save wrote
        // nothing.
        assertEquals(1, DemoStore(activity).list("workspaces/demo-clinic_fisioterapia/patients").size)
    }

    @Test
    fun theRecordShowsItsSectionsAndKeepsANewNoteMeasureAndGoal() {
        anasRecord()
        listOf("Motivo y objetivos", "Valoración fisioterapéutica", "Evolución de fisioterapia", "Plan de ejercicios", "Mediciones", "Zona lumbar · posterior: 4/10").forEach(screen::shows)
        screen.click("Nuevo registro · Evolución")
        screen.type("Título", "Revisión de la semana")
        // The field label comes from SpecialtySchema, the first field of the Fisioterapia 'follow'
        // form, so the test keeps up with the schema instead of a literal.
        screen.type(SpecialtySchema.fields("Fisioterapia", "follow").first(), "Menos dolor al agacharse")
        screen.click("Guardar")
        screen.click("Registrar medición")
        screen.type("Valor", "2")
        screen.click("Guardar")
        screen.click("Añadir objetivo")
        screen.type("Objetivo", "Caminar 30 minutos")
        screen.click("Guardar")
        // Leaving for the list and reopening the record checks that the three entries were kept,
        // not just shown on the form.
        screen.click("Pacientes")
        screen.click("Abrir ficha")
        listOf("Revisión de la semana", "Menos dolor al agacharse", "Caminar 30 minutos").forEach(screen::shows)
        // The measure typed as '2' comes back as text starting '2.0 ', so it is stored as a
        // number; what follows the space is not checked.
        assertTrue(screen.texts().any { it.startsWith("2.0 ") })
    }

    @Test
    fun aLibraryExerciseJoinsThePlansAndABookingReachesTheAgenda() {
        anasRecord()
        screen.click("Añadir desde la biblioteca")
        screen.click("Seleccionar")
        screen.click("Puente de glúteos")
        screen.click("Guardar")
        screen.shows("Puente de glúteos · ")
        screen.click("Agendar cita para este paciente")
        screen.type("Fecha", "2030-01-07")
        screen.click("Seleccionar")
        screen.click("10:00")
        screen.click("Guardar")
        // After saving, the date is set again so that the listing for 2030-01-07 shows the 10:00
        // booking with Ana's label.
        screen.type("Fecha", "2030-01-07")
        screen.shows("10:00 · $ana")
    }

    @Test
    fun theHistoryListsEachSavedVersionNewestFirst() {
        anasRecord()
        screen.click("Editar datos")
        screen.type("Teléfono", "600 000 202")
        screen.click("Guardar")
        screen.click("Guardar mapa en historial")
        screen.click("Historial")
        // After two saves, the data edit and then the map, the lines starting 'Versión ' must be
        // exactly 'Versión 3' then 'Versión 2', in screen order.
        assertEquals(listOf("Versión 3", "Versión 2"), screen.texts().filter { it.startsWith("Versión ") })
        screen.click("Volver a la ficha")
        screen.shows("Teléfono: 600 000 202")
    }
}
