// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. Document and collection references and queries
// over the in-memory database of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    /**
     * The source argument is ignored and the task comes back already complete with the in-memory
     * read, whereas Firestore reads from cache or server as the Source asks.
     */
    fun get(source: Source): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    fun set(data: Any): Task<Void> = firestore.commit(listOf(setWrite(this, data, merge = false)))

    /**
     * Any options give a full merge here; Firestore's mergeFields options would merge only the
     * named fields.
     */
    fun set(data: Any, options: SetOptions): Task<Void> = firestore.commit(listOf(setWrite(this, data, merge = true)))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(updateWrite(this, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        firestore.commit(listOf(updateWrite(this, field, value, moreFieldsAndValues)))

    fun delete(): Task<Void> = firestore.commit(listOf(Write.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ firestore.read(path) }, listener)
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Filter> = emptyList(),
    internal val orders: List<Order> = emptyList(),
    internal val maxCount: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(private val segments: List<String>, private val value: Any?, private val arrayContains: Boolean) {
        fun matches(fields: Map<String, Any?>): Boolean {
            val stored = fieldOf(fields, segments)
            return if (arrayContains) stored is List<*> && stored.any { sameValue(it, value) }
                   else stored !== Missing && sameValue(stored, value)
        }
    }

    internal class Order(val segments: List<String>, val direction: Direction)

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + Filter(field.split('.'), storedValue(value, null), arrayContains = false), orders, maxCount)

    fun whereArrayContains(field: String, value: Any): Query =
        Query(firestore, collectionPath, filters + Filter(field.split('.'), storedValue(value, null), arrayContains = true), orders, maxCount)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + Order(field.split('.'), direction), maxCount)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Query limit must be positive, got $limit" }
        return Query(firestore, collectionPath, filters, orders, limit)
    }

    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(firestore.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ firestore.run(this) }, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** Stores [data] as a new document with a random 20-character id. */
    fun add(data: Any): Task<DocumentReference> {
        val reference = DocumentReference(firestore, "$collectionPath/${randomId()}")
        val written = reference.set(data)
        return written.exception?.let { Tasks.forException(it) } ?: Tasks.forResult(reference)
    }
}

private val idAlphabet = ('A'..'Z') + ('a'..'z') + ('0'..'9')
private val random = java.security.SecureRandom()

private fun randomId(): String = String(CharArray(20) { idAlphabet[random.nextInt(idAlphabet.size)] })
