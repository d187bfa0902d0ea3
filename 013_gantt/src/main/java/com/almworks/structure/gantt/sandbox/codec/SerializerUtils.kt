/*
 * Teaches Jackson to write and read several Gantt domain types. ItemIdentity and GanttId become
 * plain JSON strings, and GanttId can also be a map key; other types are turned into a DTO by a
 * codec and Jackson handles the DTO. Each extension adds a serializer and deserializer pair to a
 * SimpleModule. sandboxHistoryObjectMapper fills one module with all of them before registering it
 * on a fresh ObjectMapper.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.storage.id.GanttId
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import java.text.ParseException

// Values of A are written and read through their DTO form
inline fun <reified A : Any, reified DTO : Any> SimpleModule.addDtoSerializer(codec: DtoCodec<A, DTO>) {
    // Jackson writes whatever the codec returns, so the mapper must be able to serialize the DTO
    // type.
    addSerializer(A::class.java, object : JsonSerializer<A>() {
        override fun serialize(value: A, gen: JsonGenerator, serializerProvider: SerializerProvider) {
            gen.writeObject(codec.toDto(value))
        }
    })
    addDeserializer(A::class.java, object : JsonDeserializer<A>() {
        override fun deserialize(parser: JsonParser, ctxt: DeserializationContext): A {
            // Because DTO is reified, the anonymous TypeReference captures the concrete DTO type,
            // including any generic arguments.
            val dto = parser.readValueAs<DTO>(object : TypeReference<DTO>() {})
            return codec.fromDto(dto)
        }
    })
}

fun SimpleModule.addItemIdentitySerializer() {
    addSerializer(ItemIdentity::class.java, object : JsonSerializer<ItemIdentity>() {
        override fun serialize(value: ItemIdentity, gen: JsonGenerator, serializers: SerializerProvider) {
            // Reading expects a string that ItemIdentity.parse accepts.
            gen.writeString(value.toString())
        }
    })
    addDeserializer(ItemIdentity::class.java, object : StdDeserializer<ItemIdentity>(ItemIdentity::class.java) {
        override fun deserialize(p: JsonParser, ctx: DeserializationContext): ItemIdentity {
            val raw = p.readValueAs(String::class.java)
            try {
                return ItemIdentity.parse(raw)
            } catch (e: ParseException) {
                // A ParseException is rethrown as a JsonParseException carrying the parser's
                // current location.
                throw JsonParseException(ctx.parser, "Cannot parse ItemIdentity", p.currentLocation())
            }
        }
    })
}

fun SimpleModule.addGanttIdSerializer() {
    addSerializer(GanttId::class.java, object : JsonSerializer<GanttId>() {
        override fun serialize(value: GanttId, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeString(value.serialize())
        }
    })
    addDeserializer(GanttId::class.java, object : StdDeserializer<GanttId>(GanttId::class.java) {
        override fun deserialize(p: JsonParser, ctx: DeserializationContext): GanttId {
            // The value is read as a String, so a non-string JSON token fails in Jackson before
            // parsing.
            val string = p.readValueAs(String::class.java)
            try {
                return GanttId.parse(string)
            } catch (e: IllegalArgumentException) {
                // Only an IllegalArgumentException from GanttId.parse is converted here.
                throw JsonParseException(ctx.parser, "Cannot parse GanttId", p.currentLocation())
            }
        }
    })
    // Maps keyed by GanttId write their field names with the same serialize() form that the value
    // serializer uses.
    addKeySerializer(GanttId::class.java, object : JsonSerializer<GanttId>() {
        override fun serialize(value: GanttId, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeFieldName(value.serialize())
        }
    }).addKeyDeserializer(GanttId::class.java, object : KeyDeserializer() {
        // The key arrives as the raw field-name string, with no separate token to read.
        override fun deserializeKey(str: String, ctx: DeserializationContext): GanttId {
            try {
                return GanttId.parse(str)
            } catch (e: ParseException) {
                // Here the original ParseException is passed on as the cause.
                throw JsonParseException(
                    ctx.parser,
                    "cannot parse GanttId",
                    ctx.parser.currentLocation(),
                    e
                )
            }
        }
    })
}

/**
 * AttributeChangeCodec and BarAttributeChangeCodec are built with the resolver. The other three
 * codecs are passed as they are.
 */
fun sandboxHistoryObjectMapper(rowIdResolver: GanttIdentityRowIdResolver): ObjectMapper {
    val mapper = ObjectMapper()
    // The module is identified only by its name; no real version is given.
    val module = SimpleModule("sandbox-history-module", Version.unknownVersion())
    module.addItemIdentitySerializer()
    module.addGanttIdSerializer()
    module.addDtoSerializer(AttributeChangeCodec(rowIdResolver))
    module.addDtoSerializer(ResourceLevelingDataChangeCodec)
    module.addDtoSerializer(ResourceAttributeAOChangeCodec)
    module.addDtoSerializer(ResourceAvailabilityCodec)
    module.addDtoSerializer(BarAttributeChangeCodec(rowIdResolver))
    // All serializers are added to the module before it is registered.
    mapper.registerModule(module)
    return mapper
}
