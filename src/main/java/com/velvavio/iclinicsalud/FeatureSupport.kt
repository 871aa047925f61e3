/*
 * Shared helpers for the clinic feature screens: status labels, conversion between cent amounts
 * and display or input text, and Compose building blocks for forms, pickers and confirmations. A
 * FeatureState from featureState() is shared by a form, its FeatureStatus line and any
 * ConfirmAction dialog. Its busy flag disables inputs, buttons and dismissal while work runs.
 * TimeSlotForm keeps every field in one state map and reloads free time slots through the
 * availability loader whenever the fields that shape a slot change. On submit it hands the map,
 * the state holders and the request id to submitTimeSlot. NativeForm is the same form with no slot
 * lookup.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException

/**
 * Maps stored status codes to Spanish display labels; a code not listed here gives null from the
 * map.
 */
internal val statusLabels = mapOf(
  "draft" to "Borrador",
  "issued" to "Emitida",
  "registered" to "Registrada",
  "pending" to "Pendiente",
  "ready" to "Lista para recoger",
  "collected" to "Recogida",
  "cancelled" to "Cancelada",
  "completed" to "Realizada",
  "confirmed" to "Confirmada",
  "accepted" to "Aceptada",
  "rejected" to "Rechazada",
  "queued" to "Pendiente de envío",
)

/**
 * Anything that is not a Number, including null, counts as 0. The value is divided as a double and
 * formatted with the default locale, so 12345 becomes "123.45 €" or "123,45 €" depending on the
 * device locale.
 */
internal fun money(cents: Any?) = "%.2f €".format(
  ((cents as? Number)?.toDouble() ?: 0.0) / 100,
)
/**
 * The JvmName is needed because this extension and the top-level money(Any?) would otherwise
 * compile to the same JVM signature.
 */
@JvmName("moneyOf") internal fun Any?.money(): String = money(this)

/**
 * Accepts a comma as the decimal separator and rounds half up to whole cents, so " 12,345" gives
 * 1235. Empty or non-numeric text throws NumberFormatException, and amounts beyond the Long range
 * throw ArithmeticException from longValueExact.
 */
internal fun cents(text: String): Long =
  BigDecimal(text.trim().replace(',', '.'))
    .multiply(BigDecimal(100))
    .setScale(0, RoundingMode.HALF_UP)
    .longValueExact()

/**
 * Exact division keeps no padding zeros, so 1250 gives "12.5" and 1200 gives "12". This is text
 * that cents() parses back to the same amount. Fractional Numbers are truncated by toLong.
 */
internal fun price(cents: Any?): String =
  BigDecimal((cents as? Number)?.toLong() ?: 0L).divide(BigDecimal(100)).toPlainString()

@Composable
internal fun featureState(): FeatureState {
  val scope = rememberCoroutineScope()
  // Keyed on the scope, so one FeatureState survives recompositions and is rebuilt only when the
  // composition scope changes.
  return remember(scope) { FeatureState(scope) }
}

