/*
 * Handles Firebase push messages and token refreshes, acting only for a signed-in, verified user
 * whose per-uid enabled preference is set: messages become native notices and new tokens are
 * registered through a callable.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ClinicalMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        // A message whose recipient is not the current uid is dropped.
        if (!currentUser.isEmailVerified || message.data["recipient"] != currentUser.uid) return
        if (!NativeNotices.preferences(this).getBoolean("enabled:" + currentUser.uid, false)) return
        // A message without an event is ignored; missing type and share become empty strings.
        val event = message.data["event"] ?: return
        NativeNotices.show(this, event, message.data["type"].orEmpty(), message.data["share"].orEmpty())
    }
    override fun onNewToken(token: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        if (!currentUser.isEmailVerified || !NativeNotices.preferences(this).getBoolean("enabled:" + currentUser.uid, false)) return
        FirebaseFunctions.getInstance("europe-southwest1").getHttpsCallable("mobileNotifications").call(mapOf("action" to "register", "token" to token))
    }
}
