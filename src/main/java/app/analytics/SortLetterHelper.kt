package app.analytics

/** The index letter an app is sorted under: its label's first letter A-Z, else "#". */
class SortLetterHelper private constructor() {
    fun getSortLetters(label: String): String =
        label.trim().firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"

    companion object {
        private val instance = SortLetterHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
