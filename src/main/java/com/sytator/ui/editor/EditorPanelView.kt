/*
 * Shows the open editor tabs and the selected tab's content: a strip of tab views above either a
 * sora CodeEditor, an image, an HTML WebView or a list of PDF pages, chosen by which byte field of
 * the selected EditorTab is set. EditorViewModel supplies the tabs through setTabs, and user
 * actions go back to it: tab taps, closes and reverts directly, and edits through onTextChanged as
 * content updates plus a debounced saveFile. Cursor positions are kept per tab title as a
 * (character offset, scroll Y) pair in cursorStates, which switchSession swaps out per session key
 * together with the text size. activeKey names the file whose cursor and edits are tracked, and
 * saveCursorState has to run before it changes. setCoroutineScope and gitService must be set
 * first, because without them no save runs.
 */
package com.sytator.ui.editor

import K1.EditorPanelBinding
import L1.EditorTab
import N1.TextMateHelper
import O1.GitService
import W1.PdfPageAdapter
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import b2.EditorViewModel
import com.sytator.R
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.PublishSearchResultEvent
import io.github.rosemoe.sora.langs.textmate.TextMateColorScheme
import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.langs.textmate.registry.FileProviderRegistry
import io.github.rosemoe.sora.langs.textmate.registry.GrammarRegistry
import io.github.rosemoe.sora.langs.textmate.registry.ThemeRegistry
import io.github.rosemoe.sora.langs.textmate.registry.model.ThemeModel
import io.github.rosemoe.sora.langs.textmate.registry.provider.AssetsFileResolver
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorSearcher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.tm4e.core.registry.IThemeSource

/**
 * View-based editor panel.
 *
 * Native Views: tab bar, search panel, CodeEditor (sora-editor), plus image, HTML and PDF previews.
 * Shared ViewModel: EditorViewModel for state management.
 */
class EditorPanelView(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs, 0) {

    private val binding: EditorPanelBinding
    private val codeEditor: CodeEditor

    /**
     * Receives tab selection, tab close, content updates, revert and debounced save requests; each
     * of these calls is skipped while it is null.
     */
    var viewModel: EditorViewModel? = null

    /**
     * Raised only around the programmatic setText in setTabs, so loading a tab's content is not
     * reported back to the view model as an edit and does not schedule a save.
     */
    private var ignoreTextChange = false

    /**
     * Title of the tab whose cursor and edits are tracked. It is also the path used for saves and
     * content updates, and it is null before any tab is shown and right after a session switch.
     */
    private var activeKey: String? = null
    private var currentSessionKey: String? = null
    var gitService: GitService? = null
    private var pendingTitle: String? = null
    /**
     * The pending debounced save. Each edit cancels it and starts a new one, so only the last edit
     * within 500 ms reaches saveFile.
     */
    private var saveJob: Job? = null
    /**
     * Supplied by the caller, which owns its lifetime. While it is null, neither the debounced
     * save nor the git save runs.
     */
    private var coroutineScope: CoroutineScope? = null

    private var hasPreview = false
    /**
     * Created lazily on the first HTML preview and then reused for every later one.
     */
    private var webView: WebView? = null
    /**
     * The renderer and its descriptor for the PDF currently shown. Both are closed before another
     * PDF is opened.
     */
    private var pdfRenderer: PdfRenderer? = null
    private var pdfDescriptor: ParcelFileDescriptor? = null
    /**
     * Starts as "text", so a first tab with languageId "text" does not load a language.
     */
    private var currentLanguageId = "text"
    /**
     * Maps a tab title to its (character offset, scroll Y) pair. After switchSession it is the
     * same map object stored in sessionCursors for the current session, so writes here update that
     * session directly.
     */
    private var cursorStates: MutableMap<String, Pair<Int, Int>> = mutableMapOf()
    private val sessionCursors = HashMap<String, MutableMap<String, Pair<Int, Int>>>()
    /**
     * Text size in pixels, stored when a session is left and restored when it returns. A session
     * with no entry keeps whatever size is current.
     */
    private val sessionTextSizes = HashMap<String, Float>()
    private var lineStyles: Map<Any, Any> = emptyMap()
    private var stylesSnapshot: Any = lineStyles

