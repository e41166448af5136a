/*
 * Robolectric tests of the panel's previews and controls: PNG, HTML and PDF previews with the
 * title reporting bytes that fail to decode, cursor placement from a one-based line and column,
 * cursors and font size kept per session, editor settings, the error panel and key events. Each
 * test starts MainActivity on a fresh temporary repository.
 */
package com.sytator

import W1.PdfPageAdapter
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.github.rosemoe.sora.widget.CodeEditor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private fun MainActivity.title() = view<TextView>(R.id.tabTitle).text.toString()

    /**
     * left() is the start of the cursor, given as a zero-based line and column pair.
     */
    private fun MainActivity.cursor() = view<CodeEditor>(R.id.codeEditor).cursor.left().let { it.line to it.column }

    private fun MainActivity.select(index: Int) {
        view<LinearLayout>(R.id.tabContainer).getChildAt(index).performClick()
        settle()
    }

    @Test
    fun imagePreviewShowsAPngAndReportsBytesThatDoNotDecode() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val activity = start(repo("p.png" to png.toByteArray(), "bad.png" to "not an image".toByteArray()), "p.png")
        val bitmap = (activity.view<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.imagePanel).visibility)
        // Without this, Robolectric gives undecodable bytes a bitmap anyway; with it, bad.png
        // fails to decode and the title says so.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        activity.panel().viewModel!!.openFile("bad.png")
        settle()
        assertEquals("bad.png (unsupported format)", activity.title())
    }

    @Test
    fun htmlPreviewLoadsTheFileIntoAWebViewAlone() {
        val activity = start(repo("page.html" to "<h1>Hi</h1>"), "page.html")
        // The web view is created inside the container as its first child, and loadDataWithBaseURL
        // receives the file text.
        val web = activity.view<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        assertEquals("<h1>Hi</h1>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.webContainer).visibility)
        for (id in listOf(R.id.codeEditor, R.id.imagePanel, R.id.pdfRecycler)) {
            assertEquals(View.GONE, activity.view<View>(id).visibility)
        }
    }

    @Test
    fun pdfPreviewShowsEachPageAndReportsBytesThatAreNotAPdf() {
        // Two page objects share a 200 by 100 MediaBox, so each page renders at half the list
        // width.
        val pdf = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 /MediaBox [0 0 200 100] >> endobj\n" +
            "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n"
        val activity = start(repo("two.pdf" to pdf, "bad.pdf" to "plain text"), "two.pdf")
        val pages = activity.view<RecyclerView>(R.id.pdfRecycler)
        assertTrue(pages.adapter is PdfPageAdapter)
        assertEquals(2, pages.childCount)
        val page = (pages.getChildAt(0) as ImageView).drawable as BitmapDrawable
        // pageWidth is the list width, so the 2:1 page gets a height of width / 2, the same
        // integer division the adapter does.
        assertEquals(pages.width / 2, page.bitmap.height)
        activity.panel().viewModel!!.openFile("bad.pdf")
        settle()
        assertTrue(activity.title().startsWith("bad.pdf (PDF error: "))
    }

    @Test
    fun selectAndScrollGoesToLineAndColumn() {
        val activity = start(repo("a.txt" to "ab\ncdef\n"), "a.txt")
        val panel = activity.panel()
        panel.selectAndScroll(2, 3)
        assertEquals(1 to 2, activity.cursor())
        // Column 99 is clamped to the end of cdef, which is column 4.
        panel.selectAndScroll(2, 99)
        assertEquals(1 to 4, activity.cursor())
        panel.selectAndScroll(9, 1)
        assertEquals(1 to 4, activity.cursor())
    }

    @Test
    fun cursorsAreKeptPerFileAndSessionsKeepTheirOwn() {
        val activity = start(repo("a.txt" to "abcdef", "b.txt" to "xyz"), "a.txt", "b.txt")
        val panel = activity.panel()
        val editor = activity.view<CodeEditor>(R.id.codeEditor)
        panel.switchSession("one")
        activity.select(0)
        // Under session one, the cursor of a.txt at (0, 3) is restored after switching to b.txt
        // and back.
        panel.selectAndScroll(1, 4)
        activity.select(1)
        activity.select(0)
        assertEquals(0 to 3, activity.cursor())
        val sizeOne = editor.textSizePx
        panel.switchSession("two")
        panel.setEditorFontSize(30f)
        activity.select(1)
        activity.select(0)
        // Session two has no stored cursor for a.txt, so the file opens at the start, and the font
        // size of 30 belongs to session two alone.
        assertEquals(0 to 0, activity.cursor())
        panel.switchSession("one")
        // Returning to session one brings back its font size and, after a tab switch, its cursor.
        assertEquals(sizeOne, editor.textSizePx)
        activity.select(1)
        activity.select(0)
        assertEquals(0 to 3, activity.cursor())
    }

    @Test
    fun settingsErrorPanelAndKeysReachTheEditor() {
        // Settings go to an empty editor: Robolectric measures glyphs zero wide, on which sora's
        // word-wrap task never ends.
        val activity = start(repo("a.txt" to "abc"))
        val panel = activity.panel()
        val editor = activity.view<CodeEditor>(R.id.codeEditor)
        panel.setLineNumbersEnabled(false)
        panel.setWordWrap(true)
        panel.setEditorFontSize(21f)
        assertFalse(editor.isLineNumberEnabled)
        assertTrue(editor.isWordwrap)
        // The size is given in scaled pixels and stored in pixels, multiplied by scaledDensity.
        assertEquals(21f * activity.resources.displayMetrics.scaledDensity, editor.textSizePx)
        // Word wrap is turned off again before a.txt opens, for the reason given above.
        panel.setWordWrap(false)

        panel.showError("Load failed", "disk is full")
        assertEquals(View.VISIBLE, activity.view<View>(R.id.errorLayout).visibility)
        assertEquals("Load failed", activity.view<TextView>(R.id.errorTitle).text.toString())
        assertEquals("disk is full", activity.view<TextView>(R.id.errorMessage).text.toString())

        panel.viewModel!!.openFile("a.txt")
        settle()
        // The cursor sits at 0, so Q inserts a lowercase q in front, and DEL removes it again.
        panel.sendKey(KeyEvent.KEYCODE_Q)
        assertEquals("qabc", editor.text.toString())
        panel.sendKey(KeyEvent.KEYCODE_DEL)
        assertEquals("abc", editor.text.toString())
    }
}
