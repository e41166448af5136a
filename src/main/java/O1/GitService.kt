package O1

import java.io.File
import org.eclipse.jgit.api.Git

/**
 * Records saved files in the git repository at root.
 */
class GitService(private val root: File) {

    /**
     * Stages path and commits only the paths in commitPaths. An unchanged path commits nothing.
     * Saves run one at a time, as concurrent JGit commits fail on the index lock.
     */
    @Synchronized
    fun saveFileBytes(
        path: String,
        folder: String,
        fileName: String,
        int1: Int,
        int2: Int,
        set1: Set<String>,
        list1: List<String>,
        list2: List<String>,
        list3: List<String>,
        commitPaths: Set<String>,
        flag1: Boolean,
        flag2: Boolean,
        list4: List<String>,
    ) {
        Git.open(root).use { git ->
            if (git.status().addPath(path).call().isClean) return
            git.add().addFilepattern(path).call()
            val commit = git.commit().setMessage("Save $path")
            commitPaths.forEach { commit.setOnly(it) }
            commit.call()
        }
    }
}
