/*
 * Resolves each view of the editor panel layout once from an already inflated LinearLayout root
 * and holds them as read-only properties, so panel code reaches any view without repeated lookups.
 */
package K1

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sytator.R
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * Views of `panel_editor.xml`, looked up once from its root.
 */
class EditorPanelBinding private constructor(val root: LinearLayout) {
    /**
     * All lookups run in declaration order during construction, so every property is set before
     * bind returns; the declared types are what callers use, such as EditText for the search and
     * replace inputs.
     */
    val codeEditor: CodeEditor = root.findViewById(R.id.codeEditor)
    val tabContainer: LinearLayout = root.findViewById(R.id.tabContainer)
    val tabTitle: TextView = root.findViewById(R.id.tabTitle)
    val revertButton: View = root.findViewById(R.id.revertButton)
    val undoButton: View = root.findViewById(R.id.undoButton)
    val redoButton: View = root.findViewById(R.id.redoButton)
    val saveButton: View = root.findViewById(R.id.saveButton)
    val searchPanel: View = root.findViewById(R.id.searchPanel)
    val searchInput: EditText = root.findViewById(R.id.searchInput)
    val replaceInput: EditText = root.findViewById(R.id.replaceInput)
    val matchCount: TextView = root.findViewById(R.id.matchCount)
    val previousButton: View = root.findViewById(R.id.previousButton)
    val nextButton: View = root.findViewById(R.id.nextButton)
    val replaceButton: View = root.findViewById(R.id.replaceButton)
    val replaceAllButton: View = root.findViewById(R.id.replaceAllButton)
    val closeSearchButton: View = root.findViewById(R.id.closeSearchButton)
    /**
     * The views from here on are the alternative content areas: tests expect emptyView shown when
     * no tab is open, and for an HTML file only webContainer shown among the editor, image panel
     * and PDF list.
     */
    val emptyView: View = root.findViewById(R.id.emptyView)
    val imagePanel: View = root.findViewById(R.id.imagePanel)
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val webContainer: FrameLayout = root.findViewById(R.id.webContainer)
    val pdfRecycler: RecyclerView = root.findViewById(R.id.pdfRecycler)
    val errorLayout: View = root.findViewById(R.id.errorLayout)
    val errorTitle: TextView = root.findViewById(R.id.errorTitle)
    val errorMessage: TextView = root.findViewById(R.id.errorMessage)
    val contentLayout: View = root.findViewById(R.id.contentLayout)

    /**
     * With the constructor private, bind is the only way to make a binding.
     */
    companion object {
        fun bind(root: LinearLayout) = EditorPanelBinding(root)
    }
}
