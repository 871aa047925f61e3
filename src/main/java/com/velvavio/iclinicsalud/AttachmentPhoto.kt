/*
 * Decides whether attachment metadata describes a photo and shows a photo's bytes in a full-screen
 * black dialog. The dialog has a header with close and share buttons, a pinch-zoomable image, and
 * a button that resets the zoom. The zoom factor and the load-error flag are remembered per byte
 * array. A failed decode replaces the image with a message suggesting the user share it instead.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * Either test is enough: the lowercased mime starting with "image/", or the lowercased text after
 * the name's last dot. For example, "Scan.JPEG" gives "jpeg" and passes even with an empty mime,
 * while a name with no dot gives "" and fails.
 */
internal fun isPhotoAttachment(meta: Map<String, Any?>): Boolean {
    val mime = text(meta, "mime").lowercase()
    return mime.startsWith("image/") || text(meta, "name").substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
}

@Composable
internal fun AttachmentPhoto(name: String, bytes: ByteArray, onClose: () -> Unit, onShare: () -> Unit) {
    // Keyed on bytes, so showing a different attachment starts again at 1x zoom with no error.
    val scale = remember(bytes) { mutableFloatStateOf(1f) }
    val loadError = remember(bytes) { mutableStateOf(false) }
    // Turning off the platform default width lets the dialog cover the whole screen rather than a
    // centred window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClose) { ClinicGlyph(Icons.Default.Close, "Cerrar adjunto", tint = Color.White) }
                Text(name, modifier = Modifier.weight(1f), color = Color.White, maxLines = 2)
                TextButton(onShare) { ClinicGlyph(Icons.Default.Share, "Compartir adjunto", tint = Color.White) }
            }
            // Weight gives the image the height left between the header and the reset button, and
            // clipping keeps a zoomed image from drawing over them.
            Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.Center) {
                if (loadError.value) {
                    Text(
                        "No se pudo visualizar la imagen. Puedes compartirla para abrirla en otra aplicación.",
                        Modifier.padding(24.dp),
                        color = Color.White
                    )
                } else {
                    // Both Coil caches are disabled, so the decoded attachment is not kept in
                    // memory or on disk after the dialog closes.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current).data(bytes)
                            .memoryCachePolicy(CachePolicy.DISABLED)
                            .diskCachePolicy(CachePolicy.DISABLED)
                            .build(),
                        contentDescription = "Foto adjunta: $name",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(bytes) {
                                // Only the zoom factor is used; pan and rotation are ignored. The
                                // product is clamped to 1..4, so 3.0 × 2.0 gives 4.0 and pinching
                                // out never goes below the fitted size.
                                detectTransformGestures { _, _, gestureZoom, _ ->
                                    scale.floatValue = (scale.floatValue * gestureZoom).coerceIn(1f, 4f)
                                }
                            }
                            .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue },
                        onError = { loadError.value = true }
                    )
                }
            }
            // Setting the shared scale back to 1 returns the image to its fitted size in one tap.
            TextButton({ scale.floatValue = 1f }, Modifier.align(Alignment.CenterHorizontally)) { Text("Restablecer zoom", color = Color.White) }
        }
    }
}
