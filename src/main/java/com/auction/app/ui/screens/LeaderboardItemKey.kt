package com.auction.app.ui.screens

/**
 * key callback for itemsIndexed() in LeaderboardCards — maps an index to the caller's key.
 */
class LeaderboardItemKey(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws; the key gets both index and row.
        return key(index, items[index])
    }
}
