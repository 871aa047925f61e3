/*
 * Shows a demo dialog where the user picks a speaker role for each sample text, previews an
 * editable draft tagged with those roles, and saves it as a confirmed note on the selected
 * patient. The two review checkboxes gate the steps in order: the roles review enables the
 * preview, and the fields review enables saving. Any later role change or field edit clears the
 * relevant review again. While a save is running, `saving` disables every control and blocks
 * dismissal.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun ConversationDemoPanel(model: ClinicModel, s: UiState, onClose:()->Unit){
  // `preview` shows the draft section, and the two `reviewed` flags enable the draft and save
  // buttons.
  var preview by remember{mutableStateOf(false)}; var reviewedRoles by remember{mutableStateOf(false)}; var reviewedFields by remember{mutableStateOf(false)}
  var saving by remember{mutableStateOf(false)}; var message by remember{mutableStateOf("")}
  val scope=rememberCoroutineScope()
  // Fields of the last note, or placeholder text for the specialty's follow-up fields
  val examples=remember{s.patient?.rows("notes")?.lastOrNull()?.obj("fields")?.ifEmpty{null} ?: SpecialtySchema.fields(s.specialty,"follow").associateWith{"Información ficticia para revisar en este apartado."}}
  val roles=remember{mutableStateMapOf<String,String>().apply{ examples.keys.forEach{ key-> put(key,"Profesional") } }}
  val fieldValues=remember{mutableStateMapOf<String,String>()}
  val speakerRoles=listOf("Profesional","Paciente","Acompañante","Sin identificar")
  // Rebuilds the draft from scratch, which discards earlier edits. For example, a field "plan"
  // with role "Paciente" and text "x" becomes "[Paciente] x".
  fun preparePreview(){
    fieldValues.clear()
    examples.forEach{(field,text)->fieldValues[field]="[${roles[field]}] $text"}
    preview=true; reviewedFields=false
  }
  // A non-demo state or a missing patient throws inside the try, so it only sets the error
  // message. Cancellation is rethrown, and `finally` re-enables the controls in every case.
  fun save(){ saving=true; scope.launch{ try{
    check(s.demo)
    val patient=s.patient ?: error("Selecciona un paciente")
    // The transcript pairs the current roles with the original example texts, while `fields` keeps
    // the user's edited draft.
    val note=mapOf("id" to newId(),"title" to "Conversación de demostración","date" to today(),"fields" to fieldValues.toMap(),"author" to "Profesional · Demo","status" to "confirmed","dictation" to mapOf("mode" to "clinical_conversation","source" to "simulated_conversation","originalTranscript" to examples.entries.joinToString("\n"){ (f,t)->"[${roles[f]}] $t" }))
    // The note is appended after the patient's existing notes, and the stored result is pushed to
    // the model before the dialog closes.
    val saved=model.repo.savePatient(s.workspace, patient + ("notes" to (patient.rows("notes")+note)))
    model.patient(saved)
    onClose()
  }catch(e:CancellationException){ throw e }catch(e:Exception){ message="No se pudo guardar. El borrador permanece abierto." }finally{ saving=false } } }
  // Outside clicks never dismiss, and other dismiss requests are ignored while saving.
  Dialog(onDismissRequest={ if(!saving) onClose() }, properties=DialogProperties(dismissOnClickOutside=false)) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())){ Panel("Conversación · ejemplo simulado"){
      Text("Ejemplo sin grabación ni envío a IA. El uso real requiere una cuenta profesional y el módulo contratado en esta especialidad.")
      Text("Revisa quién habla")
      examples.forEach{(field,text)->
        Text(text.toString())
        // A role change invalidates both reviews and hides the now outdated draft.
        SectionTabs(speakerRoles.map{it to it}, roles[field].orEmpty(), !saving) { roles[field]=it; reviewedRoles=false; preview=false; reviewedFields=false }
      }
      Row(verticalAlignment=Alignment.Top){ Checkbox(reviewedRoles, {reviewedRoles=it}, enabled=!saving); Text("He revisado quién habla") }
      Action("Mostrar borrador de ${s.specialty}", reviewedRoles && !saving, ::preparePreview)
      if(preview){ Text("Vista previa editable")
        // The keys are copied to a list because each field's callback writes back into the same
        // map.
        fieldValues.keys.toList().forEach{k->Field(k, fieldValues[k].orEmpty(), {fieldValues[k]=it;reviewedFields=false}, true, !saving)}
        Row(verticalAlignment=Alignment.Top){ Checkbox(reviewedFields,{reviewedFields=it},enabled=!saving); Text("He revisado todos los campos") }
        Action("Guardar en historial de demo", reviewedFields && !saving, ::save)
      }
      if(message.isNotBlank()) Text(message, color=MaterialTheme.colorScheme.error)
      Action("Cerrar", !saving, onClose)
    } }
  }
}
