/*
 * Holds the app's single Nitrite database. open creates any missing parent folders and opens or
 * creates the file with the Kotlin Jackson module registered, and close shuts it.
 * getObjectRepository resolves a type name against the app class loader first and then each
 * plugin's, so repositories of plugin document types can be reached by name.
 */
package top.myrest.myflow.db

import com.fasterxml.jackson.module.kotlin.kotlinModule
import java.io.File
import org.dizitart.no2.Nitrite
import org.dizitart.no2.objects.ObjectRepository
import top.myrest.myflow.plugin.Plugins

/**
 * 应用的数据存储: 应用目录下的一个 Nitrite 文件
 */
object MyDb {
    lateinit var db: Nitrite

    fun open(file: File) {
        file.parentFile?.mkdirs()
        db = Nitrite.builder().filePath(file).registerModule(kotlinModule()).openOrCreate()
    }

    fun close() {
        // Does nothing if open was never called or the database is already closed.
        if (this::db.isInitialized && !db.isClosed) db.close()
    }

    /**
     * 按仓库名 (即文档类型的类名) 取得对象仓库，类型在应用和插件的类加载器中都找不到时为 null
     */
    fun getObjectRepository(name: String): ObjectRepository<*>? {
        val loaders = listOf(MyDb::class.java.classLoader) + Plugins.listPluginInfo().mapNotNull { it.classLoader }
        for (loader in loaders) {
            try {
                // The first loader that knows the name wins, so an app class shadows a plugin
                // class of the same name; initialize=true runs the class's static initializers.
                return db.getRepository(Class.forName(name, true, loader))
            } catch (_: ClassNotFoundException) {
            }
        }
        return null
    }
}
