/*
 * Provides shared Jackson mappers and helpers for converting objects to and from JSON, plus custom
 * serializers and an XML parser. JSON reads always go through DEFAULT_MAPPER, and sorted-key
 * output goes through SORT_KEYS_MAPPER, which is built on the same default setup. The try helpers
 * catch Jackson processing errors, log them, and return null, so callers must handle null results.
 * parseAs uses a separate lenient XmlMapper and lets its exceptions propagate.
 */
package com.cyletra.cape_sdk.utils

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.PrettyPrinter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.datatype.threetenbp.ThreeTenModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.IOException
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import timber.log.Timber

object Jackson {
    private const val TAG = "Jackson"

    /**
     * The key-sorting mapper and the printer must be declared after this, because they run in
     * declaration order when the object is first initialised.
     */
    val DEFAULT_MAPPER: ObjectMapper = createDefaultMapper()
    private val SORT_KEYS_MAPPER: ObjectMapper = createSortKeysMapper()
    private val PYTHON_PRETTY_PRINTER: PrettyPrinter = PythonPrinter()
    @JvmField
    val TIMESTAMP_PATTERN_FARSHOT = "yyyy-MM-dd HH:mm:ss.SSS"


    @JvmStatic
    fun createDefaultMapper(): ObjectMapper{
        var mapper = ObjectMapper()
        mapper = mapper.registerModule(ThreeTenModule())
        // Only fields are detected, at any visibility, because getter and setter detection is
        // turned off. JSON names therefore come from fields. Unknown JSON properties are skipped
        // rather than failing the read.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(MapperFeature.AUTO_DETECT_GETTERS)
            .disable(MapperFeature.AUTO_DETECT_IS_GETTERS)
            .disable(MapperFeature.AUTO_DETECT_SETTERS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        mapper.apply { registerKotlinModule() }
        return mapper
    }

    private fun createSortKeysMapper(): ObjectMapper {
        var mapper = createDefaultMapper()
        // This enables alphabetical property order and key-sorted maps, so two equal objects
        // serialize to identical text.
        mapper = mapper.enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
        mapper.apply { registerKotlinModule() }
        return mapper
    }

    @JvmStatic
    fun toJson(value: Any): String? {
        return tryWriteAsString(DEFAULT_MAPPER.writer(), value)
    }

    fun <T> fromJson(json: String?, clazz: Class<T>?): T? {
        // A null clazz throws NullPointerException here, before any parsing happens.
        return tryReadAsObject(json, clazz!!)
    }

    fun toJsonPretty(value: Any): String? {
        return tryWriteAsString(SORT_KEYS_MAPPER.writerWithDefaultPrettyPrinter(), value)
    }

    fun <T> fromJsonArray(json: String?, clazz: Class<T>): List<T>? {
        return tryReadAsList(json, clazz)
    }

    @JvmStatic
    fun toJsonPython(value: Any): String? {
        // Keys are sorted, and the separators become ", " and ": ", giving output such as {"a": 1,
        // "b": [1, 2]}.
        return tryWriteAsString(SORT_KEYS_MAPPER.writer(PYTHON_PRETTY_PRINTER), value)
    }

    private fun tryWriteAsString(writer: ObjectWriter, value: Any): String? {
        return try {
            writer.writeValueAsBytes(value).let { String(it) }
        } catch (e: JsonProcessingException) {
            Timber.tag(TAG).e(e, "Unable to JSON serialize object")
            null
        }
    }

    private fun <T> tryReadAsObject(json: String?, clazz: Class<T>): T? {
        return try {
            DEFAULT_MAPPER.readerFor(clazz).readValue(json)
        } catch (e: JsonProcessingException) {
            Timber.tag(TAG).e(e, "Unable to deserialize json string")
            null
        }
    }

    private fun <T> tryReadAsList(json: String?, clazz: Class<T>): List<T>? {
        return try {
            val typeFactory = DEFAULT_MAPPER.typeFactory
            // This builds a List<clazz> type, so each element is bound to clazz rather than left
            // as a generic map.
            val type = typeFactory.constructCollectionType(MutableList::class.java, clazz)
            DEFAULT_MAPPER.readValue(json, type)
        } catch (e: JsonProcessingException) {
            Timber.tag(TAG).e(e, "Unable to deserialize json array as string")
            null
        }
    }

    class JsonStringSerializer :
        StdSerializer<Any?>(Any::class.java) {
        @Throws(IOException::class)
        override fun serialize(
            value: Any?,
            gen: JsonGenerator,
            provider: SerializerProvider
        ) {
            // The value is written as one JSON string holding its own JSON, so a map {"a":1}
            // becomes "{\"a\":1}".
            gen.writeString(DEFAULT_MAPPER.writer().writeValueAsString(value))
        }
    }

    class EpochSecondsInstantSerializer : StdSerializer<Instant>(
        Instant::class.java
    ) {
        @Throws(IOException::class)
        override fun serialize(
            value: Instant,
            gen: JsonGenerator,
            provider: SerializerProvider
        ) {
            // Only whole seconds are written, so an instant at 10.9 s past the epoch becomes 10.
            gen.writeNumber(value.epochSecond)
        }
    }

    class EpochSecondsInstantDeserializer protected constructor() : StdDeserializer<Instant>(
        Instant::class.java
    ) {
        @Throws(IOException::class, JsonProcessingException::class)
        override fun deserialize(
            jp: JsonParser,
            ctxt: DeserializationContext
        ): Instant {
            // The current token is read as a long of epoch seconds, which is the same form
            // EpochSecondsInstantSerializer writes.
            return Instant.ofEpochSecond(jp.longValue)
        }
    }

    class SecondsDurationSerializer : StdSerializer<Duration>(
        Duration::class.java
    ) {
        @Throws(IOException::class)
        override fun serialize(
            value: Duration,
            gen: JsonGenerator,
            provider: SerializerProvider
        ) {
            // Writes fractional seconds. For 1.5 s, seconds is 1 and nano is 500000000, giving
            // 1.5. For -1.5 s, seconds is -2 and nano is 500000000, also giving -1.5.
            gen.writeNumber(value.seconds + value.nano / 1e9)
        }
    }

    /**
     * MinimalPrettyPrinter writes separators with no spaces. These overrides add a space after
     * each comma and each colon.
     */
    private class PythonPrinter : MinimalPrettyPrinter() {
        @Throws(IOException::class)
        override fun writeArrayValueSeparator(g: JsonGenerator) {
            g.writeRaw(", ")
        }

        @Throws(IOException::class)
        override fun writeObjectEntrySeparator(g: JsonGenerator) {
            g.writeRaw(", ")
        }

        @Throws(IOException::class)
        override fun writeObjectFieldValueSeparator(g: JsonGenerator) {
            g.writeRaw(": ")
        }
    }

    /**
     * With the default wrapper off, list items are read as repeated sibling elements with no
     * enclosing element. Element names match properties regardless of case, and unknown elements
     * are ignored.
     */
    internal val kotlinXmlMapper = XmlMapper(JacksonXmlModule().apply { setDefaultUseWrapper(false) }).registerKotlinModule()
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Because T is reified into a TypeReference, generic targets such as List<Foo> keep their
     * element type. Parse errors are thrown rather than turned into null.
     */
    @Throws(JsonProcessingException::class)
    internal inline fun <reified T : Any> parseAs(xmlData: String): T?
        = kotlinXmlMapper.readValue(xmlData, object: TypeReference<T>() {})

}
