package app.manage

/**
 * Maps the policy tags "privacy" and "agreement" to fixed URLs, returning an empty string for any
 * other tag. It also holds two stats endpoint URLs that other code can reassign.
 */
object PolicyLinks {
  private val PRIVACY_URL = "https://www.appsite.example/2a/privacy/"
  private val AGREEMENT_URL = "https://www.appsite.example/2a/agreement/"

  @JvmField
  var activeStatsUrl = "https://statis.appsite.example/newactiveoversea"
  @JvmField
  var behaveStatsUrl = "https://statis.appsite.example/behavecount"

  fun getUrl(tag: String) =
    when (tag) {
      "privacy" -> PRIVACY_URL
      "agreement" -> AGREEMENT_URL
      else -> ""
    }

  private val lazyList by lazy{ createEmptyList() }
  private fun createEmptyList() = listOf<Any>()
}
