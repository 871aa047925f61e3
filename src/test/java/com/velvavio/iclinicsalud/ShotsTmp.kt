package com.velvavio.iclinicsalud

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ShotsTmp {
    @Test
    fun shots() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = ComposeScreen(c.get()); ComposeScreen.settle()
        fun shot(n: String) { s.screenshot(File("target/shots/$n.png")); println("== $n: " + s.texts()) }
        shot("0-signin")
        s.click("Probar demostración nativa"); s.click("Profesional"); shot("1-home")
        s.click("Fisioterapia"); shot("2-journey")
        s.click("Agenda"); shot("3-agenda")
        s.click("Biblioteca"); shot("4-resources")
        s.click("Lista de espera"); shot("5-waitlist")
        s.click("Huecos publicados"); shot("6-bookings")
        s.click("Configuración"); shot("7-settings")
        s.click("Actividad"); shot("8-activity")
        s.click("Inicio"); s.click("Mi cuenta"); shot("9-account")
        s.click("Salir"); s.click("Probar demostración nativa"); s.click("Clínica"); shot("10-clinic-home")
        s.click("Recepción"); shot("11-reception")
        s.click("Inicio"); s.click("Administrar organización"); shot("12-org-admin")
        s.click("Módulos adicionales"); shot("13-modules")
        s.click("Salir"); s.click("Probar demostración nativa"); s.click("Autónomo"); s.click("Clínicas donde trabajo"); shot("14-centers")
        s.click("Salir"); s.click("Probar demostración nativa"); s.click("Paciente"); s.click("Mis citas"); shot("15-patient-bookings")
        s.click("Salir"); s.click("Probar demostración nativa"); s.click("Administración global"); shot("16-global")
        s.click("Gestionar organización"); shot("17-global-detail")
    }
}
