package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import kotlin.reflect.KClass
import okio.ByteString

/**
 * The protobuf adapter of a bean: the field at index i of [fields] has tag i + 1. [values] lists a
 * bean's fields in that order, then its unknown fields; [create] builds a bean from such a list.
 */
internal class BeanAdapter<E : Any>(
    type: KClass<E>,
    private val fields: List<ProtoAdapter<*>>,
    private val values: (E) -> List<Any?>,
    private val create: (List<Any?>) -> E
) : ProtoAdapter<E>(FieldEncoding.LENGTH_DELIMITED, type) {

    @Suppress("UNCHECKED_CAST")
    private fun field(index: Int) = fields[index] as ProtoAdapter<Any?>

    /**
     * The unknown fields are added as raw bytes because they are kept already tag-encoded. For
     * example, three fields give three tagged sizes plus the unknown bytes.
     */
    override fun encodedSize(value: E) = values(value).let { v ->
        fields.indices.sumOf { field(it).encodedSizeWithTag(it + 1, v[it]) } + (v.last() as ByteString).size
    }

    override fun encode(writer: ProtoWriter, value: E) = values(value).let { v ->
        fields.indices.forEach { field(it).encodeWithTag(writer, it + 1, v[it]) }
        writer.writeBytes(v.last() as ByteString)
    }

    override fun decode(reader: ProtoReader): E {
        // A field absent from the input stays null, so create has to supply any defaults.
        val read = arrayOfNulls<Any>(fields.size)
        // Tags above the field count are kept as unknown fields instead of failing.
        val unknownFields = reader.forEachTag { tag ->
            if (tag > fields.size) reader.readUnknownField(tag) else {
                // a repeated field or map entry comes one element at a time
                val value = field(tag - 1).decode(reader)
                read[tag - 1] = when (val old = read[tag - 1]) {
                    is List<*> -> old + value as List<*>
                    is Map<*, *> -> old + value as Map<*, *>
                    else -> value
                }
            }
        }
        // The unknown bytes go last, matching the order of the list that values gives.
        return create(read.asList() + unknownFields)
    }

    override fun redact(value: E) = value
}
