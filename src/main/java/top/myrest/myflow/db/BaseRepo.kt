package top.myrest.myflow.db

import org.dizitart.no2.objects.ObjectFilter
import org.dizitart.no2.objects.ObjectRepository
import org.dizitart.no2.objects.filters.ObjectFilters

/**
 * 一种文档类型的仓库，数据在 [MyDb] 中
 */
abstract class BaseRepo<ID, T : BaseDoc<ID>>(private val type: Class<T>) {

    val repository: ObjectRepository<T> get() = MyDb.db.getRepository(type)

    /** 按 id 新增或替换 */
    fun saveDocById(doc: T) {
        repository.update(ObjectFilters.eq("id", doc.id), doc, true)
    }

    fun removeBy(filter: ObjectFilter) {
        repository.remove(filter)
    }

    fun removeById(id: ID) {
        repository.remove(ObjectFilters.eq("id", id))
    }

    fun getBy(filter: ObjectFilter, page: Page): List<T> = repository.find(filter, page.toFindOptions()).toList()
}
