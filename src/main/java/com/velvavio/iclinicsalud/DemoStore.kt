/*
 * Keeps every record of the demo backend in one in-memory map keyed by slash-separated paths,
 * loaded from a JSON file in app storage and written back after each change. On construction it
 * loads the file, seeds sample organizations, workspaces and patients when nothing loads, then
 * upgrades the examples to schema version 4. get and list read records, and put, patch and remove
 * write them, each write rewriting the whole file through persist. call dispatches a named
 * operation with its input map to handlers for modules, email, chat, reception, commerce, sharing,
 * signatures, dictation and templates. The public uid is the acting user for ownership checks,
 * authorship and recipient filters.
 */
package com.velvavio.iclinicsalud

import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import java.time.Instant
import java.time.LocalDate

/**
 * Convierte valores de org.json en tipos de Kotlin: JSONObject en Map,
 * JSONArray en List y JSONObject.NULL en null; el resto se devuelve tal cual.
 */
fun jsonValue(v: Any?): Any? = when (v) {
    // Nested values are converted recursively, so the result holds only Kotlin maps, lists and
    // scalars; NULL is matched by equality before the type checks run.
    JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { jsonValue(v[it]) }
    is JSONArray -> (0 until v.length()).map { jsonValue(v[it]) }
    else -> v
}

/** Base de datos de ejemplo con datos ficticios, guardada en un archivo local. */
class DemoStore(context: Context) {
    /**
     * The store is written to this file's ".tmp" sibling and then renamed onto it; see persist.
     */
    private val file = context.filesDir.resolve("native-demo.json")
    /**
     * Insertion order is kept, so list() results and the written JSON follow the order in which
     * records were first added. Stored records never hold "id": get derives it from the last path
     * segment.
     */
    private val data = linkedMapOf<String, Map<String, Any?>>()
    /**
     * The acting user. Ownership checks, author names, share recipients, template preferences and
     * dictation draft keys all read it, and the chat handler treats the value "demo-patient" as
     * the patient.
     */
    var uid = "demo-professional"

    /**
     * The order matters: loading comes first, seeding runs only if nothing loaded, and the upgrade
     * runs on every start but stops at once after version 4 has been stamped.
     */
    init {
        // A missing file on first launch or unreadable JSON is swallowed and leaves data empty,
        // which triggers seed(). If the root is not a JSON object nothing is loaded, and top-level
        // entries whose value is not an object are dropped.
        try {
            val parsed = jsonValue(JSONObject(file.readText())) as? Map<*, *>
            parsed?.forEach { (k, v) -> if (v is Map<*, *>) data[k as String] = v as Map<String, Any?> }
        } catch (e: Exception) {}
        // Seeding only happens when nothing usable was loaded.
        if (data.isEmpty()) seed()
        upgradeExamples()
    }

    /**
     * Migrates stored examples in place: patient rows, demo measures, plans copied into shares,
     * and example resources for each workspace. It then stamps version 4 and persists once.
     */
    private fun upgradeExamples() {
        // The return inside let leaves upgradeExamples itself, so nothing below runs once the
        // stamp is present.
        data["demoMeta/schema"]?.let { if (number(it, "version") == 4L) return }
        // The keys are collected into a list before the loop writes records back into data.
        data.keys.filter { "/patients/" in it }.toList().forEach { patientPath ->
            val patient = data[patientPath] ?: emptyMap<String, Any?>()
            // The workspace record is the part before "/patients/". For example,
            // "workspaces/w1/patients/p1" gives "workspaces/w1", whose "specialty" picks the
            // example records.
            val workspacePath = patientPath.substringBefore("/patients/")
            val specialty = text(data[workspacePath] ?: emptyMap(), "specialty")
            // These records supply the current example rows for assessments, notes and plans.
            val records = specialtyDemoRecords(specialty)
            // For each of assessments, notes and plans, old example rows are dropped: the
            // "example" note with its exact fields, the "plan-demo" plan with its exact
            // observation, and any row flagged demoSeed. The current example rows are then
            // appended. Because && binds tighter than ||, these are three separate alternatives.
            val sanitized = patient + listOf("assessments", "notes", "plans").associateWith { key ->
                rows(patient, key).filterNot {
                    text(it, "id") == "example" && obj(it, "fields") == mapOf("Evolución" to "Registro ficticio para explorar la aplicación.") ||
                        text(it, "id") == "plan-demo" && text(obj(it, "fields"), "Observaciones") == "Ejemplo ficticio; el profesional adapta alimentos y cantidades." ||
                        it["demoSeed"] == true
                } + rows(records, key)
            }
            // The pair's first value becomes the measure key and the second its unit.
            val measurement = SpecialtySchema.measure(specialty)
            // Only measures m1 and m2 that still name the example scale are rewritten, and never
            // for Nutrition. The value is 72.4 when the key is "Peso", otherwise 5.0 for m1 and
            // 4.0 for m2. Changing the instrument means a rewritten measure no longer matches on a
            // later run.
            data[patientPath] = sanitized + mapOf("measures" to rows(sanitized, "measures").map { measure ->
                if (text(measure, "id") !in listOf("m1", "m2") || text(measure, "instrument") != "Báscula de ejemplo" || specialty == "Nutrición")
                    // Measures that fail any condition are kept unchanged.
                    measure
                else measure + mapOf("key" to measurement.first, "unit" to measurement.second, "instrument" to "Registro manual · DEMO", "value" to if (measurement.first == "Peso") 72.4 else if (text(measure, "id") == "m1") 5.0 else 4.0)
            })
        }
        // Only top-level share records such as "shares/share-w1" match. Chat messages under
        // "shares/<id>/messages/..." have more segments and are skipped.
        data.keys.filter { it.startsWith("shares/") && !it.removePrefix("shares/").contains('/') }.toList().forEach { path ->
            val share = data[path] ?: emptyMap()
            // The source patient is found from the share's workspace and patientId. A missing
            // patient yields an empty map, so plans becomes whatever rows returns for an empty
            // record.
            val source = data["workspaces/${text(share, "workspace")}/patients/${text(share, "patientId")}"] ?: emptyMap()
            // Shares receive the plans as they stand after the patient migration above.
            data[path] = share + ("plans" to rows(source, "plans"))
        }
        // Exactly one slash selects workspace records such as "workspaces/w1" and leaves out
        // anything nested under them.
        data.keys.filter { it.startsWith("workspaces/") && it.count { char -> char == '/' } == 1 }.toList().forEach { path ->
            val workspace = data[path] ?: emptyMap()
            val specialty = text(workspace, "specialty")
            // Physiotherapy reads the bundled physio-library.json and maps its name, area and
            // description to title, category and description. Every other specialty makes one
            // resource for each title that SpecialtySchema lists under "resources", using the
            // title as the category too.
            val resources = if (specialty == "Fisioterapia") {
                (jsonValue(JSONArray(IClinicApplication.instance.assets.open("physio-library.json").bufferedReader().use { it.readText() })) as List<*>)
                    .filterIsInstance<Map<String, Any?>>().map { mapOf("title" to it["name"], "category" to it["area"], "description" to it["description"], "url" to "") }
            } else {
                // Each title gives one example card whose description names the specialty in lower
                // case.
                SpecialtySchema.fields(specialty, "resources").map { title ->
                    mapOf("title" to title, "category" to title, "description" to "Ficha de ejemplo de ${specialty.lowercase()}. El profesional introduce la pauta individual.", "url" to "")
                }
            }
            // Keys are indexed, such as example-0 and example-1, and putIfAbsent keeps any
            // resource already stored under that key.
            resources.forEachIndexed { index, resource -> data.putIfAbsent("$path/resources/example-$index", resource) }
        }
        // The stamp is written only after every step above has run, and the single persist call
        // saves both the migration and the stamp.
        data["demoMeta/schema"] = mapOf("version" to 4)
        persist()
    }

