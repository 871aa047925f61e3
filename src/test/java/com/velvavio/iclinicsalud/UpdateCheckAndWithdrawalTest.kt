/*
 * Covers the account's manual update check and withdrawing a proposed change to an appointment.
 * The init block is declared before the activity field and so runs first, which puts the proxy
 * properties in place from launch; settle clears them after each test. The withdrawal test books a
 * slot, proposes a new time and withdraws it. It then checks the agenda, the stored appointment
 * and the patient's view.
 */
package com.velvavio.iclinicsalud

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manual update check and withdrawing a proposed appointment change, driven as a user. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckAndWithdrawalTest {
    // Update checks go to a closed local port instead of the release hosts, so they fail at once and offline.
    init { System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9") }
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }

    @After
    fun settle() { ComposeScreen.settle(); System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }

    @Test
    fun theAccountChecksForUpdatesAndShowsTheOutcome() {
        screen.enter("Profesional")
        screen.click("Mi cuenta")
        // Waits for the button, then for the failure message, instead of checking the screen right
        // after the click.
        screen.waitFor("Buscar actualizaciones")
        screen.click("Buscar actualizaciones")
        screen.waitFor("No se pudo comprobar la actualización. Revisa la conexión y vuelve a intentarlo.")
    }

    @Test
    fun aWithdrawnProposalLeavesTheAppointmentAsItWas() {
        screen.enter("Profesional")
        screen.click("Fisioterapia")
        screen.click("Agenda")
        screen.click("Nueva cita o serie")
        screen.type("Fecha", "2030-01-07")
        screen.click("Seleccionar"); screen.click("10:00")
        screen.click("Guardar")
        screen.type("Fecha", "2030-01-07")
        screen.click("Editar cita")
        screen.click("10:00"); screen.click("11:00")
        screen.click("Guardar")
        // Moving the 10:00 booking to 11:00 is held as a pending change with its new date, time
        // and length, not applied.
        screen.shows("Cambio pendiente de aceptación: 07/01/2030 11:00 · 30 min")
        screen.click("Retirar propuesta")
        screen.hides("Cambio pendiente de aceptación")
        screen.shows("10:00 · Ana García · ejemplo ficticio")
        // single also requires exactly one appointment dated 2030-01-07; its time must still be
        // 10:00 and its pendingChange empty.
        val appointment = DemoStore(activity).list("workspaces/demo-clinic_fisioterapia/appointments").single { text(it, "date") == "2030-01-07" }
        assertEquals("10:00", text(appointment, "time"))
        assertTrue(obj(appointment, "pendingChange").isEmpty())
        // From the patient's side, the original 10:00 time must show and no proposed time may
        // remain.
        screen.click("Salir")
        screen.enter("Paciente")
        screen.click("Mis citas")
        screen.shows("07/01/2030 10:00 · 30 min")
        screen.hides("Nuevo horario propuesto")
    }
}
