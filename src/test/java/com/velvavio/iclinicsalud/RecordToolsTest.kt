/*
 * Drives the specialty tools on a demo patient's record. It checks both the screen text and the
 * stored patient document, which it reads back through DemoStore with the rows, obj and text
 * helpers. anasRecord takes the specialty to open, Fisioterapia by default or Nutrición, and ana
 * reads that patient's document by a path built from the workspace name. The dictation tests take
 * the 'Probar demostración sin IA' path, and toggles are picked by index, so their order on screen
 * matters.
 */
package com.velvavio.iclinicsalud

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The record's specialty tools in the professional demo: dictation, nutrition and REMPe. */
@RunWith(RobolectricTestRunner::class)
class RecordToolsTest {
    private val activity = ComposeScreen.launch().get()
    private val screen = ComposeScreen(activity).also { ComposeScreen.settle() }

    @After
    fun settle() = ComposeScreen.settle()

    private fun anasRecord(specialty: String = "Fisioterapia") {
        screen.enter("Profesional")
        screen.click(specialty)
        screen.click("Pacientes")
        screen.click("Abrir ficha")
    }

    /**
     * The document id is 'demo-' plus the workspace text after its first underscore:
     * demo-clinic_fisioterapia gives patients/demo-fisioterapia. The !! makes a missing document
     * fail the test at once.
     */
    private fun ana(workspace: String = "demo-clinic_fisioterapia") = DemoStore(activity)["workspaces/$workspace/patients/demo-${workspace.substringAfter('_')}"]!!

    @Test
    fun aDemoDictatedNoteIsSavedAmongHerNotes() {
        anasRecord()
        screen.click("Dictar con IA")
        screen.click("Probar demostración sin IA")
        screen.toggle(0)
        screen.click("Guardar en historial")
        screen.shows("Ejemplo ficticio, sin uso de IA.")
        // The newest note must be the one just saved: the last row of her notes has to carry a
        // dictation object whose source is demo_ai_dictation.
        assertEquals("demo_ai_dictation", text(obj(rows(ana(), "notes").last(), "dictation"), "source"))
    }

    @Test
    fun aFieldDictatedInTheDemoGetsTheReviewedTextAndItsEvidence() {
        val field = SpecialtySchema.fields("Fisioterapia", "follow").first()
        anasRecord()
        screen.click("Nuevo registro · Evolución")
        screen.click("🎙 Dictar este campo")
        screen.click("Probar demostración sin IA")
        screen.type(field, "Menos dolor al agacharse")
        screen.toggle(0)
        screen.click("Añadir al campo")
        screen.click("Guardar")
        screen.shows("$field: Menos dolor al agacharse")
        // single() also requires exactly one stored field-dictation review, and that review must
        // name the dictated field.
        assertEquals(field, text(rows(ana(), "fieldDictationReviews").single(), "field"))
    }

    @Test
    fun theConversationDemoSavesItsNote() {
        anasRecord()
        screen.click("Consulta con IA · conversación")
        screen.toggle(0)
        screen.click("Mostrar borrador de Fisioterapia")
        screen.toggle(1)
        screen.click("Guardar en historial de demo")
        screen.shows("Conversación de demostración")
    }

    @Test
    fun nutritionKeepsBodyCompositionImportedEvaluationsJournalAndProfile() {
        anasRecord("Nutrición")
        // The Nutrición demo record starts with three lines containing 'Peso (kg): '.
        assertEquals(3, screen.texts().count { "Peso (kg): " in it })
        screen.click("Añadir composición corporal")
        // The decimal comma is accepted: 70,5 is shown as 70.5.
        screen.type("Peso (kg)", "70,5")
        screen.click("Guardar")
        screen.shows("Peso (kg): 70.5")
        // Semicolon-separated CSV with decimal commas, made of a header and two dated rows.
        val csv = "Fecha;Hora;Peso (kg);Grasa (%)\n2030-01-01;08:00;70,1;23,9\n2030-01-15;08:00;69,8;23,5".toByteArray()
        screen.click("Importar evaluaciones CSV")
        screen.pick("evaluaciones.csv", csv)
        screen.click("Guardar")
        screen.shows("Vista previa de importación")
        // The first import is discarded from its preview, then repeated and confirmed, so the
        // later count also shows that the discarded one left nothing.
        screen.click("Descartar")
        screen.click("Importar evaluaciones CSV")
        screen.pick("evaluaciones.csv", csv)
        screen.click("Guardar")
        screen.click("Confirmar importación")
        screen.click("Añadir al diario")
        screen.type("Comida", "Desayuno")
        screen.type("Descripción", "Avena con fruta")
        screen.click("Guardar")
        screen.click("Editar perfil nutricional")
        screen.type("Objetivo nutricional", "Bajar 3 kg")
        screen.click("Guardar")
        screen.click("Pacientes")
        screen.click("Abrir ficha")
        // The count is 6: the 3 seeded lines, plus the one added by hand, plus the 2 CSV rows. A
        // kept preview would have made it 8.
        assertEquals(6, screen.texts().count { "Peso (kg): " in it })
        // Dates are shown day first, so 2030-01-01 reads 01/01/2030, with the time and the decimal
        // point as in the CSV row.
        listOf("01/01/2030 08:00 · Peso (kg): 70.1 · Grasa (%): 23.9", "15/01/2030", "Desayuno: Avena con fruta", "Objetivo nutricional: Bajar 3 kg").forEach(screen::shows)
    }

    @Test
    fun aBadBodyCompositionValueIsRefused() {
        anasRecord("Nutrición")
        screen.click("Añadir composición corporal")
        screen.type("Peso (kg)", "setenta")
        screen.click("Guardar")
        screen.shows("Revisa Peso (kg)")
        // The stored document (patients/demo-nutricion) still has three bodyComposition rows, so
        // the refused value wrote nothing.
        assertEquals(3, rows(ana("demo-clinic_nutricion"), "bodyComposition").size)
    }

    @Test
    fun rempeShowsThatItIsNotEnabledInTheDemo() {
        anasRecord()
        screen.shows("Receta electrónica pendiente de habilitación para este profesional y centro.")
    }
}