@Composable
internal fun FeatureStatus(f: FeatureState) {
  if (f.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
  if (f.error.isNotBlank()) Text(f.error, color = MaterialTheme.colorScheme.error)
  if (f.message.isNotBlank()) Text(f.message, color = teal)
}

@Composable
internal fun Choose(
  label: String,
  value: String,
  options: List<Pair<String, String>>,
  enabled: Boolean = true,
  onChange: (String) -> Unit,
) {
  var expanded by remember { mutableStateOf(false) }
  Column {
    Text(label)
    OutlinedButton(
      onClick = { expanded = true },
      modifier = Modifier.fillMaxWidth(),
      enabled = enabled,
    ) {
      // A value that matches no option, such as an empty one, shows the placeholder instead of a
      // blank button.
      Text(options.firstOrNull { it.first == value }?.second ?: "Seleccionar")
    }
    DropdownMenu(expanded, { expanded = false }) {
      options.forEach { (key, optionLabel) ->
        DropdownMenuItem(
          text = { Text(optionLabel) },
          onClick = {
            onChange(key)
            expanded = false
          },
        )
      }
    }
  }
}

@Composable
internal fun NativeForm(
  title: String,
  inputs: List<Input>,
  f: FeatureState,
  close: () -> Unit,
  save: suspend (Map<String, String>, String) -> Unit,
) = TimeSlotForm(title, inputs, f, close, null, save = save)

/**
 * With [agendaSubmission] the form hands [save] a request id that stays the same while the values
 * are unchanged.
 */
@Composable
internal fun NativeForm(
  title: String,
  inputs: List<Input>,
  f: FeatureState,
  close: () -> Unit,
  agendaSubmission: Boolean,
  save: suspend (Map<String, String>, String) -> Unit,
) = TimeSlotForm(
  title,
  inputs,
  f,
  close,
  null,
  agendaSubmission = agendaSubmission,
  save = save,
)

@Composable
internal fun TimeSlotForm(
  title: String,
  inputs: List<Input>,
  f: FeatureState,
  close: () -> Unit,
  availability: (suspend (Map<String, String>) -> List<String>)?,
  warnings: (suspend (Map<String, String>) -> String)? = null,
  agendaSubmission: Boolean = false,
  extraContent: @Composable () -> Unit = {},
  save: suspend (Map<String, String>, String) -> Unit,
) {
  // Seeded once from each input's initial value; because remember has no key, later changes to
  // inputs do not reset the map.
  val values = remember { mutableStateMapOf<String, String>().apply { inputs.forEach { this[it.key] = it.initial } } }
  // For agenda submissions a new request id is made whenever the values change.
  val submissionId = remember(if (agendaSubmission) values.toMap() else null) { newId() }
  // Keyed on submissionId, so the submitted flag goes back to false whenever a new request id is
  // made.
  val submittedState = remember(submissionId) { mutableStateOf(false) }; var submitted by submittedState
  var discardConfirm by remember { mutableStateOf(false) }
  val customTimeState = remember { mutableStateOf(false) }; var customTime by customTimeState
  val selectionWarningState = remember { mutableStateOf("") }; var selectionWarning by selectionWarningState
  var candidates by remember { mutableStateOf<List<String>>(emptyList()) }
  // Starts true when a loader exists, so the time picker stays disabled until the first lookup
  // ends.
  var candidatesLoading by remember { mutableStateOf(availability != null) }
  var candidateError by remember { mutableStateOf("") }
  // A change to any of these keys cancels a running lookup and starts a new one. Time is not a
  // key, so picking a slot does not trigger a reload.
  LaunchedEffect(
    listOf(
      values["date"],
      values["duration"],
      values["count"],
      values["interval"],
      values["professional"],
      values["status"],
    ),
  ) {
    val loader = availability ?: return@LaunchedEffect
    candidatesLoading = true
    candidateError = ""
    try {
      candidates = loader(values.toMap())
      // A chosen time that the new list no longer offers is cleared, unless the user is typing a
      // free time.
      if (!customTime && values["time"] !in candidates) values["time"] = ""
    } catch (exception: CancellationException) {
      // Cancellation is not a failed lookup.
      throw exception
    } catch (_: Exception) {
      candidates = emptyList()
      // A failed lookup clears the time even in free-time mode.
      values["time"] = ""
      candidateError = "No se pudieron consultar los huecos. Revisa fecha, duración y conexión."
    } finally {
      candidatesLoading = false
    }
  }
  val formBusy = f.busy || candidatesLoading
  val requestDismiss = {
    if (!f.busy) {
      // Dismissal is ignored while busy. Any field that differs from its initial value asks for a
      // discard confirmation instead of closing.
      if (inputs.any { values[it.key] != it.initial }) discardConfirm = true else close()
    }
  }
  // The state holders are passed instead of their values so submitTimeSlot can set submitted,
  // customTime and selectionWarning. Non-agenda forms get an empty request id.
  val submit = { f.run { submitTimeSlot(agendaSubmission, availability, values, warnings, save, if (agendaSubmission) submissionId else "", f, close, submittedState, customTimeState, selectionWarningState) } }
  FormPage(title, formBusy, requestDismiss, submit) {
    FeatureStatus(f)
    extraContent()
    // The note appears only on slot forms, and only when the date and time fall in the repeated
    // hour.
    if (availability != null && madridAmbiguous(values["date"] ?: "", values["time"] ?: "")) {
      Text(
        "Esta hora se repite por el cambio al horario de invierno. Se usará la segunda ocurrencia (horario de invierno).",
      )
    }
    candidateError.takeIf(String::isNotBlank)?.let {
      Text(it, color = MaterialTheme.colorScheme.error)
    }
    for (input in inputs) {
      when {
        // With a loader, the time field switches between the slot list and a free HH:mm field.
        input.key == "time" && availability != null -> {
          TextButton(onClick = { customTime = !customTime }) {
            Text(
              if (customTime) "Elegir de la lista"
              else "Introducir otra hora (fuera de horario permitido)",
            )
          }
          if (customTime) Field(
            "Hora libre · HH:mm", values[input.key].orEmpty(), { values[input.key] = it },
          )
          else Choose(
            "Hora disponible",
            values[input.key].orEmpty(),
            candidates.map { it to it },
            enabled = !f.busy && !candidatesLoading && candidates.isNotEmpty(),
            onChange = { values[input.key] = it },
          )
          if (candidatesLoading) Text("Consultando huecos…")
          else if (candidates.isEmpty()) Text("Sin huecos disponibles. Prueba otra fecha o duración.")
        }
        input.options.isNotEmpty() -> Choose(
          input.label,
          values[input.key].orEmpty(),
          input.options,
          onChange = { values[input.key] = it },
          enabled = !f.busy,
        )
        input.secret -> OutlinedTextField(
          value = values[input.key].orEmpty(),
          onValueChange = { values[input.key] = it },
          label = { Text(input.label) },
          enabled = !f.busy,
          visualTransformation = PasswordVisualTransformation(),
        )
        // These keys get the date picker instead of a plain text field.
        input.key in listOf("date", "dueDate", "birth", "review") -> ClinicalDate(
          input.label,
          values[input.key].orEmpty(),
          { values[input.key] = it },
          !f.busy,
        )
        else -> Field(
          input.label,
          values[input.key].orEmpty(),
          { values[input.key] = it },
          input.multiline,
          !f.busy,
        )
      }
    }
  }
    // A non-blank warning opens a confirmation. Confirming marks the form submitted, saves the
    // current values with submissionId, clears the warning and closes the form.
    if (selectionWarning.isNotBlank()) {
      ConfirmAction(
        "Hueco no aprovechable",
        selectionWarning,
        f,
        { selectionWarning = "" },
      ) {
        submitted = true
        save(values.toMap(), submissionId)
        selectionWarning = ""
        close()
      }
    }
  // Confirming here closes the form without calling save.
  if (discardConfirm) AlertDialog(
    onDismissRequest = { discardConfirm = false },
    confirmButton = { TextButton({ close() }) { Text("Salir sin guardar") } },
    dismissButton = { TextButton({ discardConfirm = false }) { Text("Seguir editando") } },
    title = { Text("Descartar cambios") },
  )
}

@Composable
internal fun ConfirmAction(
  title: String,
  text: String,
  f: FeatureState,
  close: () -> Unit,
  action: suspend () -> Unit,
) = AlertDialog(
  onDismissRequest = { if (!f.busy) close() },
  confirmButton = { TextButton({ f.run { confirmAction(action, f, close) } }, enabled = !f.busy) { Text("Confirmar") } },
  dismissButton = { TextButton(close, enabled = !f.busy) { Text("Cancelar") } },
  title = { Text(title) },
  text = { Column { Text(text); FeatureStatus(f) } },
)
