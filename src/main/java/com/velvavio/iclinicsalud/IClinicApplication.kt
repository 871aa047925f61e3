/*
 * Application entry point that publishes itself through a static instance, initializes Firebase,
 * sets Firestore to an in-memory cache and clears leftover exports and dictation files.
 */
package com.velvavio.iclinicsalud

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.MemoryCacheSettings

class IClinicApplication : Application() {
    companion object {
        /**
         * Assigned in onCreate, so reading it before the application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: IClinicApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
        // With a memory-only cache, Firestore keeps no documents on disk between launches.
        FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setLocalCacheSettings(MemoryCacheSettings.newBuilder().build())
            .build()
        // Remove exports and dictation files left in the cache by earlier sessions
        cacheDir.resolve("exports").deleteRecursively()
        // listFiles returns null if the cache directory cannot be listed, and the safe calls then
        // skip the cleanup.
        cacheDir.listFiles()
            ?.filter { it.name.startsWith("dictation-") }
            ?.forEach { it.delete() }
    }
}
