// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. One in-memory database shared by the whole
// process: documents addressed by slash paths, atomic batches, transactions and snapshot
// listeners delivered on the Android main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    private val lock = Any()
    /** Document path -> fields. Values are stored in the normalized form made by [storedValue]. */
    private val documents = HashMap<String, MutableMap<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()
    private val mainThread by lazy { Handler(Looper.getMainLooper()) }

    fun document(documentPath: String): DocumentReference = DocumentReference(this, checkPath(documentPath, document = true))

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, document = false))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] while holding the database lock, then applies its writes at once. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(lock) {
        try {
            val transaction = Transaction(this)
            val result = updateFunction.apply(transaction)
            applyWrites(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun commit(writes: List<Write>): Task<Void> = try {
        applyWrites(writes)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    /** Applies every write or none: the documents are changed on copies and swapped in at the end. */
    private fun applyWrites(writes: List<Write>) {
        synchronized(lock) {
            val now = Timestamp.now()
            val staged = LinkedHashMap<String, MutableMap<String, Any?>?>()
            fun current(path: String) = if (path in staged) staged[path] else documents[path]?.let { copyMap(it) }
            for (write in writes) {
                staged[write.path] = when (write) {
                    is Write.Set -> if (write.merge) (current(write.path) ?: LinkedHashMap()).also { mergeInto(it, write.data, now) }
                                    else storedMap(write.data, now)
                    is Write.Update -> {
                        val fields = current(write.path)
                            ?: throw FirebaseFirestoreException("No document to update: ${write.path}", FirebaseFirestoreException.Code.NOT_FOUND)
                        write.fields.forEach { (segments, value) -> setField(fields, segments, value, now) }
                        fields
                    }
                    is Write.Delete -> null
                }
            }
            staged.forEach { (path, fields) -> if (fields == null) documents.remove(path) else documents[path] = fields }
            if (staged.isNotEmpty()) watches.forEach { it.refresh() }
        }
    }

    internal fun read(path: String): DocumentSnapshot = synchronized(lock) {
        DocumentSnapshot(path.substringAfterLast('/'), documents[path]?.let { copyMap(it) })
    }

    internal fun run(query: Query): QuerySnapshot = synchronized(lock) {
        val prefix = query.collectionPath + "/"
        var rows = documents.entries
            .filter { (path, _) -> path.startsWith(prefix) && '/' !in path.substring(prefix.length) }
            .map { (path, fields) -> path.substring(prefix.length) to fields }
            .filter { (_, fields) -> query.filters.all { it.matches(fields) } }
            .filter { (_, fields) -> query.orders.all { fieldOf(fields, it.segments) !== Missing } }
        // Ties, and queries with no order at all, fall back to the document id, in the direction of the last order.
        val descendingIds = query.orders.lastOrNull()?.direction == Query.Direction.DESCENDING
        rows = rows.sortedWith { a, b ->
            query.orders.firstNotNullOfOrNull { order ->
                val result = compareStored(fieldOf(a.second, order.segments), fieldOf(b.second, order.segments))
                if (result == 0) null else if (order.direction == Query.Direction.DESCENDING) -result else result
            } ?: if (descendingIds) b.first.compareTo(a.first) else a.first.compareTo(b.first)
        }
        query.maxCount?.let { rows = rows.take(it.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()) }
        QuerySnapshot(rows.map { (id, fields) -> DocumentSnapshot(id, copyMap(fields)) })
    }

    internal fun <T> watch(read: () -> T, listener: EventListener<T>): ListenerRegistration = synchronized(lock) {
        Watch(read, listener).also { watches += it; it.refresh() }
    }

    /** One snapshot listener: it posts a snapshot whenever the state it reads differs from the last one posted. */
    internal inner class Watch<T>(private val read: () -> T, private val listener: EventListener<T>) : ListenerRegistration {
        @Volatile private var active = true
        private var last: Any? = Unset

        fun refresh() {
            val snapshot = read()
            if (snapshot == last) return
            last = snapshot
            mainThread.post { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches -= this }
        }
    }

    private object Unset

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

private fun checkPath(path: String, document: Boolean): String {
    val segments = path.trim('/').split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 0) == document) {
        "Invalid ${if (document) "document" else "collection"} path: $path"
    }
    return segments.joinToString("/")
}
