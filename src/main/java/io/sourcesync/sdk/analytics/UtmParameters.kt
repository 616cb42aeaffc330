package io.sourcesync.sdk.analytics

/**
 * UTM campaign parameters sent with each pulse event; every field is optional.
 */
data class UtmParameters(
    val source: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val content: String? = null,
    val campaign: String? = null
) {
    companion object {
        /**
         * Merges the list left to right: a later non-null value replaces an earlier one.
         */
        @JvmStatic
        fun merge(list: List<UtmParameters>): UtmParameters =
            list.fold(UtmParameters()) { merged, next ->
                UtmParameters(
                    source = next.source ?: merged.source,
                    medium = next.medium ?: merged.medium,
                    term = next.term ?: merged.term,
                    content = next.content ?: merged.content,
                    campaign = next.campaign ?: merged.campaign
                )
            }
    }
}
