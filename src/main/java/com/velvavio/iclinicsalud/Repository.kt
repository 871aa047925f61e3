/*
 * Wraps Firebase Auth, Firestore and callable Functions behind one Repository, plus the file
 * helpers that store uploads as Base64 chunks checked by SHA-256. The basic read, write and call
 * methods first hand off to demoStore when it is set, so their Firebase paths run only when it is
 * null. Patient records and several workspace subcollections are read through the clinicalCare
 * function with cursor paging, while other paths read Firestore with server-only reads. Uploads go
 * through encodeFile, register metadata in a transaction, then write chunks and mark the file
 * ready; downloads reverse this through decodeFile, which checks count, size and hash.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import java.security.MessageDigest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.tasks.await
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Returns the hash as lowercase hex with two digits per byte, so a 32-byte digest becomes 64
 * characters; decodeFile compares this string with the stored sha256.
 */
fun digest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Validates an upload and builds the map that uploadFile stores; the type is chosen from the
 * leading bytes rather than the name, and the name must then carry a matching extension.
 */
fun encodeFile(name: String, bytes: ByteArray): Map<String, Any?> {
    // Empty files and files above the limit shown to the user as 4 MB are rejected before any
    // content is inspected.
    require(bytes.isNotEmpty() && bytes.size <= 4_194_304) {
        "Selecciona un archivo de hasta 4 MB"
    }
    // Detect the type from the file's magic bytes
    val mime = when {
        // take(5) on a shorter array yields fewer bytes, so contentEquals fails and the next
        // branch is tried.
        bytes.take(5).toByteArray()
            .contentEquals("%PDF-".toByteArray()) -> "application/pdf"

        bytes.take(8)
            .toByteArray()
            .contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"

        // The size guard keeps both index reads in range; a file of exactly two bytes does not
        // pass it and falls through to the error.
        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
        else -> error("Solo se admiten PDF, PNG o JPG")
    }
    // The extension pattern follows the detected type, so a PNG named scan.pdf fails the check
    // below; the JPEG pattern accepts both .jpg and .jpeg.
    val expected = when (mime) {
        "application/pdf" -> ".*\\.pdf"
        "image/png" -> ".*\\.png"
        else -> ".*\\.jpe?g"
    }
    // matches needs the whole name to fit the pattern, ignoring case, and any name containing a
    // slash or backslash is rejected.
    require(
        name.matches(Regex(expected, RegexOption.IGNORE_CASE)) &&
                '/' !in name && '\\' !in name
    ) { "Nombre y contenido de archivo no coinciden" }
    // Split into Base64 chunks of 96 KiB each
    val chunks = (bytes.indices step 98_304).map { start ->
        Base64.encodeToString(
            bytes.copyOfRange(start, minOf(start + 98_304, bytes.size)), Base64.NO_WRAP
        )
    }
    // Example: a 200,000-byte file gives chunk starts 0, 98,304 and 196,608, so three chunks, the
    // last holding 3,392 bytes; size and hash describe the whole file, not each chunk.
    return mapOf(
        "name" to name, "size" to bytes.size, "mime" to mime,
        "sha256" to digest(bytes), "chunks" to chunks
    )
}

/**
 * Reassembles a file from its chunk strings in the given order and checks it against the stored
 * metadata; any mismatch throws IllegalArgumentException instead of returning partial bytes.
 */
fun decodeFile(meta: Map<String, Any?>, chunks: List<String>): ByteArray {
    // A missing or extra chunk is caught here, before any decoding.
    require(chunks.size.toLong() == meta.number("chunkCount")) { "Archivo incompleto" }
    // Each chunk is decoded on its own, so chunks must have been encoded separately, as encodeFile
    // does.
    val joined = chunks.flatMap { Base64.decode(it, Base64.DEFAULT).toList() }.toByteArray()
    // Both length and hash must match, so chunks in the wrong order fail the hash check even when
    // the size agrees.
    require(
        joined.size.toLong() == meta.number("size") && digest(joined) == meta.text("sha256")
    ) { "No se pudo verificar el archivo" }
    return joined
}

/**
 * Entry point for auth, Firestore and callable functions; operations that check demoStore are
 * served by it instead of Firebase when it is non-null.
 */
