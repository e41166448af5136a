/*
 * Robolectric tests that start MainActivity on a temporary git repository holding a.kt and b.py.
 * They check tab selection and closing, highlighting, dirty marking with auto-save, revert, undo
 * and redo, commits on save, and search with replace. The helpers find views by id on the
 * activity, and settle follows each action so that posted and background work ends before the
 * asserts.
 */
package com.sytator

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.github.rosemoe.sora.lang.styling.TextStyle
import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.File
import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditingTest {
    /**
     * lazy gives each test, which runs on its own instance, a fresh repository on first use;
     * commitsNaming reads the same folder.
     */
    private val dir by lazy { repo("a.kt" to "fun a() = 1", "b.py" to "print(2)") }

    private fun MainActivity.editor() = view<CodeEditor>(R.id.codeEditor)

    private fun MainActivity.tab(index: Int): View = view<LinearLayout>(R.id.tabContainer).getChildAt(index)

    private fun MainActivity.type(text: String) {
        // text.length leaves the cursor just after the inserted text.
        editor().insertText(text, text.length)
        settle()
    }

    /**
     * Counts commits whose full message contains path, which matches the Save message GitService
     * writes and any other message holding the same string.
     */
    private fun commitsNaming(path: String) = Git.open(dir).use { git -> git.log().call().count { path in it.fullMessage } }

    @Test
    fun tabBarSelectsClosesAndMarksTheSelectedTab() {
        val activity = start(dir, "a.kt", "b.py")
        // With two files opened, the last one, index 1, is selected, and its tab background is a
        // layer list whose first layer is the coloured strip.
        val strip = (activity.tab(1).background as LayerDrawable).getDrawable(0) as ColorDrawable
        assertEquals(0xFF4CAF50.toInt(), strip.color)
        activity.tab(0).performClick()
        settle()
        assertEquals("fun a() = 1", activity.editor().text.toString())
        assertEquals("a.kt", activity.view<TextView>(R.id.tabTitle).text.toString())
        assertTrue(activity.tab(0).background is LayerDrawable)
        // Closing the selected first tab moves the selection to its neighbour, which sits at the
        // same index after the removal.
        activity.tab(0).findViewById<View>(R.id.closeTabButton).performClick()
        settle()
        assertEquals("print(2)", activity.editor().text.toString())
        activity.tab(0).findViewById<View>(R.id.closeTabButton).performClick()
        settle()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.emptyView).visibility)
    }

    @Test
    fun kotlinIsHighlightedAndAFileWithoutGrammarStillOpens() {
        val activity = start(dir, "a.kt")
        val editor = activity.editor()
        assertTrue(editor.editorLanguage is TextMateLanguage)
        // Highlighting finishes in the background, so the test waits until styles exist before
        // reading the first span.
        settle { editor.styles != null }
        // The darcula theme draws keywords bold.
        assertTrue(TextStyle.isBold(editor.styles!!.spans.read().getSpansOnLine(0)[0].style))
        // b.py has no grammar in the scope map, yet it still opens with its text.
        activity.panel().viewModel!!.openFile("b.py")
        settle()
        assertEquals("print(2)", editor.text.toString())
    }

    @Test
    fun anEditIsMarkedDirtyThenAutoSaved() {
        val activity = start(dir, "a.kt")
        activity.type("x")
        assertEquals(View.VISIBLE, activity.tab(0).findViewById<View>(R.id.dirtyDot).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.revertButton).visibility)
        // Advancing the looper clock 500 ms lets the pending auto-save run and clears the dirty
        // dot.
        settle(500)
        assertEquals("xfun a() = 1", File(dir, "a.kt").readText())
        assertEquals(View.GONE, activity.tab(0).findViewById<View>(R.id.dirtyDot).visibility)
    }

    @Test
    fun revertUndoAndRedo() {
        val activity = start(dir, "a.kt")
        activity.type("x")
        activity.click(R.id.revertButton)
        assertEquals("fun a() = 1", activity.editor().text.toString())
        activity.type("y")
        activity.click(R.id.undoButton)
        assertEquals("fun a() = 1", activity.editor().text.toString())
        activity.click(R.id.redoButton)
        assertEquals("yfun a() = 1", activity.editor().text.toString())
    }

    @Test
    fun saveCommitsAChangedFileAndNothingWhenUnchanged() {
        val activity = start(dir, "a.kt")
        // Waits until a first commit naming a.kt exists, so the later count starts from 1.
        settle { commitsNaming("a.kt") == 1 }
        activity.type("x")
        settle(500)
        activity.click(R.id.saveButton)
        settle { commitsNaming("a.kt") == 2 }
        assertEquals(2, commitsNaming("a.kt"))
        // Saving unchanged content finds a clean status and commits nothing, so the count stays at
        // 2.
        activity.click(R.id.saveButton)
        settle(200)
        assertEquals(2, commitsNaming("a.kt"))
    }

    @Test
    fun searchMovesThroughMatchesReplacesAndCloses() {
        File(dir, "a.kt").writeText("foo Foo\nFOO bar")
        val activity = start(dir, "a.kt")
        val count = activity.view<TextView>(R.id.matchCount)
        val input = activity.view<EditText>(R.id.searchInput)
        input.setText("foo")
        activity.view<EditText>(R.id.replaceInput).setText("baz")
        settle()
        // Matching ignores case, giving three hits in foo, Foo and FOO, and 0 means no match is
        // current yet.
        assertEquals("0/3", count.text.toString())
        // Enter in the search box goes to the next match.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.click(R.id.nextButton)
        assertEquals("2/3", count.text.toString())
        activity.click(R.id.previousButton)
        assertEquals("1/3", count.text.toString())
        activity.click(R.id.nextButton)
        // The current match is now the second one, Foo, so replace changes only that match.
        activity.click(R.id.replaceButton)
        assertEquals("foo baz\nFOO bar", activity.editor().text.toString())
        activity.click(R.id.replaceAllButton)
        assertEquals("baz baz\nbaz bar", activity.editor().text.toString())
        activity.click(R.id.closeSearchButton)
        assertEquals(View.GONE, activity.view<View>(R.id.searchPanel).visibility)
        assertEquals("", activity.view<EditText>(R.id.searchInput).text.toString())
        assertEquals("0/0", count.text.toString())
    }
}
