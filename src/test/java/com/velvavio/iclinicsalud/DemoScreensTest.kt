/*
 * Drives the native demo through ComposeScreen as a user would, then checks what the screen shows
 * and what DemoStore reads back from the stored data. Each test gets a newly launched
 * MainActivity, because JUnit builds a new instance per test and the fields launch it. Helpers
 * enter the professional role and open a Fisioterapia section, or pick an option from a dropdown.
 * click and type need a label that exactly equals a node's text, while shows and hides match
 * substrings of any text on screen. One test calls the ClinicModel repository directly and checks
 * the stored result.
 */
package com.velvavio.iclinicsalud

import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The specialty, clinic and account screens, run in the native demo as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class DemoScreensTest {
    /**
     * Launched as a field initializer, so each test method starts from a new activity with
     * FileProvider's cache cleared and infinite animations switched off.
     */
    private val activity = ComposeScreen.launch().get()
    /**
     * Settling once lets the first composition finish before any test reads the semantics tree.
     */
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }
    /**
     * Storage path prefix for the Fisioterapia workspace of the demo clinic; the asserts below
     * read resources, patients and appointments under it.
     */
    private val workspace = "workspaces/demo-clinic_fisioterapia"

    /** Compose's dispatcher never recovers from a frame that a test left pending. */
    @After
    fun settle() = ComposeScreen.settle()

    private fun count(text: String) = screen.texts().count { it == text }
    /** What the demo stored, read back from its file as the next start reads it. */
    private fun stored() = DemoStore(activity)

    /**
     * Each click settles and then needs its label on screen. click throws NoSuchElementException
     * when no enabled clickable node carries that exact text, so the role, the specialty and the
     * section must be opened in this order.
     */
    private fun physiotherapy(section: String) {
        screen.enter("Profesional")
        screen.click("Fisioterapia")
        screen.click(section)
    }

    /**
     * Opens a dropdown by the value it shows now, then clicks the option. nodes lists the topmost
     * window first, so the option in the open menu is found before any matching label underneath.
     */
    private fun choose(current: String, option: String) {
        screen.click(current)
        screen.click(option)
    }

    @Test
    fun eachNewResourceIsKeptUnderItsOwnId() {
        physiotherapy("Biblioteca")
        // The add dialog runs twice with the same category; seeing both titles afterwards means
        // the second save did not replace the first.
        listOf("Plancha abdominal", "Marcha en puntillas").forEach { title ->
            screen.click("Añadir recurso")
            screen.type("Título", title)
            screen.type("Categoría", "Core")
            screen.click("Guardar")
        }
        screen.shows("Plancha abdominal")
        screen.shows("Marcha en puntillas")
        // stored() builds a new DemoStore on each call, so this reads what was written rather than
        // the screen's state.
        assertTrue(stored().list("$workspace/resources").all { text(it, "id").isNotBlank() })
    }

    @Test
    fun aResourceAssignedToAPatientJoinsTheirPlans() {
        physiotherapy("Biblioteca")
        screen.click("Asignar a paciente")
        // The patient picker reads Seleccionar until a patient is chosen.
        choose("Seleccionar", "Ana García · ejemplo ficticio")
        screen.click("Guardar")
        // The assigned resource must land in the plans of Ana's patient record under the
        // workspace, with an id of its own.
        val plans = rows(stored()["$workspace/patients/demo-fisioterapia"], "plans")
        assertTrue(plans.any { text(it, "title") == "Movilidad de columna en cuadrupedia" && text(it, "id").isNotBlank() })
    }

    @Test
    fun theWaitingListAddsAndClosesRequests() {
        physiotherapy("Lista de espera")
        screen.click("Añadir a lista de espera")
        choose("Seleccionar", "Ana García · ejemplo ficticio")
        screen.type("Días y franjas preferidas", "Martes por la tarde")
        screen.click("Guardar")
        screen.shows("Martes por la tarde")
        screen.click("Cerrar solicitud")
        // hides matches substrings, so once the request is closed no text on screen may contain
        // the preference.
        screen.hides("Martes por la tarde")
    }

    @Test
    fun settingsSaveAndShowTheAgendaAndItsExceptions() {
        physiotherapy("Configuración")
        screen.click("Configurar franjas")
        // Typed as "30, 45"; the summary below must show both values as "30 / 45 min".
        screen.type("Duraciones en minutos separadas por comas", "30, 45")
        screen.click("Guardar")
        screen.shows("Duraciones: 30 / 45 min")
        screen.click("Vacaciones o excepción")
        screen.type("Fecha", "2030-01-07")
        screen.click("Guardar")
        // The remove button's label names the exception's date, so its disappearance shows that
        // exception was removed.
        screen.click("Quitar excepción de 2030-01-07")
        screen.hides("Quitar excepción de 2030-01-07")
    }

    /** Books Ana in Fisioterapia on 7 January 2030 at 10:00 and leaves the agenda on that day. */
    private fun bookAna() {
        physiotherapy("Agenda")
        screen.click("Nueva cita o serie")
        screen.type("Fecha", "2030-01-07")
        // The time dropdown reads Seleccionar before a time is taken; 10:00 is the slot the
        // callers then expect.
        choose("Seleccionar", "10:00")
        screen.click("Guardar")
        // After Guardar closes the dialog, this second Fecha entry is the one that moves the
        // agenda to the booked day.
        screen.type("Fecha", "2030-01-07")
    }

    @Test
    fun theSpecialtyMailboxIsVerifiedOnlyWithTheDemoCode() {
        physiotherapy("Configuración")
        screen.click("Correo de la especialidad")
        choose("Correo de la clínica", "Correo propio")
        screen.type("Nombre visible", "Fisioterapia Horizonte")
        screen.type("Correo", "fisio@demo.test")
        screen.click("Guardar y enviar código")
        screen.shows("Demo: introduce 123456 para probar la verificación")
        // A wrong code goes first: the screen must answer with the demo code hint instead of
        // verifying.
        screen.type("Código de verificación", "654321")
        screen.click("Verificar código")
        screen.shows("Código de demo: 123456")
        screen.type("Código de verificación", "123456")
        screen.click("Verificar código")
        screen.shows("Correo verificado")
    }

    @Test
    fun aCopiedClinicalTemplateBecomesTheDefault() {
        physiotherapy("Configuración")
        // Duplicar copies the existing template; saving it unchanged gives the name with "(copia)"
        // appended.
        screen.click("Duplicar")
        screen.click("Guardar")
        screen.shows("Valoración fisioterapéutica (copia)")
        // click takes the first enabled Usar por defecto control; the next check shows that the
        // copy received it.
        screen.click("Usar por defecto")
        screen.shows("Valoración fisioterapéutica (copia) · predeterminada")
    }

    @Test
    fun aNewAppointmentTakesAFreeTimeAndAppearsInTheAgenda() {
        bookAna()
        screen.shows("10:00 · Ana García · ejemplo ficticio")
        // The booking is also written to the professional's calendar day, whose events list must
        // hold just this one time.
        val day = rows(stored()["calendars/demo-professional/days/2030-01-07"], "events")
        assertEquals(listOf("10:00"), day.map { text(it, "time") })
    }

    @Test
    fun aNewTimeForAnAppointmentWaitsForThePatientToAcceptIt() {
        bookAna()
        screen.click("Editar cita")
        // The edit dialog's time dropdown shows the booked 10:00; choosing 11:00 proposes a change
        // instead of moving the appointment at once.
        choose("10:00", "11:00")
        screen.click("Guardar")
        screen.shows("Cambio pendiente de aceptación: 07/01/2030 11:00 · 30 min")
        // Salir returns to the demo entry, so the patient role can be entered in the same
        // activity.
        screen.click("Salir")
        screen.enter("Paciente")
        screen.click("Mis citas")
        screen.shows("Nuevo horario propuesto: 07/01/2030 11:00 · 30 min")
        // Accepting asks for confirmation; after it the proposed time becomes the appointment's
        // time and the proposal text disappears.
        screen.click("Aceptar nuevo horario")
        screen.click("Confirmar")
        screen.shows("07/01/2030 11:00 · 30 min")
        screen.hides("Nuevo horario propuesto")
    }

    @Test
    fun eachDateOfASeriesBookedFromARequestIsKept() {
        physiotherapy("Agenda")
        // ViewModelProvider on the same activity returns the ClinicModel the screens use, so its
        // repository writes to the same store.
        val model = ViewModelProvider(activity)[ClinicModel::class.java]
        // The id of the first patient in the current UI state goes into the request.
        val patient = text(model.ui.value.patients.first(), "id")
        // runBlocking holds the test thread until the series is booked. With 3 and 7, the assert
        // below expects three dates one week apart, starting from the request's own date.
        runBlocking { model.repo.bookSeries("demo-clinic_fisioterapia", mapOf("bookingId" to "request", "patient" to patient, "date" to "2030-01-07", "time" to "10:00", "duration" to 30, "type" to "Reserva", "status" to "confirmed"), 3, 7) }
        val series = stored().list("$workspace/appointments").filter { text(it, "type") == "Reserva" }
        assertEquals(listOf("2030-01-07", "2030-01-14", "2030-01-21"), series.map { text(it, "date") }.sorted())
        // The request's own appointment keeps the first date of the series.
        assertEquals("2030-01-07", text(stored()["$workspace/appointments/request"], "date"))
    }

    @Test
    fun receptionBooksAnAppointmentInASpecialty() {
        screen.enter("Clínica")
        screen.click("Recepción")
        screen.type("Fecha", "2030-01-07")
        screen.click("Reservar cita")
        // The patient dropdown starts at Contacto sin ficha clínica; the time dropdown starts at
        // 10:00 and is moved to 12:00.
        choose("Contacto sin ficha clínica", "Ana García · ejemplo ficticio")
        choose("10:00", "12:00")
        screen.click("Guardar")
        screen.shows("12:00 · Ana García · ejemplo ficticio · Confirmada")
        // Cancelling asks for confirmation; the appointment stays listed, with its status changed
        // to Cancelada.
        screen.click("Cancelar")
        screen.click("Confirmar")
        screen.shows("12:00 · Ana García · ejemplo ficticio · Cancelada")
    }

    @Test
    fun aPublishedSlotReachesThePatientsInboxAndCanBeRequested() {
        physiotherapy("Huecos publicados")
        screen.click("Publicar hueco y avisar")
        screen.type("Fecha", "2030-01-08")
        screen.click("Guardar")
        screen.click("Salir")
        screen.enter("Paciente")
        // The bell opens the patient's notifications, where the published slot must appear.
        screen.click("🔔")
        screen.shows("Nuevo horario disponible")
        screen.click("Abrir")
        // Typing the slot's date into the availability search must list it as a 30-minute slot at
        // 10:00.
        screen.type("Consultar disponibilidad", "2030-01-08")
        screen.shows("2030-01-08 10:00 · 30 min")
        screen.click("Solicitar cita")
        screen.type("Nombre", "Ana García")
        screen.type("Teléfono", "600 000 101")
        screen.click("Enviar solicitud")
        // single() fails unless exactly one booking was stored; it must carry the typed name and
        // the slot, and still be pending.
        val booking = stored().list("bookings").single()
        assertEquals(listOf("Ana García", "2030-01-08", "10:00", "pending"), listOf("name", "date", "time", "status").map { text(booking, it) })
    }

    @Test
    fun anIndependentAsksToJoinAClinicWhoseOwnerAcceptsIt() {
        screen.enter("Autónomo")
        screen.click("Clínicas donde trabajo")
        screen.click("Solicitar vinculación")
        screen.type("Nombre profesional", "Laura Autónoma")
        // A dropdown that shows No is switched to Solicitar before saving.
        choose("No", "Solicitar")
        screen.click("Guardar")
        screen.click("Salir")
        screen.enter("Clínica")
        screen.click("Administrar organización")
        screen.shows("Laura Autónoma")
        screen.click("Aceptar")
        // The membership id joins the clinic and the independent owner; Aceptar must mark that
        // membership active.
        assertEquals(true, stored()["members/demo-clinic_demo-independent-owner"]?.get("active"))
    }

    @Test
    fun theClinicOwnerKeepsItsLegalIdentityAndSignsTheAgreement() {
        screen.enter("Clínica")
        screen.click("Administrar organización")
        screen.click("Identificación fiscal y legal")
        screen.type("NIF", "B12345678")
        screen.click("Guardar")
        // The tax id is stored inside the organization's legalIdentity object.
        assertEquals("B12345678", text(obj(stored()["orgs/demo-clinic"], "legalIdentity"), "taxId"))
        screen.click("Encargo de tratamiento")
        screen.click("Confirmar")
        // hides confirms that the agreement's dialog closed after Confirmar.
        screen.hides("Al confirmar declaras representar a esta organización")
        // The accepted agreement is kept as its own document under the organization's
        // legalAgreements.
        assertEquals(true, stored()["orgs/demo-clinic/legalAgreements/2026-12-07.1"]?.get("accepted"))
        screen.click("Retirar acceso")
        // Retirar acceso deactivates the demo professional's membership and offers Reactivar in
        // its place.
        assertEquals(false, stored()["members/demo-clinic_demo-professional"]?.get("active"))
        screen.shows("Reactivar")
    }

    @Test
    fun aPrivacyRequestIsFiledUnderItsOwnId() {
        screen.enter("Profesional")
        screen.click("Mi cuenta")
        screen.click("Solicitar privacidad o baja")
        screen.type("Detalle de la solicitud", "Quiero una copia de mis datos")
        screen.click("Guardar")
        // single() fails unless exactly one request was filed; its id must not be blank and its
        // text must be what was typed.
        val request = stored().list("privacyRequests").single()
        assertTrue(text(request, "id").isNotBlank())
        assertEquals("Quiero una copia de mis datos", text(request, "text"))
    }

    @Test
    fun theGlobalDemoFiltersTheDirectoryButCannotRegisterOrganizations() {
        screen.enter("Administración global")
        // Searching for laura must leave one of the two organizations listed.
        screen.type("Buscar nombre, correo o identificador", "laura")
        screen.shows("1 de 2 organizaciones")
        screen.click("Alta de clínica o autónomo")
        screen.type("Nombre", "Centro Nuevo")
        screen.type("Correo responsable", "nuevo@example.com")
        screen.click("Guardar")
        // The global demo refuses to register organizations and shows this message.
        screen.shows("Utiliza la cuenta global operativa.")
        screen.click("Cancelar")
        // Clearing the search brings demo-clinic back, so its Gestionar organización button can be
        // found.
        screen.type("Buscar nombre, correo o identificador", "")
        screen.click("Gestionar organización")
        screen.shows("Identificador: demo-clinic")
        screen.click("Suspender organización")
        screen.click("Confirmar")
        screen.shows("Utiliza la cuenta global operativa.")
        // After the refused suspension, the organization must still be stored as active.
        assertEquals(true, stored()["orgs/demo-clinic"]?.get("active"))
    }
}