    /**
     * Returns a copy with "id" set to the last path segment, so "orgs/demo-clinic" gives id
     * "demo-clinic". Returns null when the path is absent.
     */
    operator fun get(path: String): Map<String, Any?>? =
        data[path]?.plus("id" to path.substringAfterLast('/'))

    /**
     * Returns only direct children: for "workspaces", "workspaces/w1" matches but
     * "workspaces/w1/patients/p1" does not. With a field given, records are kept only where it
     * equals value, so a null value matches records lacking the field; number types must match for
     * equality to hold.
     */
    fun list(path: String, field: String? = null, value: Any? = null) =
        data.keys.filter { it.startsWith("$path/") && !it.removePrefix("$path/").contains('/') }
            .mapNotNull { this[it] }.filter { field == null || it[field] == value }

    /**
     * "id" is stripped so it stays derived from the path. The record is replaced whole, and every
     * call rewrites the file.
     */
    fun put(path: String, value: Map<String, Any?>) { data[path] = value.filterKeys { it != "id" }; persist() }
    /**
     * The merge is shallow: top-level keys in value replace stored ones, nested maps are replaced
     * rather than merged, and a missing record is created.
     */
    fun patch(path: String, value: Map<String, Any?>) { put(path, (data[path] ?: emptyMap()) + value) }
    /**
     * Only the exact key is removed; records nested below it stay.
     */
    fun remove(path: String) { data.remove(path); persist() }

    /**
     * The whole store is serialized each time. The target file is replaced only after the full
     * text is in the sibling, and a failed rename throws IllegalStateException with the message
     * given.
     */
    private fun persist() {
        val temporary = file.resolveSibling("${file.name}.tmp")
        temporary.writeText(JSONObject(data).toString())
        check(temporary.renameTo(file)) { "No se pudo conservar la demo" }
    }

