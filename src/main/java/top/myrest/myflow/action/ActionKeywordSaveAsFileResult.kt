/*
 * Pairs a result with an optional save function, which saveToFile calls with that result and a
 * file.
 */
package top.myrest.myflow.action

import java.io.File

open class ActionKeywordSaveAsFileResult<T>(
    override val result: T,
    private val saveToFile: ((T, File) -> Unit)?
) : ActionKeywordResultWrapper<T>() {

    fun saveToFile(file: File) {
        saveToFile?.invoke(result, file)
    }

}
