package com.velvavio.iclinicsalud

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.OpenableColumns
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CancellationException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream

/** Reads and drives a Compose screen through public Compose APIs (compose ui-test is not available). */
class ComposeScreen(private val activity: Activity) {

    /** The Compose roots of every window on screen, dialogs included, topmost first. */
    private val roots: List<ViewRootForTest>
        get() = WindowManagerGlobal.getInstance().windowViews.mapNotNull(::find).reversed()
            .ifEmpty { listOf(find(activity.window.decorView) ?: error("no Compose root view in ${activity.javaClass.name}")) }

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(merged: Boolean = false): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, topmost window first, in tree order (Text nodes and text field contents). */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = assertTrue("\"$text\" not on screen: ${texts()}", texts().any { text in it })
    fun hides(text: String) = assertFalse("\"$text\" still on screen", texts().any { text in it })

    /** Waits for what a background thread brings to the screen. */
    fun waitFor(text: String) { repeat(200) { if (texts().none { text in it }) { Thread.sleep(25); settle() } }; shows(text) }

    /** Enters the native demo in this role. */
    fun enter(role: String) {
        click("Probar demostración nativa")
        click(role)
    }

    /** Whether the (first) clickable control with this label can be used. */
    fun enabled(label: String): Boolean =
        nodes(merged = true).first { label in it.texts() && SemanticsActions.OnClick in it.config }.let { SemanticsProperties.Disabled !in it.config }

    /** Clicks the (first) enabled control with this label, as a user can. */
    fun click(label: String) {
        val node = nodes(merged = true).first { label in it.texts() && SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the index-th checkbox, switch or other toggleable control on screen. */
    fun toggle(index: Int) {
        val node = nodes(merged = true).filter { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }[index]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Sets the text of the (first) text field whose label or content matches. */
    fun type(label: String, text: String) {
        val node = nodes(merged = true).first { n -> SemanticsActions.SetText in n.config && label in n.texts() }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Answers the file picker that the app opened last with a file of this name and content. */
    fun pick(name: String, bytes: ByteArray) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no file picker open")
        val uri = Uri.parse("content://picked/$name?size=${bytes.size}")
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** Draws the activity's decor view into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    fun screenshot(file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /**
         * Starts MainActivity with infinite animations (progress bars, the location polling of
         * open menus) switched off, as Compose's own test rule does: under Robolectric each frame
         * comes at once, so they would never let the main looper go idle.
         */
        @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
        fun launch(): ActivityController<MainActivity> {
            // FileProvider keeps the first test's cache folder as its root; each test has a cache folder of its own.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }

        private object NoInfiniteAnimations : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations here")
        }

        /** Runs what is due on the main looper, letting a few frames pass so recomposition happens. */
        fun settle() {
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        }
    }
}

/** Names the files that ComposeScreen.pick hands to the app, as a document provider does; the content resolver serves their bytes. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, uri.getQueryParameter("size")!!.toLong())) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The Robolectric host has no native PDF writer: this one opens pages on a canvas and writes a bare PDF header. Every test takes it (robolectric.properties). */
@Implements(PdfDocument::class)
class PdfDocumentNatives {
    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n".toByteArray())

    companion object {
        @JvmStatic @Implementation fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