    /**
     * Builds a clinic with every specialty in specialtyNames and an independent practice with two
     * specialties. For each organization and specialty it creates a workspace, a sample patient
     * with documents and measures, a member, schedule settings, commerce config, a product, a
     * patient share and a same-day appointment.
     */
    private fun seed() {
        val clinic = mapOf("id" to "demo-clinic", "name" to "Clínica Horizonte", "kind" to "clinic", "owner" to "demo-clinic-owner", "ownerEmail" to "clinica@demo.test", "active" to true, "specialties" to specialtyNames, "address" to "Calle de ejemplo 12, Guadix", "phone" to "958 000 000", "legalIdentity" to mapOf("name" to "Clínica Horizonte · DEMO", "taxId" to "00000000T", "address" to "Dirección ficticia", "email" to "clinica@demo.test", "representative" to "Responsable de ejemplo"))
        data["orgs/demo-clinic"] = clinic
        // The public copy keeps only name, address, phone and specialties.
        data["publicCenters/demo-clinic"] = clinic.filterKeys { it in setOf("name", "address", "phone", "specialties") }
        // Copying the clinic first means the independent practice inherits its address, phone,
        // active flag and legal identity, with only the listed keys replaced.
        data["orgs/demo-independent"] = clinic + mapOf("id" to "demo-independent", "name" to "Consulta de Laura · DEMO", "kind" to "independent", "owner" to "demo-independent-owner", "ownerEmail" to "autonomo@demo.test", "specialties" to listOf("Fisioterapia", "Nutrición"))
        // Both orgs are written above, so the !! lookups inside the loop find them.
        listOf("demo-clinic", "demo-independent").forEach { organizationId ->
            strings(data["orgs/$organizationId"]!!, "specialties").forEachIndexed { specialtyIndex, specialty ->
                val workspace = "${organizationId}_${slug(specialty)}"
                data["workspaces/$workspace"] = mapOf("org" to organizationId, "specialty" to specialty)
                val patient = demoPatient(specialty) + mapOf(
                    "documents" to listOf(
                        mapOf("id" to "report", "kind" to "Informe", "title" to "Informe de seguimiento · DEMO", "date" to today(), "text" to "Documento ficticio para probar la revisión, el envío y la descarga.", "shared" to true),
                        mapOf("id" to "consent", "kind" to "Consentimiento", "title" to "Consentimiento de ejemplo", "text" to "Texto ficticio de demostración. Sustituye este texto por el documento personalizado de tu especialidad.", "date" to today(), "shared" to true)
                    ),
                    "measures" to listOf(
                            mapOf("id" to "m1", "key" to "Peso", "value" to 72.4, "unit" to "kg", "instrument" to "Báscula de ejemplo", "date" to "2026-08-15"),
                            mapOf("id" to "m2", "key" to "Peso", "value" to 71.8, "unit" to "kg", "instrument" to "Báscula de ejemplo", "date" to today())
                    )
                )
                // The patient path uses the id that demoPatient supplies.
                val patientPath = "workspaces/$workspace/patients/${text(patient, "id")}"
                // Nutrition patients also get three body-composition readings 14 days apart that
                // end today. Index 0 is 28 days ago with 73.0 kg and 25.0 %, index 1 is 72.4 and
                // 24.6, and index 2 is today with 71.8 and 24.2.
                data[patientPath] = patient + if (specialty == "Nutrición") mapOf("bodyComposition" to (0..2).map { index ->
                    val progress = index.toDouble()
                    mapOf(
                        "id" to "composition-$index",
                        "date" to LocalDate.now().minusDays((2 - index) * 14L).toString(),
                        "time" to "09:00",
                        "brand" to "Registro manual",
                        "model" to "Báscula de ejemplo · DEMO",
                        "values" to mapOf("weightKg" to 73.0 - progress * 0.6, "fatPercent" to 25.0 - progress * 0.4),
                        "source" to "manual"
                    )
                }) else emptyMap()
                // There is one member key per organization, so it is rewritten with the same
                // content for each of that org's specialties.
                data["members/${organizationId}_demo-professional"] = mapOf("org" to organizationId, "uid" to "demo-professional", "name" to "Laura · DEMO", "role" to "professional", "active" to true, "specialties" to strings(data["orgs/$organizationId"]!!, "specialties"))
                // Settings are written for two user ids. Each day "0" to "6" gets one 08:00–20:00
                // slot, with a 15-minute margin.
                listOf("demo-professional", "demo-independent-owner").forEach { owner ->
                    data["workspaces/$workspace/settings/$owner"] = mapOf("week" to (0..6).associate { it.toString() to listOf(mapOf("start" to "08:00", "end" to "20:00")) }, "margin" to 15, "name" to "Laura · profesional de ejemplo")
                }
                data["workspaces/$workspace/commerce/config"] = mapOf("sales" to true, "purchases" to true, "warehouse" to true)
                data["workspaces/$workspace/products/band"] = mapOf("name" to "Banda elástica", "description" to "Producto de demostración", "unit" to 1000L, "rate" to 21, "stock" to 12, "active" to true, "version" to 1)
                // The share copies the patient's documents and plans as they are now;
                // upgradeExamples later refreshes plans.
                data["shares/share-$workspace"] = mapOf("workspace" to workspace, "recipient" to "demo-patient", "patientId" to text(patient, "id"), "patientName" to text(patient, "name"), "center" to text(data["orgs/$organizationId"]!!, "name"), "specialty" to specialty, "documents" to patient["documents"], "plans" to patient["plans"], "planFiles" to emptyList<Any>(), "fileIds" to emptyList<Any>())
                // Una cita por especialidad, escalonada cada 45 minutos desde las 09:00;
                // solo la clínica la añade también a la agenda del profesional.
                val time = String.format("%02d:%02d", 9 + specialtyIndex * 45 / 60, specialtyIndex * 45 % 60)
                data["workspaces/$workspace/appointments/visit"] = mapOf("patient" to text(patient, "id"), "workspace" to workspace, "professional" to "demo-professional", "date" to today(), "time" to time, "duration" to 30, "type" to "Seguimiento", "status" to "confirmed", "version" to 1)
                if (organizationId == "demo-clinic") {
                    val event = data["workspaces/$workspace/appointments/visit"]!! + ("id" to "visit")
                    // The day's existing events are read before appending, so the list grows by
                    // one event per clinic specialty instead of being overwritten.
                    data["calendars/demo-professional/days/${today()}"] = mapOf("events" to rows(data["calendars/demo-professional/days/${today()}"] ?: emptyMap(), "events") + event)
                }
            }
        }
        // A single write saves the whole seeded set.
        persist()
    }

    /**
     * The base template comes from nativeBaseTemplate for the workspace's specialty and the kind.
     * Custom templates live under demoClinicalTemplates, and a preference per user and kind stores
     * the chosen templateId. Actions that do not return early answer {"ok": true}, and so does any
     * unknown action.
     */
    fun clinicalTemplates(d: Map<String, Any?>): Map<String, Any?> {
        val workspace = text(d, "workspace")
        // The kind is taken from the input, or from the nested template when the input kind is
        // blank.
        val kind = text(d, "kind").ifBlank { text(obj(d, "template"), "kind") }
        val base = nativeBaseTemplate(text(this["workspaces/$workspace"] ?: emptyMap(), "specialty"), kind)
        val templatesPath = "workspaces/$workspace/demoClinicalTemplates"
        // Joining uid and kind gives each user one preference per kind, such as
        // ".../demo-professional_<kind>".
        val preferencePath = "workspaces/$workspace/demoTemplatePreferences/${uid}_$kind"
        // Only non-archived templates of this kind are offered or resolved.
        val templates = list(templatesPath).filter { it["archived"] != true && text(it, "kind") == kind }
        // No stored preference means "base".
        val selected = text(this[preferencePath] ?: emptyMap(), "templateId").ifBlank { "base" }
        when (text(d, "action")) {
            "archive" -> {
                patch("$templatesPath/${text(d, "id")}", mapOf("archived" to true))
                // Archiving the selected template resets the preference so that resolve falls back
                // to the base template.
                if (selected == text(d, "id")) put(preferencePath, mapOf("templateId" to "base"))
            }
            "list" -> return mapOf("templates" to templates, "base" to base, "legacy" to base, "selected" to selected)
            "save" -> put("$templatesPath/${text(d, "id")}", obj(d, "template") + mapOf("owner" to uid, "visibility" to text(d, "visibility"), "revision" to number(d, "revision") + 1))
            "resolve" -> return mapOf("template" to (templates.firstOrNull { text(it, "id") == selected } ?: base))
            "default" -> put(preferencePath, mapOf("templateId" to text(d, "templateId")))
        }
        return mapOf("ok" to true)
    }

