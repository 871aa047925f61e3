package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.TotpSecret
import kotlinx.coroutines.tasks.await

@Composable fun AccountSecurityPanel(model:ClinicModel,s:UiState){
    // The generated secret, the typed code and the revoke-dialog flag live only in this
    // composition. Nothing is kept if the panel leaves the screen.
    val feature=featureState(); val secret=remember{mutableStateOf<TotpSecret?>(null)}; val code=remember{mutableStateOf("")}; val revoke=remember{mutableStateOf(false)}
    // In demo mode nothing is drawn, although the remembered values above have already been
    // created.
    if(s.demo)return
    Panel("Seguridad de acceso"){
        Text("Utiliza tu cuenta individual y activa un autenticador. No compartas contraseñas. Estas operaciones requieren un inicio de sesión reciente. Compatible con web, Android e iOS actualizados. Si pierdes el autenticador, solicita recuperación a soporte; no compartas claves.")
        FeatureStatus(feature)
        // With a factor already enrolled, MFA is made mandatory; otherwise a new TOTP secret is generated
        Action("Configurar / exigir autenticador",enabled=!feature.busy,onClick={ feature.run{ val user=model.repo.auth.currentUser?:error("Inicia sesión"); require(user.isEmailVerified){"Verifica tu correo primero"}
            // Only the already-enrolled branch calls saved(). The other branch just stores the
            // secret, which makes the confirmation block below appear.
            if(user.multiFactor.enrolledFactors.isNotEmpty()){ model.repo.call("accountSecurity",mapOf("action" to "requireMfa")); feature.saved() } else { val session=user.multiFactor.session.await(); secret.value=TotpMultiFactorGenerator.generateSecret(session).await() } } })
        secret.value?.let{ generated->
            Text("Añade esta clave a tu aplicación de autenticación para iClinicSalud. No la compartas:"); Text(generated.sharedSecretKey)
            // take(6) limits the text to six characters. The regex on the button still needs six
            // digits, so "12a456" keeps it disabled.
            Field("Código de seis cifras",code.value,{code.value=it.take(6)})
            // Enrolls the factor, refreshes the token, requires MFA and signs out so the next login uses it
            Action("Confirmar autenticador",enabled=!feature.busy&&code.value.matches(Regex("[0-9]{6}")),onClick={feature.run{val assertion=TotpMultiFactorGenerator.getAssertionForEnrollment(generated,code.value); val user=model.repo.auth.currentUser!!; user.multiFactor.enroll(assertion,"Autenticador iClinicSalud").await(); model.repo.auth.currentUser!!.getIdToken(true).await(); model.repo.call("accountSecurity",mapOf("action" to "requireMfa")); secret.value=null; code.value=""; model.signOut()}})
            // Cancelling drops the secret before anything is enrolled or sent to the backend.
            TextButton(onClick={secret.value=null;code.value=""}){Text("Cancelar")}
        }
        TextButton(onClick={ feature.run{ model.repo.call("accountSecurity",mapOf("action" to "withdrawAi")); feature.saved() } }){Text("Retirar consentimiento IA opcional")}
        TextButton(onClick={revoke.value=true}){Text("Cerrar todas las sesiones",color=ClinicRed)}
    }
    // Sign-out happens only after the backend call returns, because feature.run runs these steps
    // in order.
    if(revoke.value) AlertDialog(onDismissRequest={revoke.value=false},confirmButton={TextButton(onClick={feature.run{model.repo.call("accountSecurity",mapOf("action" to "revokeSessions")); model.signOut(); revoke.value=false}},enabled=!feature.busy){Text("Cerrar")}},dismissButton={TextButton(onClick={revoke.value=false}){Text("Cancelar")}},title={Text("Cerrar sesiones")},text={Text("Se invalidarán los accesos existentes y deberás iniciar sesión de nuevo.")})
}

/**
 * With no pending resolver, nothing is shown. The code is keyed to the resolver, so each new
 * challenge starts with an empty field.
 */
@Composable fun MfaLoginDialog(model:ClinicModel){ val resolver=model.mfaResolver?:return; val state=model.ui.collectAsState(); val code=remember(resolver){mutableStateOf("")}
    // The dialog shows the model's current error and disables Verificar while the model is
    // loading.
    AlertDialog(onDismissRequest={model.cancelMfa()},title={Text("Verificación en dos pasos")},text={Column{Text("Introduce el código de tu autenticador. Si acabas de configurarlo, espera a que aparezca un código nuevo.");if(state.value.error.isNotBlank())Text(state.value.error,color=MaterialTheme.colorScheme.error);Field("Código",code.value,{code.value=it.take(6)})}},confirmButton={TextButton(onClick={model.completeMfa(code.value)},enabled=!state.value.loading&&code.value.matches(Regex("[0-9]{6}"))){Text("Verificar")}},dismissButton={TextButton(onClick={model.cancelMfa()}){Text("Cancelar")}}) }
