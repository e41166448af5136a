/*
 * Launching with a.txt and src/b.kt opens one tab per path: a tab's label shows the file name,
 * while the header title shows the repository-relative path of the selected, last opened file,
 * whose text the editor holds.
 */
package com.sytator

import android.widget.TextView
import io.github.rosemoe.sora.widget.CodeEditor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensEachListedFileAsATab() {
        val dir = repo("a.txt" to "first", "src/b.kt" to "val b = 2")
        val activity = start(dir, "a.txt", "src/b.kt")
        val tabs = activity.view<android.widget.LinearLayout>(R.id.tabContainer)
        assertEquals(2, tabs.childCount)
        assertEquals("b.kt", tabs.getChildAt(1).findViewById<TextView>(R.id.tabLabel).text.toString())
        assertEquals("val b = 2", activity.view<CodeEditor>(R.id.codeEditor).text.toString())
        assertEquals("src/b.kt", activity.view<TextView>(R.id.tabTitle).text.toString())
    }
}
