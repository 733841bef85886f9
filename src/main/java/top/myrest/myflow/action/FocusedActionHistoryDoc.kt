/*
 * Stores one history entry per id with its last-use time, full-text indexed on id so entries can
 * be searched by word.
 */
package top.myrest.myflow.action

import org.dizitart.no2.IndexType
import org.dizitart.no2.objects.Index
import org.dizitart.no2.objects.Indices
import org.dizitart.no2.objects.InheritIndices
import top.myrest.myflow.db.BaseDoc

@InheritIndices
@Indices(Index(value = "id", type = IndexType.Fulltext))
internal class FocusedActionHistoryDoc(id: String, var lastAt: Long) : BaseDoc<String>(id)
