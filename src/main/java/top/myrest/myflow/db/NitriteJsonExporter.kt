/*
 * Writes every repository that MyDb lists into one pretty-printed JSON document, streamed through
 * a single Jackson generator. exportTo picks the target file, builds the generator and hands it to
 * exportData. exportData opens a root object with a "repositories" array, and writeRepository adds
 * one object per repository with its "type", "indices" and "data" fields in that order. The
 * generator is closed when exportData ends, so each exporter instance can write only once.
 */
package top.myrest.myflow.db

import cn.hutool.core.io.FileUtil
import com.fasterxml.jackson.core.JsonEncoding
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import org.dizitart.no2.Cursor
import org.dizitart.no2.Index
import org.dizitart.no2.mapper.JacksonFacade
import org.dizitart.no2.objects.ObjectRepository
import org.slf4j.LoggerFactory
import java.io.File

class NitriteJsonExporter(
    private val generator: JsonGenerator
) {
    private val log = LoggerFactory.getLogger(NitriteJsonExporter::class.java)
    fun exportData() {
        val repositoryNames = MyDb.db.listRepositories()
        // use closes the generator, and with it the file, even when writing throws, so the
        // exception reaches the caller after the stream is closed.
        generator.use {
            generator.writeStartObject()
            generator.writeFieldName("repositories")
            generator.writeStartArray()
            for (repoName in repositoryNames) {
                val objectRepository = MyDb.getObjectRepository(repoName)
                // Names for which MyDb returns no repository are skipped and are absent from the
                // output.
                if (objectRepository != null) {
                    writeRepository(objectRepository)
                }
            }
            generator.writeEndArray()
            generator.writeEndObject()
        }
    }

    private fun writeRepository(repository: ObjectRepository<*>) {
        generator.writeStartObject()
        generator.writeFieldName("type")
        // "type" must come before "indices" and "data", because the importer resolves the
        // repository from it and drops indices and rows read before it is known.
        generator.writeString(repository.type.name)

        val indices = repository.listIndices()
        writeIndices(indices)

        val cursor = repository.documentCollection.find()
        writeContent(cursor)

        generator.writeEndObject()
    }

    private fun writeIndices(indices: Collection<Index>) {
        generator.writeFieldName("indices")
        generator.writeStartArray()

        for (index in indices) {
            generator.writeStartObject()
            generator.writeFieldName("index")
            // Each index is wrapped in its own object under an "index" key and serialized by the
            // generator's codec, the JacksonFacade mapper.
            generator.writeObject(index)
            generator.writeEndObject()
        }
        generator.writeEndArray()
    }

    private fun writeContent(cursor: Cursor) {
        generator.writeFieldName("data")
        generator.writeStartArray()
        try {
            for (document in cursor) {
                generator.writeStartObject()
                generator.writeFieldName("key")
                // The key is the document's "_id"; the value below is the whole document, so the
                // "_id" appears twice per row.
                generator.writeObject(document.get("_id"))
                generator.writeFieldName("value")
                generator.writeObject(document)
                generator.writeEndObject()
            }
        } catch (e: Exception) {
            log.warn("error", e)
            // The export fails rather than leave an incomplete file that looks whole.
            throw e
        }
        generator.writeEndArray()
    }

    companion object {
        fun exportTo(file: File) {
            // A directory target gets a fixed file name inside it; for example, /backup becomes
            // /backup/myflow.json.
            if (file.isDirectory) {
                exportTo(FileUtil.file(file, "myflow.json"))
                return
            }
            // The parent directory is created first so that createGenerator can open the file.
            FileUtil.mkdir(file.parentFile)
            val objectMapper = JacksonFacade().objectMapper
            val generator = objectMapper.factory.createGenerator(file, JsonEncoding.UTF8)
            generator.prettyPrinter = DefaultPrettyPrinter()
            NitriteJsonExporter(generator).exportData()
        }
    }
}
