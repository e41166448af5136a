package L1

/**
 * One open file. title is the path relative to the repository and keys cursors and commits.
 */
data class EditorTab(
    val title: String,
    val fileName: String,
    val content: String = "",
    val savedContent: String = "",
    val languageId: String = "text",
    val imageBytes: ByteArray? = null,
    val pdfBytes: ByteArray? = null,
    val mimeType: String? = null,
)
