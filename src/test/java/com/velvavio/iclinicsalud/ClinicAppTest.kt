/*
 * Drives the app through MainActivity in Robolectric, covering sign-in, account creation, password
 * recovery, each demo role, notices, file exports and notification intents. JUnit builds a new
 * instance for each test, so the fields below launch a fresh activity every time. Tests type and
 * click through ComposeScreen by visible text, then check what is shown or which intent,
 * notification or file the app produced. The Auth instance is shared, so it is signed out after
 * every test.
 */
package com.velvavio.iclinicsalud

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as a user runs it: MainActivity in the Robolectric host, driven through its screen. */
@RunWith(RobolectricTestRunner::class)
class ClinicAppTest {
    /**
     * The launch happens when the class is constructed, and the first settle lets the sign-in
     * screen compose before any test step runs.
     */
    private val controller: ActivityController<MainActivity> = ComposeScreen.launch()
    private val screen = ComposeScreen(controller.get()).also { ComposeScreen.settle() }

    /**
     * The Auth stand-in lives as long as the test process, so each test leaves nobody signed in;
     * the main looper is run dry too, as Compose's dispatcher never recovers from a frame that a
     * test left pending.
     */
    @After
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        ComposeScreen.settle()
    }

    @Test
    fun startShowsTheSignInScreenAndItsLegalLinks() {
        listOf("Más tiempo para cuidar.", "Correo electrónico", "Contraseña", "Crear cuenta", "Recuperar contraseña", "He perdido mi autenticador", "Probar demostración nativa").forEach(screen::shows)
        // Tapping the terms link must start a view intent for the legal page, not open it inside
        // the app.
        screen.click("Condiciones")
        val opened = shadowOf(controller.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://portal.example/legal/versions/2026-12-07.1/condiciones.html", opened.dataString)
    }

    @Test
    fun eachDemoRoleReachesItsFirstScreenAndSignsOut() {
        // Each role is paired with a text that appears only on that role's first screen.
        listOf(
            "Profesional" to "Fisioterapia", "Autónomo" to "Clínicas donde trabajo", "Clínica" to "Recepción",
            "Paciente" to "Mis citas", "Administración global" to "Administración global",
        ).forEach { (role, first) ->
            screen.enter(role)
            screen.shows(first)
            // Signing out must bring back the demo button before the next role is entered.
            screen.click("Salir")
            screen.shows("Probar demostración nativa")
        }
    }

    @Test
    fun aNewAccountNeedsAStrongPasswordThenAcceptsTheTermsAndReachesHome() {
        // nanoTime gives a new address on every run, since accounts last as long as the test
        // process.
        screen.type("Correo electrónico", "ana.${System.nanoTime()}@example.com")
        screen.type("Contraseña", "corta")
        screen.click("Crear cuenta")
        // A five-letter password is refused with the strength rule before any account is created.
        screen.shows("Usa al menos 12 caracteres con mayúsculas, minúsculas y números")
        screen.type("Contraseña", "Segura-Clave-2026")
        screen.click("Crear cuenta")
        screen.shows("Acepto las condiciones de uso")
        // The continue button stays disabled until both checkboxes, at positions 0 and 1, are
        // switched on.
        assertFalse(screen.enabled("Aceptar y continuar"))
        screen.toggle(0)
        screen.toggle(1)
        screen.click("Aceptar y continuar")
        screen.shows("Inicio")
        screen.shows("Verifica tu correo")
        screen.click("Reenviar correo de verificación")
        screen.shows("Correo de verificación solicitado.")
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndTheRightOneSignsIn() {
        val email = "luis.${System.nanoTime()}@example.com"
        // Creating the account signs it in, so it is signed out and the screen settled before the
        // form is used.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Segura-Clave-2026")
        FirebaseAuth.getInstance().signOut()
        ComposeScreen.settle()
        screen.type("Correo electrónico", email)
        screen.type("Contraseña", "Otra-Clave-2026")
        screen.click("Entrar")
        // The failure message is generic and names neither field.
        screen.shows("No se pudo completar el acceso. Revisa los datos y la verificación de tu cuenta.")
        screen.click("Cerrar aviso")
        // Once dismissed, no text on screen still contains the message.
        assertFalse(screen.texts().any { "No se pudo completar el acceso" in it })
        screen.type("Contraseña", "Segura-Clave-2026")
        screen.click("Entrar")
        // The correct password gets past sign-in and stops at the terms step.
        screen.shows("Aceptar y continuar")
    }

    @Test
    fun recoveringThePasswordGivesTheSameNoticeForAnyAddress() {
        screen.type("Correo electrónico", "nadie@example.com")
        screen.click("Recuperar contraseña")
        // An unknown address gets the same notice as a real one, so the screen does not reveal
        // whether an account exists.
        screen.shows("Si la cuenta existe, recibirás las instrucciones de recuperación.")
    }

    @Test
    fun theProfessionalDemoOpensASpecialtyWithItsAgendaLibraryAndSettings() {
        screen.enter("Profesional")
        screen.shows("Clínica Horizonte")
        // Choosing the specialty leads to the daily view with the sample patient's appointment.
        screen.click("Fisioterapia")
        screen.shows("Mi jornada")
        screen.shows("Ana García · ejemplo ficticio")
        screen.click("Agenda")
        screen.shows("Agenda de Fisioterapia")
        screen.shows("09:00 · Ana García · ejemplo ficticio")
        screen.click("Biblioteca")
        // The library heading is taken from SpecialtySchema, the same source the screen uses.
        screen.shows(SpecialtySchema.library("Fisioterapia"))
        screen.shows("Puente de glúteos")
        screen.click("Configuración")
        screen.shows("Configuración de Fisioterapia")
        screen.shows("Lunes: 08:00–20:00")
    }

    @Test
    fun switchingOnNoticesInTheDemoPostsAPrivateNotice() {
        // The permission is granted before the switch is flipped.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.enter("Profesional")
        screen.click("Mi cuenta")
        screen.click("Activar avisos")
        screen.shows("Activados en este dispositivo")
        // single() fails if the switch posted no notification or more than one.
        val posted = shadowOf(controller.get().getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notice text is generic and carries no appointment detail.
        assertEquals("Tienes un aviso nuevo en la app.", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun exportsShareFilesThroughTheFileProviderAndOpenPhotosInTheViewer() {
        val app = controller.get().application
        val photo = mutableStateOf<Pair<Map<String, Any>, ByteArray?>?>(null)
        // The export callback is built directly, with the photo state that the viewer reads.
        val export = exportCallback1(photo, controller.get(), ViewModelProvider(controller.get())[ClinicModel::class.java])
        export(mapOf("name" to "informe.pdf", "mime" to "application/pdf"), "%PDF-1.4".toByteArray())
        val chooser = shadowOf(app).nextStartedActivity
        // A PDF goes out through a chooser whose inner intent carries the FileProvider URI of the
        // exported file.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.velvavio.iclinicsalud.fileprovider/exports/informe.pdf", shared.toString())
        // The file is written under cacheDir/exports with the bytes it was given.
        assertEquals("%PDF-1.4", app.cacheDir.resolve("exports/informe.pdf").readText())
        export(mapOf("name" to "herida.jpg", "mime" to "image/jpeg"), byteArrayOf(1, 2, 3))
        // An image is not shared: it lands in the photo state, so the viewer opens it.
        assertEquals("herida.jpg", photo.value?.first?.get("name"))
    }

    @Test
    fun aNoticeOpenedFromTheNotificationLeadsToItsScreen() {
        screen.enter("Paciente")
        // A second intent reaches the running activity with the notice's type and event as extras.
        controller.newIntent(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("noticeType", "reminder").putExtra("noticeEvent", "aviso-1"))
        ComposeScreen.settle()
        screen.shows("Consulta tus citas y responde a los cambios de horario.")
    }
}
