package N1

/**
 * Shared TextMate state: the one-time registry setup flag and the language id -> scope name map.
 */
object TextMateHelper {
    var initialized = false

    val SCOPE_NAMES = mapOf(
        "kotlin" to "source.kotlin",
        "json" to "source.json",
    )
}
