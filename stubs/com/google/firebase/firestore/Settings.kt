// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. Settings are accepted and kept; the in-memory
// database behaves the same whatever they say.
package com.google.firebase.firestore

interface LocalCacheSettings

class MemoryCacheSettings private constructor() : LocalCacheSettings {
    class Builder internal constructor() {
        fun build(): MemoryCacheSettings = MemoryCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class FirebaseFirestoreSettings private constructor(internal val localCacheSettings: LocalCacheSettings?) {
    class Builder {
        private var localCacheSettings: LocalCacheSettings? = null

        fun setLocalCacheSettings(settings: LocalCacheSettings): Builder = apply { localCacheSettings = settings }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(localCacheSettings)
    }
}