class Repository {
    val auth = FirebaseAuth.getInstance()
    val db = FirebaseFirestore.getInstance()
    val functions = FirebaseFunctions.getInstance("europe-southwest1")
    var demoStore: DemoStore? = null
    /**
     * Prefers demoStore's uid, then the signed-in user, and throws with a sign-in prompt when
     * neither exists.
     */
    val currentUid: String get() = demoStore?.uid ?: auth.currentUser?.uid ?: error("Inicia sesión")
    suspend fun get(path: String): JsonMap? {
        demoStore?.let { return it.get(path) }
        val segments = path.split("/")
        // Patient records are read through the clinicalCare function instead of directly from Firestore
        if (segments.size == 4 && segments[0] == "workspaces" && segments[2] == "patients")
            return obj(call("clinicalCare", mapOf("action" to "read", "workspace" to segments[1], "patient" to segments[3])), "record")
        // Source.SERVER bypasses the local cache, so the read fails instead of returning cached
        // data when the server cannot be reached; the document id is added under id.
        val snapshot = db.document(path).get(Source.SERVER).await()
        return snapshot.data?.plus("id" to snapshot.id)
    }
    /**
     * Lists documents at path, optionally keeping only those whose field equals value; the route
     * is chosen by the path's shape.
     */
    suspend fun list(path: String, field: String? = null, value: Any? = null): List<JsonMap> {
        demoStore?.let { return it.list(path, field, value) }
        val parts = path.split("/")
        val special = when {
            // For the shares listing, value must be a String, otherwise this cast throws.
            path == "shares" && field == "workspace" -> value as String to "shares"
            // Only these six workspace subcollections go through the related action; other
            // three-segment paths, except patients, read Firestore directly.
            parts.size == 3 && parts[0] == "workspaces" && parts[2] in listOf("audit", "files", "signatures", "documentEvents", "emailDeliveries", "waitlist") -> parts[1] to parts[2]
            else -> null
        }
        if (special != null) {
            val result = mutableListOf<JsonMap>()
            var cursor: String? = null
            // Pages are requested until a reply carries no String cursor; the first request sends
            // a null cursor.
            do {
                val page = call("clinicalCare", mapOf("action" to "related", "workspace" to special.first, "collection" to special.second, "cursor" to cursor))
                result += rows(page, "rows")
                cursor = page["cursor"] as? String
            } while (cursor != null)
            // Filtering runs on the client after all pages arrive; for shares the field filter is
            // skipped because the workspace was already sent to the function.
            return result.filter { path == "shares" || field == null || it[field] == value }
        }
        if (parts.size == 3 && parts[0] == "workspaces" && parts[2] == "patients") {
            val result = mutableListOf<JsonMap>()
            var cursor: String? = null
            do {
                val page = call("clinicalCare", mapOf("action" to "list", "workspace" to parts[1], "cursor" to cursor))
                result += rows(page, "rows")
                cursor = page["cursor"] as? String
            } while (cursor != null)
            // Rows sharing an id are kept once, the first occurrence winning, before the optional
            // field filter applies.
            return result.distinctBy { it.text("id") }.filter { field == null || it[field] == value }
        }
        var query: Query = db.collection(path)
        if (field != null) query = query.whereEqualTo(field, value)
        // A document without data yields just its id.
        return query.get(Source.SERVER).await().documents.map { it.data.orEmpty() + ("id" to it.id) }
    }
    /**
     * Uses demoStore's reply when it returns a non-null one, otherwise the Firebase callable;
     * timeouts are 300 s for backfillAppointmentTimes, 190 s for clinicalEvidence and 130 s for
     * any other name, and a reply that is not a map becomes an empty map.
     */
    suspend fun call(name: String, data: JsonMap) = demoStore?.call(name, data) ?: (functions.getHttpsCallable(name)
        .withTimeout(
            if (name == "backfillAppointmentTimes") 300L else if (name == "clinicalEvidence") 190L else 130L,
            TimeUnit.SECONDS
        ).call(data).await().data as? JsonMap ?: mapOf())
    suspend fun put(path: String, value: JsonMap) {
        demoStore?.let { it.put(path, value); return }
        // set replaces the whole document, while patch below changes only the given fields and
        // fails when the document does not exist.
        db.document(path).set(value).await()
    }
    suspend fun patch(path: String, value: JsonMap) {
        demoStore?.let { it.patch(path, value); return }
        db.document(path).update(value).await()
    }
    suspend fun remove(path: String) {
        demoStore?.let { it.remove(path); return }
        db.document(path).delete().await()
    }

