/*
 * Holds the pain map's one fixed label, a composable lambda that draws the text for removing a
 * zone. It is created once in an object, so every use shares the same instance.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPainMap {
  internal val removeRegionLabel: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1688530877,
          tracked = false,
      ) @Composable { it: RowScope ->
        Text("Quitar zona")
      } as @Composable RowScope.() -> Unit
}
