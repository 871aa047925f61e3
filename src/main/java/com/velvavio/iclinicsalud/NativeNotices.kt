/*
 * Handles device notices: it creates a private channel, posts generic notices that reopen
 * MainActivity with event details as extras, registers the messaging token with the backend, and
 * clears local state on logout. localLogout and register share pendingTokenDeletion, so a new
 * token is only requested after the earlier deletion has finished. The enabled flag is stored for
 * each user id in a private preferences file.
 */
package com.velvavio.iclinicsalud

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging

import com.google.android.gms.tasks.Task

import kotlinx.coroutines.tasks.await

object NativeNotices {
    private const val channel = "iclinicsalud-private"
    /**
     * Set by localLogout and cleared by register once the deletion has finished; null means no
     * deletion is outstanding.
     */
    private var pendingTokenDeletion: Task<Void>? = null
    fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("native-notifications", Context.MODE_PRIVATE)
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val item = NotificationChannel(channel, "Avisos de iClinicSalud", NotificationManager.IMPORTANCE_DEFAULT)
        // Private lock-screen visibility hides the text on a locked device, and the notice texts
        // below never carry appointment details.
        item.description = "Avisos sin contenido clínico"
        item.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(item)
    }

    fun show(context: Context, event: String, type: String, share: String = "") {
        ensureChannel(context)
        // The channel is ensured before this check, so it exists even when notices are disabled
        // and nothing is posted.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val intent = Intent(context, MainActivity::class.java).putExtra("noticeShare", share).putExtra("noticeType", type).putExtra("noticeEvent", event).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // event.hashCode() is both the request code and the notification id, so showing the same
        // event again replaces the earlier notice and, through FLAG_UPDATE_CURRENT, its extras.
        val pending = PendingIntent.getActivity(context, event.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Only the type picks a fixed generic sentence; share and event travel only in the intent
        // extras.
        val text = when (type) {
            "appointment-proposal" -> "Tienes un cambio de cita pendiente de aceptar."
            "appointment-updated" -> "Se ha modificado una cita. Consulta los detalles en la app."
            "appointment-cancelled" -> "Se ha anulado una cita. Consulta los detalles en la app."
            "reminder" -> "Tienes una cita próxima. Consulta los detalles en la app."
            "chat" -> "Tienes un mensaje nuevo."
            else -> "Tienes un aviso nuevo en la app."
        }
        val notice = NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_notice).setContentTitle("iClinicSalud").setContentText(text).setContentIntent(pending).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        // A missing notification permission is ignored, so show never throws for that case.
        try { context.getSystemService(NotificationManager::class.java)!!.notify(event.hashCode(), notice) } catch (_: SecurityException) {}
    }

    suspend fun register(repo: Repository, context: Context) {
        // Demo stores skip the token and server call, only mark the user as enabled, and post a
        // test notice with a fresh id.
        if (repo.demoStore != null) {
            preferences(context).edit().putBoolean("enabled:${repo.currentUid}", true).apply()
            show(context, newId(), "notice")
            return
        }
        ensureChannel(context)
        val uid = repo.currentUid
        // Wait for a token deletion started at logout before asking for a new token. A failed
        // deletion is cleared too, so only this call reports it.
        pendingTokenDeletion?.let { deletion ->
            try { deletion.await() } finally { if (deletion.isComplete) pendingTokenDeletion = null }
        }
        val user = repo.auth.currentUser
        // Throws IllegalArgumentException with a user-facing message when nobody is signed in or
        // the email is unverified.
        require(user != null && user.isEmailVerified) { "Verifica tu correo antes de activar avisos" }
        val token = FirebaseMessaging.getInstance().token.await()
        // Guards against a user switch while the token was awaited, so a token is never registered
        // under another uid.
        require(repo.currentUid == uid)
        repo.call("mobileNotifications", mapOf("action" to "register", "token" to token))
        preferences(context).edit().putBoolean("enabled:$uid", true).apply()
    }

    fun localLogout(context: Context) {
        context.cacheDir.resolve("exports").deleteRecursively()
        NotificationManagerCompat.from(context).cancelAll()
        // The deletion is only started here; register awaits it later so the token it fetches is a
        // fresh one.
        pendingTokenDeletion = FirebaseMessaging.getInstance().deleteToken()
    }
}
