// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. Batched writes and transactions, both applied
// all at once by FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch = add(setWrite(documentRef, data, merge = false))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = add(updateWrite(documentRef, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(updateWrite(documentRef, field, value, moreFieldsAndValues))

    fun update(documentRef: DocumentReference, fieldPath: FieldPath, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch =
        add(updateWrite(documentRef, fieldPath, value, moreFieldsAndValues))

    fun delete(documentRef: DocumentReference): WriteBatch = add(Write.Delete(documentRef.path))

    /** Applies every write, or none when one fails (an update of a missing document fails with NOT_FOUND). */
    fun commit(): Task<Void> = firestore.commit(writes.toList())

    private fun add(write: Write): WriteBatch = apply { writes += write }
}

/** Reads see the committed state; writes wait until the update function returns. */
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.read(documentRef.path)

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply { writes += setWrite(documentRef, data, merge = false) }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