    /**
     * Collects the organizations the signed-in user can act in, keyed by org id so each appears
     * once; returns empty when nobody is signed in.
     */
    suspend fun organizations(): List<JsonMap> {
        val user = auth.currentUser ?: return emptyList()
        val results = mutableMapOf<String, JsonMap>()
        val memberships = list("members", "uid", user.uid)
        // Only active memberships load their organization, and the membership map is attached to
        // the result.
        memberships.filter { it["active"] == true }.forEach { membership ->
            get("orgs/${membership.text("org")}")?.let { results[it.text("id")] = it + ("membership" to membership) }
        }
        // With a verified email, organizations listing that lowercased email as responsible or
        // reception are also added, each with a membership built here rather than read from
        // members.
        if (user.isEmailVerified) listOf("responsibleEmails", "receptionEmails").forEach { field ->
            db.collection("orgs").whereArrayContains(field, (user.email ?: "").lowercase()).get(Source.SERVER).await().documents.forEach { document ->
                if (document.id !in results) {
                    // Skip organizations where the user's membership was deactivated
                    if (memberships.any { it.text("org") == document.id && it["active"] == false }) return@forEach
                    // Organizations already found through a real membership keep it; this branch
                    // adds only new ones, with role reception for receptionEmails and specialist
                    // otherwise.
                    results[document.id] = document.data.orEmpty() + mapOf("id" to document.id,
                        "membership" to mapOf("role" to if (field == "receptionEmails") "reception" else "specialist", "active" to true))
                }
            }
        }
        // Entries flagged active false are dropped, and clinics sort first; sortedBy is stable, so
        // ties keep insertion order.
        return results.values.filter { it["active"] != false }.sortedBy { if (it.text("kind") == "clinic") 0 else 1 }
    }