    /**
     * Unknown operation names throw IllegalStateException through error().
     */
    fun call(name: String, d: Map<String, Any?>): Map<String, Any?> = when (name) {
        "paidModules" -> {
            val organizationId = text(d, "org")
            // The module config for an organization lives at one path, with specialty names
            // mapping to module keys.
            val modulesPath = "demo/modules/$organizationId"
            val specialties = obj(this[modulesPath] ?: emptyMap(), "specialties")
            if (text(d, "action") == "set") {
                // Only the named key changes; other modules of that specialty and other
                // specialties are kept through the map additions.
                val modules = obj(specialties, text(d, "specialty")) + mapOf(text(d, "key") to mapOf("enabled" to d["enabled"], "monthlyCents" to d["monthlyCents"]))
                put(modulesPath, mapOf("specialties" to specialties + mapOf(text(d, "specialty") to modules)))
            }
            // The config is read again after any update, so the caller sees its own change.
            mapOf("specialties" to strings(this["orgs/$organizationId"] ?: emptyMap(), "specialties"), "config" to (this[modulesPath] ?: emptyMap()))
        }
        "agendaAvailability" -> agendaAvailability(d)
        "clinicalEmailSettings" -> {
            // Organization and workspace are joined with "-" to give one settings record per pair.
            val key = "demo/email/${text(d, "org")}-${text(d, "workspace")}"
            // "save" stores the whole input map as the settings; "confirm" and "request" change
            // only the status.
            when (text(d, "action")) { "save" -> put(key, d); "confirm" -> patch(key, mapOf("status" to "verified")); "request" -> patch(key, mapOf("status" to "pending")) }
            mapOf("settings" to (this[key] ?: emptyMap()), "defaultName" to "Clínica Horizonte")
        }
        "appointmentChanges" -> appointmentChanges(d)
        "clinicalDocuments" -> signatures(d)
        "clinicalEmail" -> {
            // Nothing is sent. The status is "accepted" for action "send" and "preview" otherwise,
            // and an unknown document id gives empty content.
            val path = "workspaces/${text(d, "workspace")}/patients/${text(d, "patient")}"
            val document = rows(this[path] ?: emptyMap(), "documents").firstOrNull { text(it, "id") == text(d, "document") } ?: emptyMap()
            mapOf("status" to if (text(d, "action") == "send") "accepted" else "preview", "to" to "paciente@demo.test", "content" to document, "contentHash" to "demo", "senderHash" to "demo")
        }
        "clinicReception" -> reception(d)
        "clinicalChat" -> {
            // Messages sit one level below the share, so list("shares") and share-level scans do
            // not see them.
            val path = "shares/${text(d, "share")}/messages"
            when (text(d, "action")) {
                "send" -> {
                    // The message id comes from the caller, so sending the same id again
                    // overwrites it. The author label depends only on uid.
                    put("$path/${text(d, "message")}", mapOf("text" to text(d, "text"), "author" to if (uid == "demo-patient") "Paciente" else "Especialista", "actor" to uid, "attachment" to obj(d, "attachment"), "at" to Instant.now().toString()))
                    mapOf("ok" to true)
                }
                "download" -> {
                    val attachment = obj(this["$path/${text(d, "message")}"] ?: emptyMap(), "attachment")
                    // chunkCount is the number of entries that strings reads from the attachment's
                    // "chunks".
                    mapOf("meta" to (attachment + mapOf("chunkCount" to strings(attachment, "chunks").size)), "chunks" to attachment["chunks"])
                }
                else -> mapOf("ok" to true)
            }
        }
        "clinicalTemplates" -> clinicalTemplates(d)
        "specialtySharing" -> sharing(d)
        "clinicalDictation" -> dictation(d)
        "commerce" -> commerce(d)
        else -> error("Esta operación de demostración todavía no está disponible")
    }

