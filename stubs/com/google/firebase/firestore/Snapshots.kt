// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. Snapshots, listener types and the exception.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** One document as read: [data] is a private copy, null when the document does not exist. */
class DocumentSnapshot internal constructor(val id: String, fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? = fields as Map<String, Any>?

    override fun equals(other: Any?) = other is DocumentSnapshot && other.id == id && other.data == data
    override fun hashCode() = id.hashCode() * 31 + data.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    /** Stops the listener; snapshots already posted but not yet delivered are dropped. */
    fun remove()
}

class FirebaseFirestoreException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}
