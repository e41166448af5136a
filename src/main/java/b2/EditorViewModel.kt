/*
 * Holds the open tabs and the selected index for files under root, and publishes each change as a
 * new State through a StateFlow. openFile reads a file once and picks an image, PDF, HTML or text
 * tab by extension. Text tabs keep current and saved content side by side, and updateContent,
 * saveFile and revertFile move between the two. Tabs are found by title, the repository-relative
 * path, which openFile keeps unique.
 */
package b2

import L1.EditorTab
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Open tabs and the selected index of the files under root, published as one state.
 */
class EditorViewModel(private val root: File) {

    /**
     * selectedIndex is -1 when no tab is selected, both at start and after the last tab closes.
     */
    data class State(val selectedIndex: Int = -1, val tabs: List<EditorTab> = emptyList())

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    fun openFile(path: String) {
        val current = _state.value
        // An open path is selected again rather than opened twice.
        val open = current.tabs.indexOfFirst { it.title == path }
        if (open >= 0) {
            selectTab(open)
            return
        }
        val file = File(root, path)
        val bytes = file.readBytes()
        // HTML bytes also go in pdfBytes, so only mimeType tells a PDF tab from an HTML one; text
        // takes its language from LANGUAGE_IDS or its own extension: a.kt gives kotlin, b.py gives
        // py, and no extension gives text.
        val tab = when (val ext = file.extension.lowercase()) {
            in IMAGE_EXTENSIONS -> EditorTab(path, file.name, imageBytes = bytes)
            "pdf" -> EditorTab(path, file.name, pdfBytes = bytes, mimeType = "application/pdf")
            "html", "htm" -> EditorTab(path, file.name, pdfBytes = bytes, mimeType = "text/html")
            else -> {
                val text = String(bytes)
                EditorTab(path, file.name, text, text, LANGUAGE_IDS[ext] ?: ext.ifEmpty { "text" })
            }
        }
        // The new tab is appended and selected, since its index is the old size.
        _state.value = State(current.tabs.size, current.tabs + tab)
    }

    fun selectTab(index: Int) {
        val current = _state.value
        if (index in current.tabs.indices) _state.value = current.copy(selectedIndex = index)
    }

    fun closeTab(index: Int) {
        val current = _state.value
        if (index !in current.tabs.indices) return
        val tabs = current.tabs.filterIndexed { i, _ -> i != index }
        // The selection stays on its tab; when that tab closes it moves to the neighbour.
        val selected = if (index < current.selectedIndex) current.selectedIndex - 1 else current.selectedIndex
        // Closing index 0 of three tabs with 2 selected gives 1; closing the selected last tab
        // keeps 2, which is coerced to 1; closing the only tab gives -1.
        _state.value = State(selected.coerceAtMost(tabs.size - 1), tabs)
    }

    fun updateContent(title: String, content: String) {
        updateTab(title) { it.copy(content = content) }
    }

    fun saveFile() {
        val current = _state.value
        val tab = current.tabs.getOrNull(current.selectedIndex) ?: return
        // Image, PDF and HTML tabs are never written back.
        if (tab.imageBytes != null || tab.pdfBytes != null) return
        File(root, tab.title).writeText(tab.content)
        updateTab(tab.title) { it.copy(savedContent = tab.content) }
    }

    fun revertFile(title: String) {
        updateTab(title) { it.copy(content = it.savedContent) }
    }

    private fun updateTab(title: String, change: (EditorTab) -> EditorTab) {
        val current = _state.value
        _state.value = current.copy(tabs = current.tabs.map { if (it.title == title) change(it) else it })
    }

    companion object {
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
        private val LANGUAGE_IDS = mapOf("kt" to "kotlin", "kts" to "kotlin")
    }
}
