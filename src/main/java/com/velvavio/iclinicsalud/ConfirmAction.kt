/*
 * Runs action, then records the save on feature and closes; a throw from action skips both.
 */
package com.velvavio.iclinicsalud

internal suspend fun confirmAction(
    action: suspend () -> Unit,
    feature: FeatureState,
    close: () -> Unit
) {
    action()
    feature.saved()
    close()
}
