/*
 * Compose panel that turns app notices on or off for the signed-in user on this phone. The on/off
 * flag is stored in NativeNotices preferences under a per-user key, read once into local state and
 * rewritten by each action. Enabling runs NativeNotices.register, after the permission grant or
 * directly; disabling unregisters the Firebase token first, then clears the flag.
 */
package com.velvavio.iclinicsalud

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

@Composable
fun NotificationSettings(repo:Repository){
 val state=featureState();val context=LocalContext.current
 // The key includes repo.currentUid, so another account on this phone starts disabled until it
 // enables notices itself.
 var enabled by remember{mutableStateOf(NativeNotices.preferences(context).getBoolean("enabled:${repo.currentUid}",false))}
 val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){granted->
  if(granted){state.run{NativeNotices.register(repo,context);enabled=true;state.saved("Avisos activados")}}else state.error="Permiso denegado. Puedes activarlo desde los ajustes de Android."
 }
 Panel("Avisos de la app"){
  FeatureStatus(state)
  // The system-level block is checked apart from the stored flag, so both this warning and
  // "Activados" can show together.
  if(!NotificationManagerCompat.from(context).areNotificationsEnabled())Text("Android tiene bloqueadas las notificaciones de esta app.")
  TextButton({context.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE",context.packageName))}){Text("Abrir ajustes del sistema")}
  Text(if(enabled)"Activados en este dispositivo" else "Desactivados en este dispositivo")
  Action("Activar avisos",!state.busy){
   // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older versions
   // registration runs at once, with no prompt.
   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)permission.launch(Manifest.permission.POST_NOTIFICATIONS)else state.run{NativeNotices.register(repo,context);enabled=true;state.saved()}
  }
  if(enabled)TextButton({state.run{
   // Demo mode skips the backend; otherwise the current FCM token is awaited and sent with action
   // "unregister".
   if(repo.demoStore==null)repo.call("mobileNotifications",mapOf("action" to "unregister","token" to FirebaseMessaging.getInstance().token.await()))
   NativeNotices.preferences(context).edit().putBoolean("enabled:${repo.currentUid}",false).apply();NativeNotices.localLogout(context);enabled=false
  }},enabled=!state.busy){Text("Desactivar en este teléfono")}
 }
}
