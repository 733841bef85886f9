package top.myrest.myflow.db

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.core.io.JsonEOFException
import org.dizitart.no2.Document
import org.dizitart.no2.Index
import org.dizitart.no2.IndexOptions
import org.dizitart.no2.NitriteCollection
import org.dizitart.no2.PersistentCollection
import org.dizitart.no2.mapper.JacksonFacade
import org.dizitart.no2.objects.ObjectRepository
import java.io.File

/**
 * Reads the layout written by NitriteJsonExporter and adds its indices and documents to the
 * repositories that MyDb resolves.
 */
class NitriteJsonImporter(
    private val parser: JsonParser
) {

    fun importData() {
        // The first END_OBJECT at this depth ends the root object, because readRepository consumes
        // the nested ones. A file that ends before it, such as an empty one, is an error.
        while ((parser.nextToken() ?: throw JsonEOFException(parser, null, "no root object")) !== JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            if ("repositories" == fieldName) {
                readRepository()
            }
        }
    }

    private fun readRepository() {
        // Set from "type", so in each entry "type" must come before "indices" and "data". An
        // unresolved type makes this null.
        var repository: ObjectRepository<*>? = null
        parser.nextToken() // move past the field name to the array start
        while (parser.nextToken() !== JsonToken.END_ARRAY) {
            while (parser.nextToken() !== JsonToken.END_OBJECT) {
                val fieldName = parser.currentName
                if ("type" == fieldName) {
                    parser.nextToken()
                    val typeId = parser.text
                    repository = MyDb.getObjectRepository(typeId)
                }

                if ("indices" == fieldName) {
                    // With a null repository the index array is still read through, but no index
                    // is created.
                    readIndices(repository)
                }

                if ("data" == fieldName) {
                    // As with indices, the data array of a null repository is read through, but
                    // nothing is inserted.
                    readCollectionData(repository?.documentCollection)
                }
            }
        }
    }

    private fun readIndices(collection: PersistentCollection<*>?) {
        parser.nextToken() // move past the field name to the array start
        while (parser.nextToken() !== JsonToken.END_ARRAY) {
            while (parser.nextToken() !== JsonToken.END_OBJECT) {
                val fieldName = parser.currentName
                if ("index" == fieldName) {
                    parser.nextToken()
                    val index = parser.readValueAs(Index::class.java)
                    // Existing indexes are left as they are. Their options are not changed to
                    // match the file.
                    if (collection != null && index != null && index.field != null) {
                        if (!collection.hasIndex(index.field)) {
                            collection.createIndex(index.field, IndexOptions.indexOptions(index.indexType))
                        }
                    }
                }
            }
        }
    }

    private fun readCollectionData(collection: NitriteCollection?) {
        parser.nextToken() // move past the field name to the array start
        while (parser.nextToken() !== JsonToken.END_ARRAY) {
            // Reset for each entry. "key" must come before "value", or the document gets a null
            // "_id".
            var id: Long? = null
            var objectMap: MutableMap<String?, Any?>? = null
            while (parser.nextToken() !== JsonToken.END_OBJECT) {
                val fieldName = parser.currentName
                if ("key" == fieldName) {
                    parser.nextToken()
                    // Ids must be numeric, because a non-numeric "key" cannot be read as Long.
                    id = parser.readValueAs(Long::class.java)
                }

                if ("value" == fieldName) {
                    parser.nextToken()
                    objectMap = parser.readValueAs(MutableMap::class.java) as MutableMap<String?, Any?>
                    objectMap["_id"] = id
                }

                // This runs on every field after "value" has been read. In the exporter's layout
                // "value" is last, so each entry is inserted once.
                if (objectMap != null) {
                    val document = Document(objectMap)
                    collection?.insert(document)
                }
            }
        }
    }

    companion object {
        fun importFrom(file: File) {
            val objectMapper = JacksonFacade().objectMapper
            // `use` closes the parser, and with it the file, even when an insert throws.
            objectMapper.factory.createParser(file).use { NitriteJsonImporter(it).importData() }
        }
    }
}
