package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas for the clinical templates buttons and dialogs.
internal object ComposableSingletonsClinicalTemplates {
    /**
     * Each value is built once and reused on every recomposition, so none may read state or
     * parameters. Text that must change at runtime needs a lambda of its own at the call site.
     */
    internal val `lambda$1248267443`: @Composable RowScope.() -> Unit = { Text("Archivar") }
    internal val `lambda$_1865360111`: @Composable RowScope.() -> Unit = { Text("↑") }
    internal val `lambda$_1031735352`: @Composable RowScope.() -> Unit = { Text("↓") }
    internal val `lambda$_1170520759`: @Composable RowScope.() -> Unit = { Text("Editar") }
    internal val `lambda$_1309306166`: @Composable RowScope.() -> Unit = { Text("Duplicar") }
    internal val `lambda$_295187091`: @Composable RowScope.() -> Unit = { Text("Quitar") }
    /**
     * Same labels as the later Descartar and Seguir editando pair, but separate values, so editing
     * one leaves the other's text unchanged.
     */
    internal val `lambda$1208901675`: @Composable RowScope.() -> Unit = { Text("Descartar") }
    internal val `lambda$597632617`: @Composable RowScope.() -> Unit = { Text("Seguir editando") }
    /**
     * With no RowScope receiver, this and the other receiver-less values fit plain slots such as a
     * dialog title or body, not button rows.
     */
    internal val `lambda$_652953212`: @Composable () -> Unit = { Text("¿Descartar cambios de la plantilla?") }
    internal val `lambda$_1242456103`: @Composable RowScope.() -> Unit = { Text("Descartar") }
    internal val `lambda$_897627941`: @Composable RowScope.() -> Unit = { Text("Seguir editando") }
    internal val `lambda$1741233120`: @Composable () -> Unit = { Text("¿Cerrar sin guardar el registro?") }
    internal val `lambda$690283517`: @Composable RowScope.() -> Unit = { Text("Cambiar") }
    internal val `lambda$_1034558721`: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    internal val `lambda$1697746180`: @Composable () -> Unit = { Text("¿Cambiar de plantilla?") }
    internal val `lambda$_1312158587`: @Composable () -> Unit = {
        Text("Se descartarán los valores introducidos en este formulario.")
    }
}
