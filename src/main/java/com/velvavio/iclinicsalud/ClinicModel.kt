package com.velvavio.iclinicsalud

import android.util.Patterns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctionsException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.time.Instant
import java.time.LocalDate

/**
 * Specialty records are added last, so they replace any base key with the same name.
 */
fun demoPatient(specialty: String): Map<String, Any?> = mapOf(
    "id" to "demo-${specialty.slug()}", "name" to "Ana García · ejemplo ficticio", "birth" to "1990-04-12",
    "email" to "paciente@demo.test", "phone" to "600 000 101", "reason" to "Seguimiento de ${specialty.lowercase()}",
    "version" to 1L, "painMap" to if (specialty == "Fisioterapia") listOf(mapOf("zone" to "back:middle", "intensity" to 4L)) else emptyList<Any>(),
) + specialtyDemoRecords(specialty)

/*
 * Holds the clinic app's screen state and runs every account, navigation and clinical action
 * through Firebase Auth, Firestore and the Repository helpers. A FirebaseAuth listener rebuilds
 * UiState on each sign-in change and then calls loadAccount. Most public actions run through task,
 * which allows one job at a time behind the loading flag and hands each block the epoch it started
 * in. Results are written back through apply, so work that finishes after a sign-out, org switch
 * or patient change is dropped. The chat and account-security snapshot listeners are replaced
 * whenever the context moves, and pending notices, messages and attachments are kept between calls
 * so that retries reuse the same ids.
 */
/**
 * Compose screens read ui. Actions change state only through task/apply or through direct resets
 * that also raise epoch.
 */
class ClinicModel : ViewModel() {
    /**
     * Its auth and db handles are used directly here for listeners, batch writes and settings
     * writes, alongside the Repository calls.
     */
    val repo = Repository()
    // Bumped whenever the account or context changes; results of older tasks are dropped.
    private var epoch = 0
    /**
     * Live listener on the open chat's messages. It is removed before chats, screens, patients,
     * orgs, specialties, demos and sign-out, so an old conversation stops feeding the UI.
     */
    private var watch: ListenerRegistration? = null
    /**
     * Listens to the signed-in user's accountSecurity document. It is removed on every auth change
     * and only re-created while a user is signed in.
     */
    private var securityWatch: ListenerRegistration? = null
    /**
     * Set when sign-in needs a second factor. It is cleared on success, on cancel and on sign-out.
     */
    var mfaResolver by mutableStateOf<MultiFactorResolver?>(null)
        private set
    /**
     * Share id, text and message id of a chat send that has not been confirmed yet.
     */
    private var pendingMessage: Triple<String, String, String>? = null
    /**
     * Type, share id and event of a notice waiting until the account is ready.
     */
    private var pendingNotice: Triple<String, String, String>? = null
    /**
     * Evidence staged by stageField. The next savePatient folds it into fieldDictationReviews, and
     * leaving the patient discards it.
     */
    private val fieldReviews = mutableListOf<Map<String, Any?>>()
    private val demoPatients = mutableMapOf<String, List<Map<String, Any?>>>()
    /**
     * Mutable and internal; ui exposes the same flow read-only.
     */
    internal val state = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = state.asStateFlow()
    private val authListener = FirebaseAuth.AuthStateListener { auth ->
        if (state.value.demo) return@AuthStateListener
        // Makes every task still running for the previous user unable to write state.
        epoch += 1
        watch?.remove()
        securityWatch?.remove(); securityWatch = null
        if (auth.currentUser == null) {
            EvidencePlayback.clear()
            fieldReviews.clear()
            pendingMessage = null
            pendingAttachment = null
            pendingNotice = null
            // The local logout runs only when a session was actually active, so a start-up
            // callback with no user does not trigger it.
            if (state.value.signedIn) NativeNotices.localLogout(IClinicApplication.instance)
        }
        auth.currentUser?.let { user ->
            securityWatch = repo.db.document("accountSecurity/${user.uid}")
                .addSnapshotListener { snapshot, _ ->
                    snapshot?.data?.let { data -> viewModelScope.launch {
                        // The uid check keeps a late snapshot about an earlier user from signing
                        // out whoever is signed in now.
                        if (data["revoked"] == true && repo.auth.currentUser?.uid == user.uid) signOut()
                    } }
                }
        }
        val signedIn = auth.currentUser != null
        // Replaces the whole state, so org, screen, rows and errors from the previous account are
        // all discarded.
        state.value = UiState(signedIn = signedIn, email = auth.currentUser?.email.orEmpty())
        if (signedIn) loadAccount()
    }