    /**
     * Saves through clinicalCare, then reads the record back through get, so the caller receives
     * what the function stored; a blank id gets a fresh one from newId.
     */
    suspend fun savePatient(w: String, record: JsonMap): JsonMap {
        demoStore?.let { return it.savePatient(w, record) }
        val id = record.text("id").ifBlank { newId() }
        call("clinicalCare", mapOf("action" to "save", "workspace" to w, "patient" to id, "record" to record))
        return get("workspaces/$w/patients/$id") ?: error("No se pudo recuperar la ficha")
    }
    suspend fun ensureWorkspace(org: String, specialty: String): String {
        // Without demoStore the function returns the workspace id; in demo mode it is derived as
        // org_slug and the document is created only if absent.
        if (demoStore == null) return call("clinicalAgenda", mapOf("action" to "ensureWorkspace", "org" to org, "specialty" to specialty)).text("id")
        val id = "${org}_${slug(specialty)}"
        if (get("workspaces/$id") == null) put("workspaces/$id", mapOf("org" to org, "specialty" to specialty))
        return id
    }
    suspend fun downloadFile(w: String, id: String): Pair<JsonMap, ByteArray> {
        val file = get("workspaces/$w/files/$id") ?: error("Archivo no disponible")
        // A file still uploading or left incomplete fails here with IllegalStateException.
        check(file.text("status") == "ready")
        // Chunk ids are numeric indexes sorted as integers, so 10 follows 9 rather than 1; a
        // non-numeric id throws.
        val parts = list("workspaces/$w/files/$id/chunks").sortedBy { it.text("id").toInt() }.map { it.text("data") }
        return file to decodeFile(file, parts)
    }
    /**
     * The demoStore branch stores metadata and chunks at once as ready; the Firebase branch
     * registers metadata first and writes chunks afterwards.
     */
    suspend fun uploadFile(w: String, p: JsonMap, name: String, bytes: ByteArray) {
        demoStore?.let {
            val encoded = encodeFile(name, bytes)
            val id = newId()
            val parts = strings(encoded, "chunks")
            val meta = (encoded - "chunks") + mapOf("id" to id, "patient" to p.text("id"), "purpose" to "patient-file", "title" to name,
                "date" to today(), "status" to "ready", "chunkCount" to parts.size, "grants" to mapOf<String, JsonMap>())
            it.put("workspaces/$w/files/$id", meta)
            parts.forEachIndexed { index, part -> it.put("workspaces/$w/files/$id/chunks/$index", mapOf("data" to part)) }
            it.savePatient(w, p + ("patientFiles" to (rows(p, "patientFiles") + meta)))
            return
        }
        val encoded = encodeFile(name, bytes)
        val id = newId()
        val ref = "workspaces/$w/files/$id"
        val parts = strings(encoded, "chunks")
        val meta = (encoded - "chunks") + mapOf("patient" to p.text("id"), "purpose" to "patient-file", "title" to name, "category" to "Informe clínico", "date" to today(),
            "notes" to "", "status" to "uploading", "chunkCount" to parts.size, "grants" to mapOf<String, JsonMap>(), "createdBy" to auth.currentUser!!.uid)
        val actor = auth.currentUser!!.uid
        val docRef = db.document("workspaces/$w/patients/${p.text("id")}")
        // status and grants are removed so the patient's patientFiles entry carries neither; they
        // are set only on the file document.
        val metaClean = (meta - setOf("status", "grants")) + mapOf("id" to id, "createdAt" to Instant.now().toString())
        // Register the file on the patient record, the file document and the audit trail atomically
        db.runTransaction { transaction ->
            val patient = transaction.get(docRef).data ?: throw IllegalStateException("La ficha ya no existe")
            // Counts entries already on the record, so adding the 300th file is allowed and the
            // 301st throws.
            check(rows(patient, "patientFiles").size < 300) { "Esta ficha admite hasta 300 archivos" }
            // Example: stored version 4 writes version 5 and an audit document named {patient}_5,
            // giving each save its own audit entry.
            val version = patient.number("version") + 1
            val updated = patient + mapOf("patientFiles" to (rows(patient, "patientFiles") + metaClean), "version" to version,
                "updatedBy" to actor, "updatedAt" to FieldValue.serverTimestamp())
            // All three writes commit together or not at all; Firestore may rerun the block on
            // contention, re-reading the patient each time.
            transaction.set(db.document(ref), metaClean + mapOf("status" to "uploading", "grants" to mapOf<String, JsonMap>()))
            transaction.set(docRef, updated)
            transaction.set(db.document("workspaces/$w/audit/${p.text("id")}_$version"),
                mapOf("patient" to p.text("id"), "actor" to actor, "at" to FieldValue.serverTimestamp(), "snapshot" to updated))
        }.await()
        // Chunks are written in one batch after the transaction; status becomes ready only if that
        // succeeds, so on failure the file document stays uploading and downloadFile refuses it.
        try {
            val batch = db.batch()
            parts.forEachIndexed { index, part -> batch.set(db.document("$ref/chunks/$index"), mapOf("data" to part)) }
            batch.commit().await()
            db.document(ref).update("status", "ready").await()
        } catch (_: Exception) { error("Subida incompleta. No cierres la ficha y vuelve a intentarlo.") }
    }
    suspend fun createOrganization(name: String, email: String, kind: String, specialty: String) {
        // A clinic starts with no specialties, while an independent organization needs exactly one
        // specialty found in specialtyNames.
        require(name.isNotBlank() && email.contains('@') && kind in setOf("clinic", "independent")) { "Indica nombre, correo y tipo clinic o independent" }
        // owner starts blank and the email is stored lowercased and trimmed; claim later sets
        // owner.
        put("orgs/${newId()}", mapOf("name" to name, "ownerEmail" to email.lowercase().trim(), "owner" to "", "kind" to kind, "specialties" to if (kind == "clinic") emptyList() else listOf(specialty).filter { it in specialtyNames }.also { require(it.size == 1) { "Selecciona una especialidad del catálogo" } }, "address" to "", "phone" to "", "logo" to "", "specialtyLogos" to mapOf<String, String>(), "active" to true, "createdBy" to currentUid))
    }
    /**
     * Sets owner and creates the membership in one batch so both land together; the member id is
     * {org}_{uid}, with role admin for clinics and professional otherwise.
     */
    suspend fun claim(org: JsonMap) {
        val user = auth.currentUser!!
        val id = org.text("id")
        val batch = db.batch()
        batch.update(db.document("orgs/$id"), "owner", user.uid)
        batch.set(db.document("members/${id}_${user.uid}"), mapOf("org" to id, "uid" to user.uid, "role" to if (org.text("kind") == "clinic") "admin" else "professional",
            "specialties" to strings(org, "specialties"), "active" to true))
        batch.commit().await()
    }
}
