/*
 * Gives each document type a repository backed by MyDb: subclasses pass their class, and every
 * call fetches the Nitrite repository for that class afresh. Saving and removing by id go through
 * idFilter, so String ids are matched by an anchored, quoted regex and other ids by equality.
 */
package top.myrest.myflow.db

import java.util.regex.Pattern
import org.dizitart.no2.objects.ObjectFilter
import org.dizitart.no2.objects.ObjectRepository
import org.dizitart.no2.objects.filters.ObjectFilters

/**
 * 一种文档类型的仓库，数据在 [MyDb] 中
 */
abstract class BaseRepo<ID : Comparable<ID>, T : BaseDoc<ID>>(private val type: Class<T>) {

    /**
     * This is a getter, so MyDb.open must have run before first use, or reading the lateinit db
     * throws.
     */
    val repository: ObjectRepository<T> get() = MyDb.db.getRepository(type)

    /**
     * 按 id 查找的条件: 全文索引上的 eq 找不到文档, 字符串 id 按整串正则匹配
     */
    private fun idFilter(id: ID?): ObjectFilter =
        if (id is String) ObjectFilters.regex("id", "^" + Pattern.quote(id) + "$") else ObjectFilters.eq("id", id)

    /** 按 id 新增或替换 */
    fun saveDocById(doc: T) {
        // The true flag inserts when nothing matches, so a document with a new id is added and one
        // with an existing id is replaced.
        repository.update(idFilter(doc.id), doc, true)
    }

    fun removeBy(filter: ObjectFilter) {
        repository.remove(filter)
    }

    fun removeById(id: ID) {
        repository.remove(idFilter(id))
    }

    /**
     * Page 1 with size 20 returns the first 20 matches; paging and sorting come from
     * Page.toFindOptions.
     */
    fun getBy(filter: ObjectFilter, page: Page): List<T> = repository.find(filter, page.toFindOptions()).toList()
}