    /**
     * Firebase invokes the listener once right after it is registered, so the initial state also
     * comes from the listener.
     */
    init { repo.auth.addAuthStateListener(authListener) }

    override fun onCleared() {
        securityWatch?.remove()
        watch?.remove()
        repo.auth.removeAuthStateListener(authListener)
    }

    /**
     * Task blocks call this after their work succeeds, because task clears notice when it starts.
     */
    fun notify(text: String) {
        state.value = state.value.copy(notice = text)
    }

    fun clearError() {
        state.value = state.value.copy(error = "")
    }

    // Runs one operation at a time; the block receives the epoch it was started in.
    private fun task(block: suspend (Int) -> Unit) {
        // A call made while another job runs is dropped, not queued. For example, a double tap on
        // save runs the save once.
        if (state.value.loading) return
        val token = epoch
        state.value = state.value.copy(loading = true, error = "", notice = "")
        viewModelScope.launch { task(block, token) }
    }

    private suspend fun task(block: suspend (Int) -> Unit, token: Int) {
        try {
            block(token)
        } catch (error: Exception) {
            // Cancellation, such as the scope ending in onCleared, must propagate instead of
            // being shown as an error.
            if (error is CancellationException) throw error
            // Errors from a superseded session are not shown.
            if (token != epoch) return
            // Firestore and auth errors get fixed Spanish text; other errors show their own message
            // when they have one.
            val published = when (error) {
                is FirebaseFirestoreException -> if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) "No tienes acceso a este espacio. Revisa tu cuenta o vinculación." else "No se pudo consultar el servidor. Comprueba tu conexión y reintenta."
                is FirebaseAuthException -> "No se pudo completar el acceso. Revisa los datos y la verificación de tu cuenta."
                is FirebaseFunctionsException -> error.message ?: "No se pudo completar la operación"
                else -> error.message ?: "No se pudo completar la operación"
            }
            state.value = state.value.copy(error = published)
        } finally {
            // Only the current token clears loading and drains notices, so a stale task cannot end a
            // newer task's loading. If the epoch has moved, loading is only cleared by the code that
            // raised the epoch, which is why selectOrg and openSpecialty set loading = false
            // themselves.
            if (token == epoch) {
                state.value = state.value.copy(loading = false)
                drainNotice()
            }
        }
    }

    // Applies a state change only if no newer context replaced the one that produced it.
    private fun apply(token: Int, change: (UiState) -> UiState) {
        // For example, a list started at epoch 3 that returns after selectOrg raised the epoch to
        // 4 is discarded.
        if (token == epoch) state.value = change(state.value)
    }

    /**
     * Creating an account also sends the verification email. The auth listener loads the account
     * afterwards, not this task.
     */
    fun login(email: String, password: String, create: Boolean = false) = task { login(create, password, email) }

    /**
     * Creates an account when create is true and returns; otherwise signs in and stores any
     * second-factor resolver.
     */
    private suspend fun login(create: Boolean, password: String, email: String) {
        if (create) {
            // The strength rule applies only to new accounts, so existing passwords of any shape can
            // still sign in.
            require(password.length >= 12 && password.any(Char::isUpperCase) && password.any(Char::isLowerCase) && password.any(Char::isDigit)) { "Usa al menos 12 caracteres con mayúsculas, minúsculas y números" }
            repo.auth.createUserWithEmailAndPassword(email.trim(), password).await()
            repo.auth.currentUser?.sendEmailVerification(emailActionSettings())?.await()
            return
        }
        try {
            repo.auth.signInWithEmailAndPassword(email.trim(), password).await()
        } catch (error: FirebaseAuthMultiFactorException) {
            // A second-factor challenge is not shown as an error. The resolver is kept so
            // completeMfa can finish the sign-in.
            mfaResolver = error.resolver
        }
    }
    fun reset(email: String) = task {
        require(email.contains('@')) { "Escribe tu correo" }
        repo.auth.sendPasswordResetEmail(email.trim(), emailActionSettings()).await()
        // The same wording is shown whether or not the account exists.
        notify("Si la cuenta existe, recibirás las instrucciones de recuperación.")
    }
    fun verify() = task { repo.auth.currentUser?.sendEmailVerification(emailActionSettings())?.await(); notify("Correo de verificación solicitado.") }
    /**
     * Only a TOTP hint is accepted. code is the authenticator's current code.
     */
    fun completeMfa(code: String) = task {
        val resolver = mfaResolver ?: throw IllegalStateException("Inicia sesión de nuevo")
        val info = resolver.hints.firstOrNull { it.factorId == TotpMultiFactorGenerator.FACTOR_ID }
            ?: throw IllegalStateException("Autenticador no disponible")
        resolver.resolveSignIn(TotpMultiFactorGenerator.getAssertionForSignIn(info.uid, code)).await()
        // Cleared only after success, so a wrong code can be retried with the same resolver.
        mfaResolver = null
    }
    fun cancelMfa() { mfaResolver = null }
    /**
     * The notice is queued first, so one that arrives before sign-in or legal acceptance is opened
     * later by acceptedLegal.
     */
    fun openNotice(type: String, share: String, event: String = "") {
        pendingNotice = Triple(type, share, event)
        drainNotice()
    }
    private fun drainNotice() {
        val current = state.value
        // While loading, or before legal acceptance outside a demo, the notice stays pending.
        if (!current.signedIn || current.loading || !current.demo && !current.legalAccepted) return
        val notice = pendingNotice ?: return
        // Cleared before the async read, so each notice is opened at most once.
        pendingNotice = null
        val signedInUid = repo.currentUid
        viewModelScope.launch { openPendingNotice(this@ClinicModel, notice, signedInUid) }
    }
    /**
     * Updates local state only, then lets a waiting notice through.
     */
    fun acceptedLegal() {
        state.value = state.value.copy(
            legalAccepted = true,
            screen = if (state.value.global) "global" else "home"
        )
        drainNotice()
    }
    /**
     * Clears every per-user cache and the demo store. Because epoch rises before
     * repo.auth.signOut, running tasks cannot write into the fresh UiState.
     */
    fun signOut() {
        EvidencePlayback.clear()
        EvidenceUploads.clear(); mfaResolver = null; pendingNotice = null; NativeNotices.localLogout(IClinicApplication.instance)
        fieldReviews.clear(); repo.demoStore = null; pendingMessage = null
        pendingAttachment = null; epoch += 1; watch?.remove(); repo.auth.signOut(); state.value = UiState()
    }
    fun clearFields() { fieldReviews.clear() }
    /**
     * Ignored unless p has the same id as the open patient. The row with that id in patients is
     * replaced as well.
     */
    fun updatePatientState(p: Map<String, Any?>) {
        if (state.value.patient?.text("id") != p.text("id")) return
        state.update {
            it.copy(
                patient = p,
                patients = it.patients.map { row -> if (row.text("id") == p.text("id")) p else row }
            )
        }
    }
    fun stageField(evidence: Map<String, Any?>) { fieldReviews += evidence }
    /**
     * Reloading the user and forcing a new ID token make isEmailVerified current before the
     * Firestore reads.
     */
    fun loadAccount() = task { token ->
        repo.auth.currentUser?.reload()?.await()
        repo.auth.currentUser?.getIdToken(true)?.await()
        val admin = try {
            val config = repo.get("platform/config")
            val admins = config?.strings("adminEmails").orEmpty()
            // Admin requires a case-insensitive match in adminEmails and a verified email. An
            // empty list means no admin.
            admins.isNotEmpty() && admins.any { it.equals(repo.auth.currentUser?.email, true) } &&
                repo.auth.currentUser?.isEmailVerified == true
        } catch (error: FirebaseFirestoreException) {
            // Being denied the config document means the user is not an admin. Any other Firestore
            // error fails the task.
            if (error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) false else throw error
        }
        // Legal acceptance is only the existence of that version document under the user's uid.
        val legal = repo.get("legalAcceptances/${repo.currentUid}/versions/2026-12-07.1") != null
        // Admins see every org; other users get repo.organizations().
        val organizations = if (admin) repo.list("orgs") else repo.organizations()
        val currentUser = repo.auth.currentUser
        // Shares addressed to the user are only read once their email is verified.
        val verifiedShares = if (currentUser?.isEmailVerified == true) {
            repo.list("shares", "recipient", repo.currentUid)
        } else emptyList()
        val rows = if (!admin && repo.auth.currentUser?.isEmailVerified == true) {
            val ownerEmail = repo.auth.currentUser!!.email!!.lowercase()
            // Orgs registered under the user's lowercased email that have no owner yet and are not
            // marked inactive. A missing active field counts as active.
            repo.list("orgs", "ownerEmail", ownerEmail)
                .filter { it.text("owner").isEmpty() && it["active"] != false }
        } else emptyList()
        apply(token) { it.copy(
            global = admin,
            legalAccepted = legal,
            orgs = organizations,
            org = if (admin) null else organizations.firstOrNull(),
            shares = verifiedShares,
            rows = rows,
            screen = when {
                // The legal screen wins over everything, including the admin view.
                !legal -> "account-legal"
                admin -> "global"
                else -> "home"
            }
        ) }
    }
    /**
     * Access is checked twice: the workspace's org must be among the loaded orgs, and its
     * specialty must be one clinicalSpecialties allows this user.
     */
    fun openAgenda(workspace: String) = task { token ->
        val space = repo.get("workspaces/$workspace") ?: throw IllegalStateException("Especialidad no disponible")
        val org = state.value.orgs.firstOrNull { it.text("id") == space.text("org") }
            ?: throw IllegalStateException("No tienes acceso a este centro")
        // A demo counts as verified.
        val verified = state.value.demo || repo.auth.currentUser?.isEmailVerified == true
        require(space.text("specialty") in clinicalSpecialties(org, repo.currentUid, state.value.email, verified)) { "Sin acceso a esta especialidad" }
        val patients = repo.list("workspaces/$workspace/patients")
        // Per-user settings document. If it is missing, settings become empty.
        val settings = repo.get("workspaces/$workspace/settings/${repo.currentUid}") ?: emptyMap()
        apply(token) { it.copy(org = org, specialty = space.text("specialty"), workspace = workspace, patients = patients, patient = null, settings = settings) }
        // Reuses the same token, so the agenda rows are discarded too if the context changes
        // meanwhile.
        loadScreen(token, "agenda")
    }
    /**
     * Synchronous switch that raises epoch and resets loading. Any running task is abandoned and a
     * new one can start at once.
     */
    fun selectOrg(org: Map<String, Any?>) { fieldReviews.clear(); epoch += 1; watch?.remove(); state.value = state.value.copy(loading = false, org = org, screen = organizationDestination(state.value.global), specialty = "", workspace = "", rows = emptyList(), patient = null, messages = emptyList(), activeShare = null, settings = emptyMap()) }
    fun openSpecialty(name: String) {
        if (state.value.global) return
        val org = state.value.org ?: return
        // Returns silently for global admins, when no org is selected, or for a specialty the user
        // may not open. Demos skip that check.
        if (!state.value.demo && name !in clinicalSpecialties(org, repo.auth.currentUser!!.uid, state.value.email, repo.auth.currentUser!!.isEmailVerified)) return
        // The epoch is raised before the task starts, so the new task carries the new token.
        epoch += 1; watch?.remove(); state.value = state.value.copy(loading = false, specialty = name, patient = null, messages = emptyList(), activeShare = null)
        // Demo workspace ids are the org id, an underscore and slug(name). Otherwise
        // ensureWorkspace provides the id.
        task { token -> val workspace = if (state.value.demo) "${org.text("id")}_${slug(name)}" else repo.ensureWorkspace(org.text("id"), name); val settings = repo.get("workspaces/$workspace/settings/${repo.currentUid}") ?: emptyMap(); apply(token) { it.copy(workspace = workspace, settings = settings) }; loadScreen(token, "journey") }
    }
    /**
     * The listed screens leave the patient context. Every screen change detaches the chat
     * listener, and the load is dropped if another job is running.
     */
    fun screen(name: String) { if (name in setOf("evidence", "journey", "activity", "patients", "resources", "profile", "waitlist", "home", "bookings", "portal")) { fieldReviews.clear(); state.value = state.value.copy(patient = null) }; watch?.remove(); task { token -> loadScreen(token, name) } }
    private suspend fun loadScreen(token: Int, requested: String) {
        val current = state.value
        // The screen shown comes from administrativeDestination, which also gets the global flag,
        // not from requested alone.
        val destination = administrativeDestination(current.global, requested)
        // Outside a demo, without legal acceptance every request lands on the legal screen.
        if (!current.demo && !current.legalAccepted) { apply(token) { it.copy(screen = "account-legal") }; return }
        // The agenda is sorted by the concatenated date and time strings. files and history
        // dereference patient, so a patient must be open for them.
        val values = when (destination) {
            "agenda" -> repo.list("workspaces/${current.workspace}/appointments").sortedBy { it.text("date") + it.text("time") }
            "journey", "activity", "patients" -> repo.list("workspaces/${current.workspace}/patients")
            "inventory" -> repo.list("workspaces/${current.workspace}/products")
            "resources" -> repo.list("workspaces/${current.workspace}/resources")
            "files" -> repo.list("workspaces/${current.workspace}/files", "patient", current.patient!!.text("id")).filter { it.text("purpose") == "patient-file" }
            "chats" -> repo.list("shares", "workspace", current.workspace).filter { it.text("patientId") == current.patient?.text("id") }
            "history" -> repo.list("workspaces/${current.workspace}/audit", "patient", current.patient!!.text("id")).sortedWith(VersionDescendingComparator<Any?>())
            "portal" -> repo.list("shares", "recipient", repo.currentUid)
            "global" -> repo.list("orgs")
            "invoices" -> repo.list("orgs/${current.org!!.text("id")}/invoices")
            "reception" -> rows(repo.call("clinicReception", mapOf("action" to "snapshot", "org" to current.org!!.text("id"), "date" to today())), "spaces")
            "waitlist" -> repo.list("workspaces/${current.workspace}/waitlist")
            else -> emptyList()
        }
        // navigationRevision rises on every load, even of the same screen. patients, shares and
        // orgs are replaced only by the screens that list them; other screens keep the old values.
        apply(token) { it.copy(navigationRevision = it.navigationRevision + 1, screen = destination, rows = values, patients = values.takeIf { _ -> destination in setOf("patients", "journey", "activity") } ?: it.patients, shares = values.takeIf { _ -> destination == "portal" } ?: it.shares, orgs = values.takeIf { _ -> destination == "global" } ?: it.orgs) }
    }
    /**
     * Recording access on the server happens before the patient opens. If that call fails, the
     * patient is not shown.
     */
    fun patient(p: Map<String, Any?>) { fieldReviews.clear(); watch?.remove(); epoch += 1; task { token ->
        if (!state.value.demo && p.text("id").isNotBlank()) repo.call("accountSecurity", mapOf("action" to "recordAccess", "workspace" to state.value.workspace, "patient" to p.text("id")))
        apply(token) { it.copy(patient = p, screen = "patient", messages = emptyList(), activeShare = null, rows = emptyList()) }
    } }
    fun savePatient(values: Map<String, Any?>) = task { token ->
        val current = state.value
        // Later maps win: a stored name "A" with values name "B" saves "B". Staged reviews are
        // appended to the existing fieldDictationReviews, each stamped with the confirming uid and
        // time.
        val merged = (current.patient.orEmpty() + values + fieldReviews.takeIf { it.isNotEmpty() }?.let { reviews -> mapOf("fieldDictationReviews" to (rows(current.patient.orEmpty(), "fieldDictationReviews") + reviews.map { review -> review + mapOf("confirmedBy" to repo.currentUid, "confirmedAt" to Instant.now().toString()) })) }.orEmpty())
        require(merged.text("name").isNotBlank()) { "Indica el nombre del paciente" }
        val saved = repo.savePatient(current.workspace, merged)
        // Reviews are cleared only after a successful save, so a failed save keeps them for a
        // retry.
        fieldReviews.clear()
        // The saved row replaces any row with the same id and moves to the end of patients.
        apply(token) { it.copy(patient = saved, patients = (it.patients.filterNot { p -> p.text("id") == saved.text("id") } + saved), screen = "patient", notice = "Guardado en la historia clínica") }
    }
    /**
     * Appends one record under key with a fresh id, the current uid as author, and today when no
     * date is given, then saves the whole patient.
     */
    fun addRecord(key: String, values: Map<String, Any?>) { state.value.patient?.let { patient -> val current = rows(patient, key); savePatient(mapOf(key to current + (values + mapOf("id" to newId(), "date" to values.text("date").ifBlank { today() }, "author" to repo.currentUid)))) } }
    fun book(date: String, time: String, duration: Long) = task { token ->
        val current = state.value
        val patient = current.patient ?: throw IllegalStateException("Selecciona un paciente")
        // Reception-enabled orgs only send a booking request. Otherwise the appointment is written
        // directly.
        if (current.org?.get("receptionEnabled") == true) repo.call("clinicReception", mapOf("action" to "request", "org" to current.org!!.text("id"), "workspace" to current.workspace, "patient" to patient.text("id"), "requestId" to newId(), "date" to date, "time" to time, "duration" to duration, "operation" to "book")) else repo.bookSeries(current.workspace, mapOf("patient" to patient.text("id"), "date" to date, "time" to time, "duration" to duration, "type" to "Seguimiento", "status" to "confirmed"), 1, 7)
        // Uses the org captured before the call, so the notice matches the path actually taken.
        apply(token) { it.copy(notice = if (current.org?.get("receptionEnabled") == true) "Solicitud enviada a recepción" else "Cita guardada") }
        loadScreen(token, "agenda")
    }
    fun availability(date: String, start: String, end: String) = task { token ->
        saveAvailability(token, date, start, end)
        loadScreen(token, "agenda")
    }
    private suspend fun saveAvailability(token: Int, date: String, start: String, end: String) {
        // Throws on a malformed date before anything is written.
        LocalDate.parse(date)
        require(minutes(start) < minutes(end)) { "Revisa el horario" }
        val state = this.state.value
        // Replaces that date's exception list with this single window and keeps other dates.
        val patch = mapOf("exceptions" to obj(state.settings, "exceptions") + mapOf(date to listOf(mapOf("start" to start, "end" to end))))
        // Demo mode skips Firestore but still updates local settings.
        if (!state.demo) repo.db.document("workspaces/${state.workspace}/settings/${repo.auth.currentUser!!.uid}").set(patch, SetOptions.merge()).await()
        apply(token) { it.copy(settings = it.settings + patch, notice = "Configuración guardada") }
    }
    /**
     * Re-reads the patient document after the upload so the open patient shows the stored copy.
     */
    fun upload(name: String, bytes: ByteArray) = task { token -> val current = state.value; val patient = current.patient!!; repo.uploadFile(current.workspace, patient, name, bytes); val updated = repo.get("workspaces/${current.workspace}/patients/${patient.text("id")}"); apply(token) { it.copy(patient = updated) }; loadScreen(token, "documents") }
    /**
     * The callback runs only if the context has not changed since the download started.
     */
    fun download(file: Map<String, Any?>, ready: (Map<String, Any?>, ByteArray) -> Unit) = task { token -> val result = repo.downloadFile(state.value.workspace, file.text("id")); if (token == epoch) ready(result.first, result.second) }
    fun portalFile(share: Map<String, Any?>, file: Map<String, Any?>, ready: (Map<String, Any?>, ByteArray) -> Unit) = task { token -> portalFile(share, file, token, ready) }
    private suspend fun portalFile(share: Map<String, Any?>, file: Map<String, Any?>, token: Int, ready: (Map<String, Any?>, ByteArray) -> Unit) {
        // Only files listed in the share's fileIds may be downloaded.
        require(file.text("id") in share.strings("fileIds"))
        val (metadata, bytes) = repo.downloadFile(share.text("workspace"), file.text("id"))
        // The result is dropped if epoch changed during the download.
        if (token == epoch) ready(metadata, bytes)
    }
    /**
     * A demo reads the messages once. Otherwise the server opens the chat first, then a live
     * listener keeps messages current.
     */
    fun chat(share: Map<String, Any?>) { watch?.remove(); task { token ->
        if (state.value.demo) {
            val messages = repo.list("shares/${share.text("id")}/messages")
            apply(token) { it.copy(screen = "chat", activeShare = share, messages = messages) }
            return@task
        }
        repo.call("clinicalChat", mapOf("action" to "open", "share" to share.text("id")))
        apply(token) { it.copy(screen = "chat", activeShare = share, messages = emptyList()) }
        // Stops here if the context moved, so an abandoned chat never registers a listener.
        if (token != epoch) return@task
        // Takes the newest 100 messages, reversed to oldest-first, each with its document id. The
        // listener writes through apply, so it stops affecting state once the epoch moves.
        watch = repo.db.collection("shares/${share.text("id")}/messages").orderBy("at", Query.Direction.DESCENDING).limit(100)
            .addSnapshotListener { snapshot, error -> if (error != null) apply(token) { it.copy(messages = emptyList(), error = "No se puede acceder a esta conversación.") } else apply(token) { it.copy(messages = snapshot?.documents?.map { doc -> (doc.data.orEmpty() + mapOf("id" to doc.id)) }?.reversed().orEmpty()) } }
    } }
    /**
     * Share id, file fingerprint and message id of an attachment send that has not been confirmed
     * yet.
     */
    private var pendingAttachment: Triple<String, String, String>? = null
    fun send(text: String) = task { token ->
        val current = state.value
        val shareId = current.activeShare?.text("id") ?: return@task
        require(text.isNotBlank() && text.length <= 4000) { "Escribe hasta 4.000 caracteres" }
        // A retry with the same share and text reuses the stored message id. A different text or
        // share gets a new id.
        val operation = pendingMessage?.takeIf { it.first == shareId && it.second == text } ?: Triple(shareId, text, newId()).also { pendingMessage = it }
        repo.call("clinicalChat", mapOf("action" to "send", "share" to shareId, "message" to operation.third, "text" to text))
        // Cleared only after the call succeeds, so a failed send keeps its id for the retry.
        pendingMessage = null
        // Outside a demo the listener supplies the messages, so the current list is kept.
        val messages = if (current.demo) repo.list("shares/$shareId/messages") else current.messages
        apply(token) { it.copy(messages = messages, notice = "Mensaje enviado") }
    }
    fun sendFile(name: String, bytes: ByteArray) = task { token ->
        val current = state.value
        val shareId = current.activeShare?.text("id") ?: return@task
        val encoded = encodeFile(name, bytes)
        // Digest plus name, so the same bytes under another name count as a new attachment.
        val fingerprint = digest(bytes) + "|" + name
        val operation = pendingAttachment?.takeIf { it.first == shareId && it.second == fingerprint } ?: Triple(shareId, fingerprint, newId()).also { pendingAttachment = it }
        repo.call("clinicalChat", mapOf("action" to "send", "share" to shareId, "message" to operation.third, "text" to "", "attachment" to encoded))
        pendingAttachment = null
        val messages = if (current.demo) repo.list("shares/$shareId/messages") else current.messages
        apply(token) { it.copy(messages = messages, notice = "Archivo enviado") }
    }
    /**
     * The server returns metadata and chunk strings, which decodeFile joins into bytes.
     */
    fun downloadChat(row: Map<String, Any?>, ready: (Map<String, Any?>, ByteArray) -> Unit) = task { token -> val share = state.value.activeShare!!; val result = repo.call("clinicalChat", mapOf("action" to "download", "share" to share.text("id"), "message" to row.text("id"))); val meta = result.obj("meta"); val bytes = decodeFile(meta, result.strings("chunks")); if (token == epoch) ready(meta, bytes) }
    fun claim(o: Map<String, Any?>) = task { repo.claim(o); notify("Vinculación aceptada. Actualiza tu cuenta.") }
    fun createOrg(name: String, email: String, kind: String, specialty: String) = task { token ->
        repo.createOrganization(name, email, kind, specialty)
        // Refreshes whichever org list this user normally sees.
        val orgs = if (state.value.global) repo.list("orgs") else repo.organizations()
        apply(token) { it.copy(orgs = orgs, notice = "Organización creada") }
    }
    fun updateOrg(values: Map<String, Any?>) = task { token ->
        val org = state.value.org!!
        // Outside a demo only the org's owner may change it.
        require(state.value.demo || org.text("owner") == repo.auth.currentUser?.uid) { "Solo el titular puede configurar la clínica" }
        if (state.value.demo) repo.patch("orgs/${org.text("id")}", values)
        else {
            // One batch updates the org, its public center copy if one exists, and the owner's
            // member specialties, so all change together or none do.
            val batch = repo.db.batch()
            batch.update(repo.db.document("orgs/${org.text("id")}"), values)
            // Fields missing from values keep the org's current value in the public copy.
            if (org.text("kind") == "clinic") repo.get("publicCenters/${org.text("id")}")?.let { batch.update(repo.db.document("publicCenters/${org.text("id")}"), mapOf("name" to (values["name"] ?: org["name"]), "address" to (values["address"] ?: org.text("address")), "phone" to (values["phone"] ?: org.text("phone")), "specialties" to (values["specialties"] ?: org["specialties"]))) }
            if (org.text("kind") == "independent" && values.containsKey("specialties")) batch.update(repo.db.document("members/${org.text("id")}_${repo.auth.currentUser!!.uid}"), "specialties", values["specialties"])
            batch.commit().await()
        }
        // Merges values locally instead of re-reading the org.
        apply(token) { it.copy(org = org + values, notice = "Configuración guardada") }
    }
    fun specialtyResponsible(name: String, email: String) {
        val org = state.value.org ?: return
        // The specialty must be in the catalog and the email must match the platform's email
        // pattern.
        if (name !in specialtyNames || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) { notify("Indica una especialidad del catálogo y un correo válido"); return }
        val responsibles = org.obj("specialtyResponsibles") + (name to email.trim().lowercase())
        // The specialty is added once, and responsibleEmails is the distinct list of responsible
        // emails, so one person covering two specialties appears once.
        updateOrg(mapOf("specialties" to (org.strings("specialties") + name).distinct(), "specialtyResponsibles" to responsibles, "responsibleEmails" to responsibles.values.filterIsInstance<String>().distinct()))
    }
    fun saveSettings(values: Map<String, Any?>) = task { token ->
        if (!state.value.demo) repo.db.document("workspaces/${state.value.workspace}/settings/${repo.auth.currentUser!!.uid}").set((state.value.settings.filterKeys { it != "id" } + values)).await()
        apply(token) { it.copy(settings = it.settings + values, notice = "Configuración guardada") }
    }
    /**
     * done runs only if the context is unchanged when the call returns.
     */
    fun genericCall(name: String, data: Map<String, Any?>, done: (Map<String, Any?>) -> Unit) = task { token -> val result = repo.call(name, data); if (token == epoch) done(result) }
    /**
     * Builds a signed-in demo state from the local store. The auth listener ignores auth changes
     * while demo is true.
     */
    fun demo(role: String = "professional") {
        EvidenceUploads.clear(); fieldReviews.clear(); epoch += 1; watch?.remove()
        // Reuses an existing store, so demo data persists across role switches until signOut.
        if (repo.demoStore == null) repo.demoStore = DemoStore(IClinicApplication.instance)
        val store = repo.demoStore!!
        store.uid = "demo-" + when (role) { "independent" -> "independent-owner"; "clinic" -> "clinic-owner"; "patient" -> "patient"; "global" -> "global"; else -> "professional" }
        // The patient role gets no orgs. Clinic and independent roles see only their kind. Each
        // org gets an injected active membership whose role is professional for professional and
        // independent, and admin otherwise.
        val orgs = store.list("orgs").filter { role != "patient" && (role != "clinic" || it.text("kind") == "clinic") && (role != "independent" || it.text("kind") == "independent") }.map { it + mapOf("membership" to mapOf("active" to true, "role" to if (role == "professional" || role == "independent") "professional" else "admin", "specialties" to it.strings("specialties"))) }
        val admin = role == "global"
        state.value = UiState(signedIn = true, demo = true, email = "Demo · $role", orgs = orgs, shares = store.list("shares", "recipient", store.uid), org = orgs.firstOrNull(), screen = if (admin) "global" else "home", global = admin)
    }
}
