// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project from
// the app's own call sites; it is not the maker's code. Second factors: the types exist so the app
// compiles, but no account has a second factor and every call that would need one fails with a
// FirebaseAuthException.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private fun <T> unavailable(): Task<T> =
    Tasks.forException(FirebaseAuthException("Los segundos factores de autenticación no están disponibles en esta versión."))

class MultiFactor internal constructor() {
    val enrolledFactors: List<MultiFactorInfo> get() = emptyList()

    val session: Task<MultiFactorSession> get() = unavailable()

    fun enroll(multiFactorAssertion: MultiFactorAssertion, displayName: String?): Task<Void> = unavailable()
}

abstract class MultiFactorSession

abstract class MultiFactorInfo {
    abstract val factorId: String

    /** The enrollment id. */
    abstract val uid: String
}

abstract class MultiFactorAssertion

class TotpMultiFactorAssertion internal constructor() : MultiFactorAssertion()

abstract class TotpSecret {
    abstract val sharedSecretKey: String
}

class TotpMultiFactorGenerator private constructor() {
    companion object {
        const val FACTOR_ID = "totp"

        @JvmStatic
        fun generateSecret(session: MultiFactorSession): Task<TotpSecret> = unavailable()

        @JvmStatic
        fun getAssertionForEnrollment(totpSecret: TotpSecret, oneTimePassword: String): TotpMultiFactorAssertion = TotpMultiFactorAssertion()

        @JvmStatic
        fun getAssertionForSignIn(enrollmentId: String, oneTimePassword: String): TotpMultiFactorAssertion = TotpMultiFactorAssertion()
    }
}

class MultiFactorResolver internal constructor(val hints: List<MultiFactorInfo>) {
    fun resolveSignIn(multiFactorAssertion: MultiFactorAssertion): Task<AuthResult> = unavailable()
}

/** Never thrown by this stand-in, since no account has a second factor. */
class FirebaseAuthMultiFactorException internal constructor(message: String, val resolver: MultiFactorResolver) :
    FirebaseAuthException(message)
