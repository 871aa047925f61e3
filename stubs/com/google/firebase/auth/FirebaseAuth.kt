// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project from
// the app's own call sites; it is not the maker's code. E-mail/password accounts kept in memory
// for the life of the process; nothing is sent and no address is ever verified. Auth-state
// listeners are called on the Android main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    /** Accounts by lower-cased e-mail. Guarded by `this`, like [listeners]. */
    private val accounts = HashMap<String, Account>()
    private val listeners = mutableListOf<AuthStateListener>()
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** The listener is called once soon after it is added, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners += listener }
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners -= listener }
    }

    /** Creates the account and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.lowercase()
        when {
            !EMAIL.matches(email) -> failure("El correo electrónico no tiene un formato válido.")
            password.length < 6 -> failure("La contraseña debe tener al menos 6 caracteres.")
            key in accounts -> failure("Ya existe una cuenta con este correo electrónico.")
            else -> {
                val user = FirebaseUser(newUid(), key)
                accounts[key] = Account(user, password)
                signIn(user)
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) failure("El correo o la contraseña no son correctos.")
        else signIn(account.user)
    }

    /** Accepted and ignored: this stand-in sends no e-mail. */
    fun sendPasswordResetEmail(email: String, actionCodeSettings: ActionCodeSettings): Task<Void> = Tasks.forResult(null)

    fun signOut() {
        synchronized(this) {
            if (currentUser == null) return
            currentUser = null
            listeners.forEach(::post)
        }
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        user.authTime = System.currentTimeMillis() / 1000
        currentUser = user
        listeners.forEach(::post)
        return Tasks.forResult(AuthResult())
    }

    /** Skipped if the listener is removed before the main thread gets to it. */
    private fun post(listener: AuthStateListener) {
        mainThread.post { if (synchronized(this) { listener in listeners }) listener.onAuthStateChanged(this) }
    }

    private fun failure(message: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(message))

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        private fun newUid(): String {
            val alphabet = ('A'..'Z') + ('a'..'z') + ('0'..'9')
            val random = java.security.SecureRandom()
            return String(CharArray(28) { alphabet[random.nextInt(alphabet.size)] })
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** Set at each sign-in, in seconds; reported as the token's auth_time claim. */
    @Volatile
    internal var authTime = 0L

    /** Nothing in this stand-in verifies an address, so this stays false. */
    val isEmailVerified: Boolean get() = false

    val multiFactor: MultiFactor = MultiFactor()

    /** Accepted and ignored: this stand-in sends no e-mail. */
    fun sendEmailVerification(actionCodeSettings: ActionCodeSettings): Task<Void> = Tasks.forResult(null)

    fun reload(): Task<Void> = Tasks.forResult(null)

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(
        GetTokenResult(
            mapOf(
                "auth_time" to authTime,
                "email_verified" to isEmailVerified,
                "firebase" to mapOf("sign_in_second_factor" to null),
            )
        )
    )
}

class AuthResult internal constructor()

class GetTokenResult internal constructor(val claims: Map<String, Any>)

class ActionCodeSettings private constructor(internal val url: String?, internal val handleCodeInApp: Boolean) {
    class Builder internal constructor() {
        private var url: String? = null
        private var handleCodeInApp = false

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun setHandleCodeInApp(status: Boolean): Builder = apply { handleCodeInApp = status }

        fun build(): ActionCodeSettings = ActionCodeSettings(url, handleCodeInApp)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

open class FirebaseAuthException internal constructor(message: String) : FirebaseException(message)
