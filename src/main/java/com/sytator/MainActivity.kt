/*
 * Builds the editor screen: takes the folder from EXTRA_REPO, or filesDir, as the repository,
 * gives an EditorPanelView a view model and a GitService on it, then mirrors each state into the
 * panel's tabs. The collector starts on a later main-thread turn, so the files opened
 * synchronously below reach the panel as the latest state it collects.
 */
package com.sytator

import O1.GitService
import android.app.Activity
import android.os.Bundle
import b2.EditorViewModel
import com.sytator.ui.editor.EditorPanelView
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The start: an editor panel on the repository named by EXTRA_REPO (default filesDir), opening the
 * repository-relative paths listed in EXTRA_FILES.
 */
class MainActivity : Activity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = intent.getStringExtra(EXTRA_REPO)?.let { File(it) } ?: filesDir
        val viewModel = EditorViewModel(root)
        val panel = EditorPanelView(this)
        panel.viewModel = viewModel
        panel.gitService = GitService(root)
        panel.setCoroutineScope(scope)
        setContentView(panel)
        scope.launch { viewModel.state.collect { panel.setTabs(it.selectedIndex, it.tabs) } }
        intent.getStringArrayExtra(EXTRA_FILES)?.forEach { viewModel.openFile(it) }
    }

    override fun onDestroy() {
        // Cancelling ends the state collection and every coroutine in the scope handed to the
        // panel.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_REPO = "repo"
        const val EXTRA_FILES = "files"
    }
}
