/*
 * Turns a 1-based page number and size into Nitrite FindOptions, with an optional descending sort
 * set by the chainable sortByDesc.
 */
package top.myrest.myflow.db

import org.dizitart.no2.FindOptions
import org.dizitart.no2.SortOrder

/**
 * 分页参数, page 从 1 开始
 */
class Page(val page: Int, val size: Int) {
    var sortField: String? = null
        private set
    var sortOrder = SortOrder.Ascending
        private set

    fun sortByDesc(field: String): Page {
        sortField = field
        sortOrder = SortOrder.Descending
        return this
    }

    fun toFindOptions(): FindOptions {
        // Page 3 with size 10 gives offset 20; page 0 or a negative page is treated as page 1,
        // offset 0.
        val offset = (page - 1).coerceAtLeast(0) * size
        return sortField?.let { FindOptions.sort(it, sortOrder).thenLimit(offset, size) } ?: FindOptions.limit(offset, size)
    }
}
