package com.sytator

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sytator.ui.editor.EditorPanelView
import java.io.File
import java.nio.file.Files
import org.eclipse.jgit.api.Git
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Makes a git repository in a temporary folder holding the given files. */
fun repo(vararg files: Pair<String, Any>): File {
    val dir = Files.createTempDirectory("repo").toFile()
    Git.init().setDirectory(dir).call().close()
    for ((path, body) in files) {
        val file = File(dir, path)
        file.parentFile.mkdirs()
        if (body is ByteArray) file.writeBytes(body) else file.writeText(body.toString())
    }
    return dir
}

/** Starts MainActivity as a user does: on the repository, with the paths to open. */
fun start(repo: File, vararg paths: String): MainActivity {
    val intent = Intent(Intent.ACTION_MAIN)
        .putExtra(MainActivity.EXTRA_REPO, repo.path)
        .putExtra(MainActivity.EXTRA_FILES, arrayOf(*paths))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
}

/** Runs the main looper, first for millis of its clock, then while background work goes on (until holds). */
fun settle(millis: Long = 0, until: (() -> Boolean)? = null) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idleFor(java.time.Duration.ofMillis(millis))
    repeat(if (until == null) 5 else 250) {
        Thread.sleep(20)
        looper.idle()
        if (until?.invoke() == true) return
    }
}

fun MainActivity.panel() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as EditorPanelView

fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

fun MainActivity.click(id: Int) {
    view<View>(id).performClick()
    settle()
}