    /**
     * configure needs org ownership. request and myRequests are open to any user. snapshot and
     * availableTimes need ownership, and every other action also needs ownership and is recorded
     * once per requestId in receptionAudit.
     */
    private fun reception(d: Map<String, Any?>): Map<String, Any?> {
        val organizationId = text(d, "org")
        val organizationPath = "orgs/$organizationId"
        val organization = this[organizationPath] ?: emptyMap()
        // Ownership compares uid with the org's owner. The seeded owners are demo-clinic-owner and
        // demo-independent-owner, so the default uid demo-professional is not an owner.
        val owner = text(organization, "owner") == uid
        if (text(d, "action") == "configure") {
            // Without a message, a failed check throws IllegalArgumentException.
            require(owner)
            patch(organizationPath, mapOf("receptionEnabled" to d["enabled"], "receptionEmails" to d["emails"]))
            return mapOf("ok" to true)
        }
        val workspace = text(d, "workspace")
        val requestsPath = "$organizationPath/receptionRequests"
        if (text(d, "action") == "request") {
            val id = text(d, "requestId")
            // A repeated request with the same requestId keeps the first stored copy. The stored
            // copy is the whole input plus the caller as professional and a pending status.
            if (this["$requestsPath/$id"] == null) put("$requestsPath/$id", d + mapOf("professional" to uid, "status" to "pending"))
            return mapOf("id" to id)
        }
        // The filter matches the "workspace" field copied from the input when the request was
        // stored.
        if (text(d, "action") == "myRequests") return mapOf("requests" to list(requestsPath, "workspace", workspace))
        // Every action below this line needs ownership.
        require(owner) { "Acceso reservado a recepción" }
        if (text(d, "action") == "snapshot") {
            // list("workspaces", ...) returns only workspace records of this org. Patients are cut
            // down to contact fields, appointments to the requested date, and bookings to those
            // pending or asking to cancel.
            val workspaces = list("workspaces", "org", organizationId).map { space ->
                val workspaceId = text(space, "id")
                mapOf(
                    "workspace" to workspaceId,
                    "specialty" to space["specialty"],
                    "professionals" to listOf(mapOf("uid" to "demo-professional", "name" to "Laura · DEMO")),
                    "patients" to list("workspaces/$workspaceId/patients").map { patient ->
                        patient.filterKeys { it in listOf("id", "name", "phone", "email") }
                    },
                    "appointments" to list("workspaces/$workspaceId/appointments", "date", text(d, "date"))
                        .map { appointment -> appointment.filterKeys { it in listOf("id", "patient", "date", "time", "duration", "professional", "status", "version") } + mapOf("contact" to obj(appointment, "administrativeContact")) },
                    "bookings" to list("bookings", "workspace", workspaceId).filter { text(it, "status") in listOf("pending", "cancel-requested") }
                )
            }
            // Only pending reception requests are returned with the snapshot.
            return mapOf("spaces" to workspaces, "requests" to list(requestsPath, "status", "pending"))
        }
        if (text(d, "action") == "availableTimes") {
            // The inputs are a probe appointment with the requested id, date and duration, the
            // professional's margin, that day's calendar events, and the appointment's current
            // time when it has one.
            val professional = text(d, "professional")
            val appointment = this["workspaces/$workspace/appointments/${text(d, "appointment")}"] ?: emptyMap()
                return mapOf(
                    "times" to availableAppointmentTimes(
                        mapOf("id" to text(d, "appointment"), "workspace" to workspace, "date" to text(d, "date"), "duration" to d["duration"]),
                        mapOf("margin" to number(this["workspaces/$workspace/settings/$professional"] ?: emptyMap(), "margin")),
                        rows(this["calendars/$professional/days/${text(d, "date")}"] ?: emptyMap(), "events"),
                        listOf(text(appointment, "time")).filter(String::isNotBlank)
                    )
                )
            }
        // The audit record is written last, so an action that throws leaves none and can be
        // retried. Once it exists, repeats with the same requestId return ok without changes.
        val auditPath = "$organizationPath/receptionAudit/${text(d, "requestId")}"
        if (this[auditPath] != null) return mapOf("ok" to true)
        if (text(d, "action") in listOf("book", "cancel")) {
            // The id falls back from appointment to booking to requestId.
            val id = text(d, "appointment").ifBlank { text(d, "booking") }.ifBlank { text(d, "requestId") }
            val path = "workspaces/$workspace/appointments/$id"
            val old = this[path] ?: emptyMap()
            // A new appointment skips the version check; an existing one needs the caller's
            // version to equal the stored one.
            require(old.isEmpty() || number(old, "version") == number(d, "version")) { "La cita ha cambiado" }
            require(text(old, "status") != "completed") { "La cita está completada" }
            // An existing appointment keeps its professional.
            val professional = text(old, "professional").ifBlank { text(d, "professional") }
            // Cancelling keeps the stored date, while booking uses the requested date and so can
            // move the appointment.
            val date = if (text(d, "action") == "cancel") text(old, "date") else text(d, "date")
            val eventsPath = "calendars/$professional/days/$date"
            // This appointment is removed from the target day's events, so validation compares it
            // only with other events and rebooking does not add it twice.
            val events = rows(this[eventsPath] ?: emptyMap(), "events").filterNot { text(it, "id") == id && text(it, "workspace") == workspace }
            // Later maps win: stored fields, then patient, time and duration from the input, then
            // the fixed fields. The version goes up by one, for example from 2 to 3.
            val appointment = old + d.filterKeys { it in listOf("patient", "time", "duration") } + mapOf("id" to id, "workspace" to workspace, "professional" to professional, "date" to date, "administrativeContact" to obj(d, "contact"), "status" to if (text(d, "action") == "cancel") "cancelled" else "confirmed", "version" to number(old, "version") + 1)
                // Cancellations skip validation.
                if (text(d, "action") != "cancel") {
                    val settings = this["workspaces/$workspace/settings/$professional"] ?: emptyMap()
                    validateAppointment(appointment, mapOf("margin" to number(settings, "margin")), events)
                }
            // When the date moves, the appointment is also removed from its old day's event list.
            if (text(old, "date").isNotBlank() && text(old, "date") != date) put("calendars/$professional/days/${text(old, "date")}", mapOf("events" to rows(this["calendars/$professional/days/${text(old, "date")}"] ?: emptyMap(), "events").filterNot { text(it, "id") == id && text(it, "workspace") == workspace }))
            put(path, appointment)
            // A cancelled appointment stays out of the day's events; a booked one is appended.
            put(eventsPath, mapOf("events" to if (text(d, "action") != "cancel") events + appointment else events))
        }
        // Any action that reaches here marks the linked request, as "rejected" for "reject" and
        // "completed" otherwise.
        if (text(d, "request").isNotBlank()) patch("$requestsPath/${text(d, "request")}", mapOf("status" to if (text(d, "action") == "reject") "rejected" else "completed"))
        // The booking status follows the action: reject gives rejected, cancel gives cancelled,
        // and anything else gives confirmed.
        if (text(d, "booking").isNotBlank()) patch("bookings/${text(d, "booking")}", mapOf("status" to when(text(d, "action")){"reject"->"rejected";"cancel"->"cancelled";else->"confirmed"}))
        put(auditPath, mapOf("actor" to uid, "action" to d["action"]))
        return mapOf("ok" to true)
    }

