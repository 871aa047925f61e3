// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), written for this
// project from the app's own call sites; it is not the maker's code. The app's callables are its
// own cloud backend, which this build does not include, so every call fails with UNAVAILABLE.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

/** One instance per region; the region changes nothing here. */
class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instances = HashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = synchronized(instances) {
            instances.getOrPut(region) { FirebaseFunctions() }
        }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /** Calls fail at once here, so there is nothing to time out. */
    fun withTimeout(timeout: Long, units: TimeUnit): HttpsCallableReference = this

    fun call(data: Any?): Task<HttpsCallableResult> = Tasks.forException(
        FirebaseFunctionsException(
            "Las funciones en la nube no están disponibles en esta compilación ($name).",
            FirebaseFunctionsException.Code.UNAVAILABLE,
        )
    )
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { UNAVAILABLE, DEADLINE_EXCEEDED }
}