    init {
        // Inflated without attaching, then added explicitly, so the layout's root LinearLayout
        // becomes the single child of this panel.
        val root = LayoutInflater.from(context).inflate(R.layout.panel_editor, this, false) as LinearLayout
        addView(root)

        binding = EditorPanelBinding.bind(root)
        orientation = VERTICAL

        codeEditor = binding.codeEditor

        // One-time TextMate registry setup, shared by all panels
        synchronized(TextMateHelper) {
            // If loading throws, initialized stays false and the next panel constructed tries
            // again.
            if (!TextMateHelper.initialized) {
                try {
                    // The assets resolver is registered first because both the theme stream and
                    // the grammar list are read through FileProviderRegistry.
                    FileProviderRegistry.getInstance()
                        .addFileProvider(AssetsFileResolver(context.applicationContext.assets))
                    val themeRegistry = ThemeRegistry.getInstance()
                    val themeSource = IThemeSource.fromInputStream(
                        FileProviderRegistry.getInstance().tryGetInputStream("textmate/themes/darcula.json"),
                        "textmate/themes/darcula.json",
                        null
                    )
                    val themeModel = ThemeModel(themeSource, "darcula")
                    themeModel.setDark(true)
                    themeRegistry.loadTheme(themeModel)
                    // The theme can only be selected by name after loadTheme has registered it.
                    themeRegistry.setTheme("darcula")
                    GrammarRegistry.getInstance().loadGrammars("textmate/languages.json")
                    TextMateHelper.initialized = true
                } catch (e: Exception) {
                    Log.e("TextMateHelper", "Failed to initialize TextMate", e)
                }
            }
        }
        try {
            // Runs for every panel, even when registry setup failed; in that case the exception is
            // logged and colorScheme is left unassigned.
            codeEditor.colorScheme = TextMateColorScheme.create(ThemeRegistry.getInstance())
        } catch (e: Exception) {
            Log.e("TextMateHelper", "Failed to apply TextMate theme", e)
        }

        codeEditor.setTypefaceText(Typeface.MONOSPACE)
        codeEditor.setTypefaceLineNumber(Typeface.MONOSPACE)
        codeEditor.setTextSize(13f)
        codeEditor.isLineNumberEnabled = true
        codeEditor.isWordwrap = false
        codeEditor.setInterceptParentHorizontalScrollIfNeeded(true)

        // Every content change goes through onTextChanged, including undo, redo, replacements and
        // keys sent by sendKey.
        codeEditor.subscribeEvent(ContentChangeEvent::class.java) { event, _ -> onTextChanged(event) }

        binding.revertButton.setOnClickListener { revertFile() }
        binding.undoButton.setOnClickListener { codeEditor.undo() }
        binding.redoButton.setOnClickListener { codeEditor.redo() }
        binding.saveButton.setOnClickListener { saveCurrentFile() }
        binding.replaceButton.setOnClickListener { replaceCurrent() }
        binding.replaceAllButton.setOnClickListener { replaceAll() }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // sora rejects an empty query, so an empty input stops the search instead.
                val query = s?.toString().orEmpty()
                if (query.isEmpty()) codeEditor.searcher.stopSearch()
                else codeEditor.searcher.search(query, EditorSearcher.SearchOptions(EditorSearcher.SearchOptions.TYPE_NORMAL, true))
                updateSearchStatus()
            }
        })
        // Any editor action from the search field jumps to the next match and consumes the event.
        binding.searchInput.setOnEditorActionListener { _, _, _ ->
            nextMatch()
            true
        }
        binding.previousButton.setOnClickListener { prevMatch() }
        binding.closeSearchButton.setOnClickListener { hideSearch() }
        binding.nextButton.setOnClickListener { nextMatch() }

        // The refresh is posted to the UI thread queue so the match count is read after the event
        // has been handled.
        codeEditor.subscribeEvent(PublishSearchResultEvent::class.java) { _, _ ->
            post { updateSearchStatus() }
        }
    }

    fun setCoroutineScope(scope: CoroutineScope) {
        coroutineScope = scope
    }

    fun setLineNumbersEnabled(enabled: Boolean) {
        codeEditor.isLineNumberEnabled = enabled
    }

    fun setWordWrap(enabled: Boolean) {
        codeEditor.isWordwrap = enabled
    }

    fun setEditorFontSize(size: Float) {
        codeEditor.setTextSize(size)
    }

    /**
     * Stores the active tab's cursor and the text size for the outgoing session, then swaps in the
     * incoming session's cursor map, created empty on first visit. Clearing activeKey makes the
     * next setTabs treat the selection as a new file: it restores the cursor from the new map and
     * does not save the old title's cursor into it. Before the first call, currentSessionKey is
     * null, so the initial map is simply dropped.
     */
    fun switchSession(sessionKey: String) {
        if (sessionKey == currentSessionKey) return
        // Save current session's editor state
        if (currentSessionKey != null) {
            saveCursorState()
            sessionCursors[currentSessionKey!!] = cursorStates
            sessionTextSizes[currentSessionKey!!] = codeEditor.textSizePx
        }
        currentSessionKey = sessionKey
        cursorStates = sessionCursors.getOrPut(sessionKey) { mutableMapOf() }
        // A session with no stored size keeps the current one.
        sessionTextSizes[sessionKey]?.let { codeEditor.textSizePx = it }
        activeKey = null
    }

    fun selectAndScroll(line: Int, column: Int) {
        val targetLine = (line - 1).coerceAtLeast(0)
        val targetCol = (column - 1).coerceAtLeast(0)
        if (targetLine >= codeEditor.text.lineCount) return
        val lineLen = codeEditor.text.getColumnCount(targetLine)
        // The column is capped at the line length, so a column past the end lands at the end of
        // the line.
        val safeCol = targetCol.coerceAtMost(lineLen)
        val rowH = codeEditor.rowHeight
        val editorHeight = codeEditor.height
        val targetScrollY = (targetLine * rowH - editorHeight / 2 + rowH / 2).coerceIn(0, codeEditor.scrollMaxY)
        // Stops any scroll in progress so the new one starts from the current offset; the duration
        // of 0 makes it a jump.
        codeEditor.scroller.forceFinished(true)
        codeEditor.scroller.startScroll(codeEditor.offsetX, codeEditor.offsetY,
            0, targetScrollY - codeEditor.offsetY, 0)
        codeEditor.setSelection(targetLine, safeCol)
        codeEditor.requestFocus()
        codeEditor.invalidate()
        val charIndex = codeEditor.text.indexer.getCharIndex(targetLine, safeCol)
        // Records the new position for the active tab so a later restore lands here; nothing is
        // recorded while activeKey is null.
        activeKey?.let { cursorStates[it] = Pair(charIndex, targetScrollY) }
    }

    /**
     * Rebuilds the whole tab strip on every call, then shows the selected tab by kind, in this
     * order: pdfBytes (PDF or HTML), then imageBytes, then the code editor.
     */
    fun setTabs(selectedIndex: Int, tabs: List<EditorTab>) {
        binding.tabContainer.removeAllViews()
        // With no tabs, only the empty view remains visible.
        if (tabs.isEmpty()) {
            binding.emptyView.visibility = VISIBLE
            codeEditor.visibility = GONE
            binding.imagePanel.visibility = GONE
            binding.webContainer.visibility = GONE
            binding.pdfRecycler.visibility = GONE
            binding.tabTitle.visibility = GONE
            binding.revertButton.visibility = GONE
            binding.undoButton.visibility = GONE
            binding.redoButton.visibility = GONE
            binding.saveButton.visibility = GONE
            binding.errorLayout.visibility = GONE
            binding.contentLayout.visibility = GONE
            return
        }
        binding.emptyView.visibility = GONE

        // Build tabs
        tabs.forEachIndexed { index, tab ->
            val tabView = LayoutInflater.from(context).inflate(R.layout.item_editor_tab, binding.tabContainer, false)
            val label = tabView.findViewById<TextView>(R.id.tabLabel)
            val closeBtn = tabView.findViewById<View>(R.id.closeTabButton)
            val dirtyDot = tabView.findViewById<View>(R.id.dirtyDot)

            label.text = tab.fileName
            if (index == selectedIndex) {
                label.setTextColor(Color.WHITE)
                // 2 dp in pixels, truncated; a density of 2.75 gives 5.5, so 5 px.
                val activeLine = (2 * resources.displayMetrics.density).toInt()
                val bg = LayerDrawable(arrayOf(
                    ColorDrawable(0xFF4CAF50.toInt()),
                    ColorDrawable(0xFF2D2D2D.toInt())
                ))
                // The grey top layer is inset from the bottom by activeLine, leaving the green
                // layer visible as a strip along the bottom edge.
                bg.setLayerInset(1, 0, 0, 0, activeLine)
                tabView.background = bg
            } else {
                label.setTextColor(0xFF858585.toInt())
                tabView.setBackgroundColor(0xFF1E1E1E.toInt())
            }

            // Dirty dot
            if (tab.content != tab.savedContent) {
                dirtyDot.visibility = VISIBLE
                dirtyDot.background?.let {
                    (it as? GradientDrawable)?.setColor(0xFFD4D4D4.toInt())
                }
            } else {
                dirtyDot.visibility = GONE
            }

            // The listeners capture the position at build time; because the strip is rebuilt on
            // each call, the indices match the current list.
            tabView.setOnClickListener { viewModel?.selectTab(index) }
            closeBtn.setOnClickListener { viewModel?.closeTab(index) }

            binding.tabContainer.addView(tabView)
        }

        // Scroll to selected tab
        if (selectedIndex in tabs.indices) {
            // Posted so the child has been laid out and its left edge is known. The child can be
            // missing if a later call cleared the strip before this runs.
            binding.tabContainer.post {
                val child = binding.tabContainer.getChildAt(selectedIndex) ?: return@post
                (binding.tabContainer.parent as? HorizontalScrollView)?.smoothScrollTo(child.left, 0)
            }
        }

        // Content area
        if (selectedIndex < 0 || selectedIndex >= tabs.size) {
            return
        }

        val selected = tabs[selectedIndex]
        binding.tabTitle.text = selected.title
        binding.tabTitle.visibility = VISIBLE

        // PDF or HTML preview
        if (selected.pdfBytes != null) {
            codeEditor.visibility = GONE
            binding.imagePanel.visibility = GONE
            binding.pdfRecycler.visibility = GONE
            binding.webContainer.visibility = VISIBLE
            binding.revertButton.visibility = GONE
            binding.undoButton.visibility = GONE
            binding.redoButton.visibility = GONE
            binding.saveButton.visibility = GONE
            binding.errorLayout.visibility = GONE
            binding.contentLayout.visibility = GONE
            // pdfBytes carries both kinds of preview; any mime type other than "application/pdf"
            // is rendered as HTML.
            if (selected.mimeType == "application/pdf") {
                binding.webContainer.visibility = GONE
                binding.pdfRecycler.visibility = VISIBLE
                // The old renderer is closed before its descriptor.
                pdfRenderer?.close(); pdfRenderer = null
                pdfDescriptor?.close(); pdfDescriptor = null
                val pdfFile = File(context.cacheDir, "viewer_${selected.fileName}")
                pdfFile.outputStream().use { it.write(selected.pdfBytes) }
                try {
                    val pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
                    // Stored first, so it is closed with the next document even if the renderer throws.
                    pdfDescriptor = pfd
                    val renderer = PdfRenderer(pfd)
                    pdfRenderer = renderer
                    // The width is 0 before the recycler has been laid out, so the screen width is
                    // used instead.
                    val pageWidth = binding.pdfRecycler.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
                    binding.pdfRecycler.layoutManager = LinearLayoutManager(context)
                    binding.pdfRecycler.adapter = PdfPageAdapter(renderer, pageWidth)
                } catch (e: Exception) {
                    binding.tabTitle.text = "${selected.title} (PDF error: ${e.message})"
                }
            } else {
                val wv = getOrCreateWebView()
                // The bytes are decoded as text with the platform default charset, and no base URL
                // is given.
                wv.loadDataWithBaseURL(null, String(selected.pdfBytes), "text/html", "utf-8", null)
            }
            // The cursor of the file being left is recorded before activeKey moves to the
            // preview's title. When a code tab is selected next, activeKey differs from its title,
            // so its cursor is restored.
            saveCursorState()
            activeKey = selected.title
            return
        }

        // Image preview
        if (selected.imageBytes != null) {
            codeEditor.visibility = GONE
            binding.imagePanel.visibility = VISIBLE
            binding.pdfRecycler.visibility = GONE
            binding.webContainer.visibility = GONE
            binding.revertButton.visibility = GONE
            binding.undoButton.visibility = GONE
            binding.redoButton.visibility = GONE
            binding.saveButton.visibility = GONE
            binding.errorLayout.visibility = GONE
            binding.contentLayout.visibility = GONE
            // decodeByteArray returns null for data it cannot decode, which leads to the
            // "unsupported format" title below.
            val bitmap = BitmapFactory.decodeByteArray(selected.imageBytes, 0, selected.imageBytes.size)
            if (bitmap != null) {
                binding.imageView.setImageBitmap(bitmap)
            } else {
                binding.imageView.setImageDrawable(null)
                binding.tabTitle.text = "${selected.title} (unsupported format)"
            }
            saveCursorState()
            activeKey = selected.title
            return
        }

        // Code editor
        codeEditor.visibility = VISIBLE
        binding.imagePanel.visibility = GONE
        binding.webContainer.visibility = GONE
        binding.pdfRecycler.visibility = GONE
        binding.undoButton.visibility = VISIBLE
        binding.redoButton.visibility = VISIBLE
        binding.saveButton.visibility = VISIBLE
        // Revert is offered only while the tab is dirty.
        binding.revertButton.visibility = if (selected.content != selected.savedContent) VISIBLE else GONE

        // Reselecting the same tab keeps its cursor and scroll; otherwise the outgoing file's
        // cursor is stored first.
        val sameFile = activeKey == selected.title
        if (!sameFile && activeKey != null) saveCursorState()

        // Set language
        if (selected.languageId != currentLanguageId) {
            // Updated even when no language is created, so a failed or unmapped id is not retried
            // until another id is selected, and the editor keeps its previous language.
            currentLanguageId = selected.languageId
            val scopeName = TextMateHelper.SCOPE_NAMES[selected.languageId]
            if (scopeName == null) {
                Log.w("TextMateHelper", "No scope name mapping for languageId: ${selected.languageId}")
            }
            val language = scopeName?.let { scope ->
                try {
                    TextMateLanguage.create(scope, true)
                } catch (e: Exception) {
                    Log.e("TextMateHelper", "Failed to create TextMateLanguage for ${selected.languageId} ($scope)", e)
                    null
                }
            }
            if (language != null) codeEditor.setEditorLanguage(language)
        }

        val currentText = codeEditor.text.toString()
        // The text is replaced only when it differs, so a call whose content already matches the
        // editor leaves its text and cursor untouched.
        if (currentText != selected.content) {
            ignoreTextChange = true
            codeEditor.setText(selected.content)
            ignoreTextChange = false
        }

        if (!sameFile) {
            activeKey = selected.title
            val maxLen = selected.content.length
            val saved = cursorStates[selected.title]
            if (saved != null) {
                // The stored offset is clamped to the current content length: a saved 500 with
                // content of length 300 restores to offset 300, the end.
                val idx = saved.first.coerceIn(0, maxLen)
                val pos = codeEditor.text.indexer.getCharPosition(idx)
                codeEditor.setSelection(pos.line, pos.column)
                val scrollY = saved.second
                // A stored scroll offset of 0 does not start a scroll.
                if (scrollY > 0) {
                    codeEditor.scroller.forceFinished(true)
                    codeEditor.scroller.startScroll(codeEditor.offsetX, codeEditor.offsetY, 0, scrollY - codeEditor.offsetY, 0)
                    codeEditor.invalidate()
                }
            }
            // Styles and error or content panels belong to the previous file, so they are cleared
            // on every switch.
            pendingTitle = null
            lineStyles = emptyMap()
            codeEditor.styles?.eraseAllLineStyles()
            codeEditor.invalidate()
            binding.errorLayout.visibility = GONE
            binding.contentLayout.visibility = GONE
            // Runs once per file switch, with activeKey already set to the new title.
            saveCurrentFile()
        }
    }

    /**
     * Clearing the input also fires afterTextChanged with an empty query, which stops the search
     * again and resets the count.
     */
    fun hideSearch() {
        binding.searchPanel.visibility = GONE
        codeEditor.searcher.stopSearch()
        binding.searchInput.setText("")
        binding.matchCount.text = "0/0"
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
        codeEditor.requestFocus()
    }

    /**
     * The searcher's index is 0-based and shown 1-based, so an index of -1 with 7 matches displays
     * as "0/7".
     */
    fun updateSearchStatus() {
        val s = codeEditor.searcher
        if (!s.hasQuery()) { binding.matchCount.text = "0/0"; return }
        val idx = s.currentMatchedPositionIndex + 1
        val total = s.matchedPositionCount
        binding.matchCount.text = "$idx/$total"
    }

    /**
     * Stores the left end of the selection as a character offset together with the vertical
     * scroll. setTabs converts the offset back to a line and column through the indexer.
     */
    fun saveCursorState() {
        val key = activeKey ?: return
        val cur = codeEditor.cursor
        val charIndex = codeEditor.text.indexer.getCharIndex(cur.leftLine, cur.leftColumn)
        cursorStates[key] = Pair(charIndex, codeEditor.offsetY)
    }

    /**
     * The WebView is added to the container only on creation; later calls return the same
     * instance. JavaScript, file access and content access are turned off for the loaded HTML.
     */
    private fun getOrCreateWebView(): WebView {
        return webView ?: WebView(context).also { wv ->
            wv.setBackgroundColor(Color.WHITE)
            val settings = wv.settings
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportZoom(true)
            settings.javaScriptEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            binding.webContainer.addView(wv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            webView = wv
        }
    }

    /**
     * Each change pushes the full text to the view model under activeKey and restarts a 500 ms
     * timer. For example, three keystrokes 100 ms apart produce three updateContent calls and one
     * saveFile, 500 ms after the last keystroke. Without a scope, updates still reach the view
     * model but no save is scheduled.
     */
    private fun onTextChanged(event: ContentChangeEvent) {
        if (ignoreTextChange) return
        val key = activeKey ?: return
        viewModel?.updateContent(key, codeEditor.text.toString())
        // Debounced save through the view model
        saveJob?.cancel()
        saveJob = coroutineScope?.launch {
            delay(500)
            viewModel?.saveFile()
        }
    }

    fun saveCurrentFile() {
        // The save is skipped without an active file, a GitService or a scope. A failure is shown
        // in the title.
        val key = activeKey ?: return
        val git = gitService ?: return
        val scope = coroutineScope ?: return
        scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // The key is split at its last "/" into directory and file name, so
                    // "src/a/Main.kt" gives "src/a" and "Main.kt". A key without "/" passes the
                    // whole key as both parts.
                    git.saveFileBytes(key, key.substringBeforeLast("/"), key.substringAfterLast("/"), 0, 0, emptySet(), emptyList(), emptyList(), emptyList(), setOf(key), true, true, emptyList())
                } catch (e: Exception) {
                    // The catch runs on the IO dispatcher, so the title update is posted back to
                    // the UI thread.
                    post { binding.tabTitle.text = "$key (save error: ${e.message})" }
                }
            }
        }
    }

    /**
     * The error layout stays visible until setTabs switches to another code file.
     */
    fun showError(title: String, message: String) {
        binding.errorLayout.visibility = VISIBLE
        binding.contentLayout.visibility = GONE
        binding.errorTitle.text = title
        binding.errorMessage.text = message
    }

    // --- Toolbar actions ---

    private fun revertFile() {
        // Reverts whichever tab activeKey names; no view is changed here.
        val key = activeKey ?: return
        viewModel?.revertFile(key)
    }

    private fun replaceCurrent() {
        // A null replacement text ends the action without replacing.
        val replacement = binding.replaceInput.text?.toString() ?: return
        codeEditor.searcher.replaceThis(replacement)
    }

    private fun replaceAll() {
        val replacement = binding.replaceInput.text?.toString() ?: return
        // Replaces every match of the current query in one call.
        codeEditor.searcher.replaceAll(replacement, null)
    }

    private fun prevMatch() {
        // The status is refreshed right after moving so the shown index follows the new match.
        codeEditor.searcher.gotoPrevious()
        updateSearchStatus()
    }

    private fun nextMatch() {
        codeEditor.searcher.gotoNext()
        updateSearchStatus()
    }

    /**
     * Dispatches a down event followed by an up event so the editor receives a complete key press.
     * Any resulting edit goes through onTextChanged like typed input.
     */
    fun sendKey(keyCode: Int) {
        val downEvent = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val upEvent = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        codeEditor.dispatchKeyEvent(downEvent)
        codeEditor.dispatchKeyEvent(upEvent)
    }
}