    /**
     * Handles the patient shop, orders, products, invoices and payments. Most writes are keyed by
     * a caller requestId so that repeats do nothing, and records with versions are checked against
     * the caller's version.
     */
    private fun commerce(d: Map<String, Any?>): Map<String, Any?> {
        val workspacePath = "workspaces/${text(d, "workspace")}"
        val organizationPath = "orgs/${text(d, "org")}"
        val id = text(d, "id")
        return when (text(d, "action")) {
            "shop" -> {
                // The shops are the workspaces shared with the current user, each with its active
                // products.
                val spaces = list("shares", "recipient", uid).map { share ->
                    val workspace = text(share, "workspace")
                    mapOf("workspace" to share["workspace"], "center" to share["center"], "specialty" to share["specialty"], "products" to list("workspaces/$workspace/products").filter { it["active"] == true })
                }
                // Orders are found by scanning every key that contains "/shopOrders/", across all
                // workspaces.
                val orders = data.keys.filter { it.contains("/shopOrders/") }.mapNotNull { this[it] }.filter { text(it, "uid") == uid }
                mapOf("shops" to spaces, "orders" to orders)
            }
            "order" -> {
                val requestId = text(d, "requestId")
                // A repeated requestId returns the existing order id without touching stock.
                if (this["$workspacePath/shopOrders/$requestId"] != null) return mapOf("id" to requestId)
                val product = this["$workspacePath/products/${text(d, "product")}"] ?: error("Producto no disponible")
                val quantity = number(d, "quantity")
                // The quantity must be from 1 to 100 and no more than the stock.
                require(quantity in 1..100 && quantity <= number(product, "stock")) { "Existencias insuficientes" }
                // "next" picks the earliest date among confirmed appointments in the workspace
                // dated today or later. Dates are compared as strings, which orders same-width ISO
                // dates correctly.
                val pickupDate = if (text(d, "pickup") == "next")
                    list("$workspacePath/appointments").filter { text(it, "status") == "confirmed" && text(it, "date") >= today() }.minOfOrNull { text(it, "date") }
                        ?: error("No tienes una próxima cita")
                else text(d, "date")
                // Any pickup date before today is refused.
                require(pickupDate >= today()) { "Revisa la fecha de recogida" }
                // Stock is taken and the product version bumped before the order is written.
                patch("$workspacePath/products/${text(product, "id")}", mapOf("stock" to number(product, "stock") - quantity, "version" to number(product, "version") + 1))
                val workspace = this[workspacePath] ?: emptyMap()
                val organization = this["orgs/${text(workspace, "org")}"]
                // The total adds tax with half-up rounding: 2 × 1000 at rate 21 gives 2 × 1000 ×
                // 121 + 50 = 242050, and integer division by 100 gives 2420.
                put("$workspacePath/shopOrders/$requestId", mapOf("workspace" to text(d, "workspace"), "uid" to uid, "email" to "paciente@demo.test", "center" to text(organization ?: emptyMap(), "name"), "specialty" to workspace["specialty"], "status" to "pending", "pickup" to d["pickup"], "pickupDate" to pickupDate, "item" to (product + mapOf("quantity" to quantity, "product" to text(product, "id"), "total" to (quantity * number(product, "unit") * (100 + number(product, "rate")) + 50) / 100))))
                // The notification uses the order's requestId as its key.
                put("$workspacePath/notifications/$requestId", mapOf("text" to "Nuevo pedido para recoger", "read" to false))
                mapOf("id" to requestId)
            }
            "billingOrders" -> {
                // Lists orders of this organization's workspaces that have no invoice yet and are
                // not cancelled.
                val orders = data.keys.filter { it.contains("/shopOrders/") }.mapNotNull { this[it] }.filter { order -> text(this["workspaces/${text(order, "workspace")}"] ?: emptyMap(), "org") == text(d, "org") && text(order, "invoice").isBlank() && text(order, "status") != "cancelled" }
                mapOf("orders" to orders)
            }
            "invoiceOrder" -> {
                // The first call builds a sale draft "order-<id>" through saveDraft and links it
                // to the order; later calls only return the id. The stored unit goes through price
                // and then through cents inside saveDraft.
                val order = this["$workspacePath/shopOrders/$id"] ?: error("Pedido no disponible")
                require(text(order, "status") != "cancelled")
                val invoiceId = "order-$id"
                if (this["$organizationPath/invoices/$invoiceId"] == null) {
                    val item = obj(order, "item")
                    commerce(mapOf("action" to "saveDraft", "workspace" to text(d, "workspace"), "org" to text(d, "org"), "requestId" to invoiceId, "kind" to "sale", "date" to today(), "dueDate" to today(), "counterparty" to obj(d, "counterparty"), "lines" to listOf(mapOf("description" to text(item, "name"), "quantity" to item["quantity"], "unit" to price(item["unit"]), "rate" to item["rate"]))))
                    patch("$workspacePath/shopOrders/$id", mapOf("invoice" to invoiceId))
                }
                mapOf("id" to invoiceId)
            }
            "orderStatus" -> {
                val order = this["$workspacePath/shopOrders/$id"] ?: error("Pedido no disponible")
                val status = text(d, "status")
                // Open orders (pending or ready) can change status, and a closed order accepts
                // only its own status again.
                require(text(order, "status") in listOf("pending", "ready") || text(order, "status") == status) { "Este pedido ya está cerrado" }
                // Stock goes back only on the change to cancelled, so repeating the cancel does
                // not add it twice.
                if (status == "cancelled" && text(order, "status") != "cancelled") {
                    val item = obj(order, "item")
                    val product = this["$workspacePath/products/${text(item, "product")}"] ?: emptyMap()
                    patch("$workspacePath/products/${text(item, "product")}", mapOf("stock" to number(product, "stock") + number(item, "quantity"), "version" to number(product, "version") + 1))
                }
                patch("$workspacePath/shopOrders/$id", mapOf("status" to status))
                mapOf("ok" to true)
            }
            "configure" -> {
                // Only the three flags are kept from the input.
                put("$workspacePath/commerce/config", d.filterKeys { it in setOf("sales", "purchases", "warehouse") })
                mapOf("ok" to true)
            }
            "product" -> {
                val product = obj(d, "product")
                // A new product takes the requestId as its id.
                val productId = text(product, "id").ifBlank { text(d, "requestId") }
                val old = this["$workspacePath/products/$productId"] ?: emptyMap()
                // Edits must carry the stored version, while new products skip the check.
                require(old.isEmpty() || number(product, "version") == number(old, "version")) { "El producto ha cambiado" }
                // The stock change is relative: a stored 12 with stockChange -3 gives 9, and a
                // negative result is refused.
                val stock = number(old, "stock") + number(product, "stockChange")
                require(stock >= 0) { "No hay existencias suficientes" }
                require(text(product, "name").isNotBlank()) { "Indica el nombre" }
                put("$workspacePath/products/$productId", product + mapOf("unit" to cents(text(product, "unit")), "stock" to stock, "version" to number(old, "version") + 1))
                // A movement is logged under the requestId only when stock actually changed.
                if (number(product, "stockChange") != 0L) put("$workspacePath/movements/${text(d, "requestId")}", mapOf("product" to productId, "delta" to number(product, "stockChange"), "stock" to stock, "reason" to text(product, "reason")))
                mapOf("ok" to true)
            }
            "saveDraft" -> {
                // Each line's base and tax are rounded half up in whole units. Quantity 2, unit
                // 1000 and discount 10 give (2 × 1000 × 90 + 50) / 100 = 1800, and rate 21 gives
                // (1800 × 21 + 50) / 100 = 378, so the total is 2178.
                val invoiceId = id.ifBlank { text(d, "requestId") }
                val current = this["$organizationPath/invoices/$invoiceId"]
                // Only drafts can be edited, and an edit must carry the stored version.
                require(current == null || text(current, "status") == "draft") { "La factura ya está emitida" }
                require(current == null || number(current, "version") == number(d, "version")) { "La factura ha cambiado" }
                val lines = rows(d, "lines").map { line ->
                    val unit = cents(text(line, "unit")); val base = (number(line, "quantity") * unit * (100 - number(line, "discount")) + 50) / 100; val tax = (base * number(line, "rate") + 50) / 100
                    line + mapOf("unit" to unit, "base" to base, "tax" to tax, "total" to base + tax)
                }
                // Lines are checked after the amounts are worked out, and an empty list is
                // refused.
                require(lines.isNotEmpty() && lines.all { text(it, "description").isNotBlank() && number(it, "quantity") > 0 }) { "Completa las líneas" }
                // The withholding is a percentage of the subtotal: 15 % of 1800 gives (27000 + 50)
                // / 100 = 270, so payable is 1800 + 378 − 270 = 1908.
                val subtotal = lines.sumOf { number(it, "base") }; val tax = lines.sumOf { number(it, "tax") }; val retention = (number(d, "withholding") * subtotal + 50) / 100
                // The input map except "lines" is stored as well. The version goes up from the
                // current record, and createdAt keeps its first value.
                put("$organizationPath/invoices/$invoiceId", d.filterKeys { it != "lines" } + mapOf("items" to lines, "specialty" to this[workspacePath]?.get("specialty"), "base" to subtotal, "tax" to tax, "retention" to retention, "payable" to subtotal + tax - retention, "paid" to 0, "status" to "draft", "environment" to "test", "version" to number(current ?: emptyMap(), "version") + 1, "createdAt" to text(current ?: emptyMap(), "createdAt").ifBlank { Instant.now().toString() }))
                mapOf("id" to invoiceId)
            }
            "fiscalSettings" -> { put("$organizationPath/fiscal/config", mapOf("environment" to "test")); mapOf("ok" to true) }
            "issue" -> {
                // Only a draft gets a number. The number counts the non-draft invoices before this
                // one, so with two issued this becomes DEMO-3. Repeats on an issued invoice do
                // nothing.
                val path = "$organizationPath/invoices/$id"; val invoice = this[path] ?: error("Factura no disponible")
                if (text(invoice, "status") == "draft") {
                    val next = list("$organizationPath/invoices").count { text(it, "status") != "draft" } + 1
                    // Sales become "issued" and other kinds "registered". Issuer and recipient are
                    // copied in when the invoice is issued.
                    patch(path, mapOf("number" to "DEMO-$next", "status" to if (text(invoice, "kind") == "sale") "issued" else "registered", "issuer" to obj(this[organizationPath] ?: emptyMap(), "legalIdentity"), "recipient" to obj(invoice, "counterparty"), "environment" to "test"))
                }
                mapOf("ok" to true)
            }
            "rectify" -> {
                // Creates one draft per requestId that copies the original with payable, base and
                // tax negated and paid reset, and links the two invoices to each other.
                val original = this["$organizationPath/invoices/$id"] ?: error("Factura no disponible")
                val requestId = text(d, "requestId")
                val targetPath = "$organizationPath/invoices/$requestId"
                if (this[targetPath] == null) {
                    put(targetPath, original + mapOf("status" to "draft", "number" to "", "payable" to -number(original, "payable"), "base" to -number(original, "base"), "tax" to -number(original, "tax"), "paid" to 0, "rectifies" to id, "notes" to text(d, "reason"), "createdAt" to Instant.now().toString()))
                    patch("$organizationPath/invoices/$id", mapOf("rectification" to requestId))
                }
                mapOf("ok" to true)
            }
            "payment" -> {
                // The amount must be positive and keep paid within |payable|, so a rectifying
                // invoice with payable −1908 takes payments up to 1908. The payment is recorded
                // and paid increased only once per requestId.
                val path = "$organizationPath/invoices/$id"; val invoice = this[path] ?: error("Factura no disponible")
                val amount = cents(text(d, "amount"))
                require(amount > 0 && number(invoice, "paid") + amount <= kotlin.math.abs(number(invoice, "payable"))) { "Revisa el importe" }
                val paymentPath = "$organizationPath/payments/${text(d, "requestId")}"
                if (this[paymentPath] == null) { put(paymentPath, d); patch(path, mapOf("paid" to number(invoice, "paid") + amount)) }
                mapOf("ok" to true)
            }
            "certificate" -> mapOf("demo" to true, "sent" to 0)
            "readNotification" -> { patch("$workspacePath/notifications/$id", mapOf("read" to true)); mapOf("ok" to true) }
            "attachment" -> { put("$organizationPath/attachments/$id", mapOf("data" to d["data"])); patch("$organizationPath/invoices/$id", mapOf("attachment" to true)); mapOf("ok" to true) }
            "send" -> mapOf("demo" to true, "sent" to 0)
            else -> error("Operación no disponible en esta demo")
        }
    }
    /**
     * Shares documents or files between workspaces of the same organization. Records live under
     * specialtyDocumentShares keyed by the caller's requestId, and later actions check whether the
     * caller's workspace is the source or the target.
     */
    private fun sharing(d: Map<String, Any?>): Map<String, Any?> {
        val workspace = text(d, "workspace"); val id = text(d, "id"); val path = "specialtyDocumentShares/$id"
        return when (text(d, "action")) {
            "list" -> mapOf("incoming" to list("specialtyDocumentShares", "target", workspace), "outgoing" to list("specialtyDocumentShares", "source", workspace))
            "share" -> {
                val patient = this["workspaces/$workspace/patients/${text(d, "patient")}"] ?: error("Paciente no disponible")
                val source = this["workspaces/$workspace"] ?: emptyMap(); val group = text(source, "org"); val target = text(d, "target")
                // The target must be another workspace whose org equals the source's.
                require(group == text(this["workspaces/$target"] ?: emptyMap(), "org") && target != workspace) { "Elige otra especialidad de la misma clínica" }
                val content = rows(patient, "documents").firstOrNull { text(it, "id") == text(d, "item") } ?: emptyMap()
                val shareId = text(d, "requestId")
                // The document content is copied into the share now; the title falls back to the
                // workspace file's title when the item is not a patient document.
                put("specialtyDocumentShares/$shareId", mapOf("source" to workspace, "target" to target, "sourcePatient" to text(patient, "id"), "patientName" to text(patient, "name"), "sourceSpecialty" to source["specialty"], "targetSpecialty" to d["targetSpecialty"], "kind" to d["kind"], "item" to d["item"], "title" to text(content, "title").ifBlank { text(this["workspaces/$workspace/files/${text(d, "item")}"] ?: emptyMap(), "title") }, "content" to content, "status" to "active"))
                mapOf("id" to shareId)
            }
            "link" -> { val share = this[path] ?: emptyMap(); require(text(share, "target") == workspace && this["workspaces/$workspace/patients/${text(d, "patient")}"] != null); patch(path, mapOf("targetPatient" to d["patient"])); mapOf("ok" to true) }
            "read" -> {
                // Reading needs an active share and a workspace that is its source or target.
                val share = this[path] ?: error("Documento no disponible"); require(text(share, "status") == "active" && workspace in listOf(text(share, "source"), text(share, "target")))
                if (text(share, "kind") == "file") {
                    val file = "workspaces/${text(share, "source")}/files/${text(share, "item")}"
                    // Chunks are sorted by their numeric index, since list returns them in
                    // insertion order.
                    val chunks = list("$file/chunks").sortedBy { number(it, "index") }
                    mapOf("kind" to "file", "meta" to this[file], "chunks" to chunks.map { text(it, "data") })
                } else mapOf("kind" to "document", "content" to share["content"])
            }
            "revoke" -> { val share = this[path] ?: emptyMap(); require(text(share, "source") == workspace); patch(path, mapOf("status" to "revoked")); mapOf("ok" to true) }
            else -> mapOf("ok" to true)
        }
    }
    /**
     * "list" returns a workspace's signatures for one patient. Every other action needs the
     * current user to be the share's recipient and signs the document copy held in the share, with
     * one signature per share and document.
     */
    private fun signatures(d: Map<String, Any?>): Map<String, Any?> {
        if (text(d, "action") == "list") return mapOf("signatures" to list("workspaces/${text(d, "workspace")}/signatures", "patientId", text(d, "patient")))
        val share = this["shares/${text(d, "share")}"] ?: error("Acceso no disponible"); require(text(share, "recipient") == uid) { "Firma desde la cuenta del paciente o representante" }
        val document = rows(share, "documents").firstOrNull { text(it, "id") == text(d, "document") } ?: error("Documento no disponible")
        // saved is read before any write in this call.
        val signatureId = "${text(d, "share")}-${text(d, "document")}"; val path = "workspaces/${text(share, "workspace")}/signatures/$signatureId"; val saved = this[path]
        if (text(d, "action") == "confirm" && saved == null) {
            // A signature needs accepted set to true, a signer name and a non-empty list of
            // strokes.
            require(d["accepted"] == true && text(d, "signerName").isNotBlank() && d["strokes"] is List<*> && (d["strokes"] as List<*>).isNotEmpty()) { "Revisa el documento y dibuja la firma" }
            put(path, mapOf("signatureId" to signatureId, "patientId" to share["patientId"], "content" to document, "signerName" to d["signerName"], "capacity" to d["capacity"], "strokes" to d["strokes"], "at" to Instant.now().toString(), "actor" to uid))
        }
        return mapOf("signed" to (saved != null), "signature" to saved, "content" to document, "contentHash" to "demo-$signatureId")
    }
    /**
     * Keeps one dictation draft per user, workspace, patient and field, and moves it from start
     * through save or structure to acceptField or confirm.
     */
    private fun dictation(d: Map<String, Any?>): Map<String, Any?> {
        val workspace = text(d, "workspace"); val patient = text(d, "patient")
        // Hashing the joined key gives each combination of user, workspace, patient and field its
        // own draft path.
        val draftPath = "demoDrafts/${digest("$uid|$workspace|$patient|${text(d, "field")}".toByteArray())}"
        var draft = this[draftPath] ?: emptyMap<String, Any?>()
        when (text(d, "action")) {
            "start" -> {
                // A given field becomes the only label; otherwise the labels are the specialty's
                // "follow" fields.
                val labels = if (text(d, "field").isNotBlank()) listOf(text(d, "field")) else SpecialtySchema.fields(text(this["workspaces/$workspace"] ?: emptyMap(), "specialty"), "follow")
                draft = mapOf("id" to text(d, "requestId"), "status" to "draft", "labels" to labels, "revision" to 0); put(draftPath, draft)
            }
            "save" -> { draft = draft + mapOf("originalTranscript" to text(draft, "originalTranscript").ifBlank { text(d, "text") }, "text" to text(d, "text"), "status" to "ready_for_review", "savedFields" to obj(d, "savedFields")); put(draftPath, draft) }
            "structure" -> {
                // Each label takes the text after "<label>: " on a matching line. An unmatched
                // first label takes the whole text, and other unmatched labels get "". With labels
                // A and B and text "A: x", that gives A = "x" and B = "".
                val fields = strings(draft, "labels").mapIndexed { index, label -> label to (text(draft, "text").lines().firstOrNull { it.startsWith("$label: ") }?.removePrefix("$label: ") ?: if (index == 0) text(draft, "text") else "") }.toMap()
                draft = draft + mapOf("fields" to fields, "savedFields" to fields, "status" to "ready_for_review")
                put(draftPath, draft)
            }
            "acceptField" -> { patch(draftPath, mapOf("status" to "confirmed")); return mapOf("id" to draft["id"], "field" to d["field"], "source" to "demo_field_dictation", "reviewedBy" to uid) }
            "discard" -> remove(draftPath)
            "confirm" -> {
                require(d["confirmed"] == true)
                // The status check means a repeated confirm adds the note only once. The note's
                // fields come from the input, not the draft.
                if (text(draft, "status") != "confirmed") {
                    val ficha = this["workspaces/$workspace/patients/$patient"] ?: error("Paciente no disponible")
                    val note = mapOf("id" to draft["id"], "title" to d["title"], "date" to d["date"], "fields" to d["fields"], "dictation" to mapOf("source" to "demo_dictation", "confirmedBy" to uid, "originalTranscript" to draft["originalTranscript"]))
                    // The record read just above carries the stored version, which savePatient
                    // checks.
                    savePatient(workspace, ficha + mapOf("notes" to rows(ficha, "notes") + note))
                    patch(draftPath, mapOf("status" to "confirmed"))
                }
                return mapOf("status" to "confirmed")
            }
        }
        return mapOf("draft" to draft)
    }
    /**
     * The caller's version must equal the stored one, and a new patient is compared with an empty
     * record. The version goes up by one, and a snapshot is kept under "<id>_<version>": saving p1
     * at version 3 writes p1 at 4 and the audit entry "p1_4".
     */
    fun savePatient(workspace: String, patient: Map<String, Any?>): Map<String, Any?> {
        val id = text(patient, "id").ifBlank { newId() }; val old = this["workspaces/$workspace/patients/$id"]
        require(number(patient, "version") == number(old ?: emptyMap(), "version")) { "La ficha ha cambiado" }
        val saved = patient + mapOf("id" to id, "version" to number(patient, "version") + 1, "updatedBy" to uid, "updatedAt" to Instant.now().toString())
        put("workspaces/$workspace/patients/$id", saved); put("workspaces/$workspace/audit/${id}_${number(saved, "version")}", mapOf("patient" to id, "actor" to uid, "snapshot" to saved))
        return saved
    }
}
