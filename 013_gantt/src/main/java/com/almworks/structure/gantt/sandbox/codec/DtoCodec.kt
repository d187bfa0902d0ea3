/*
 * Converts between a domain type A and its DTO, both ways.
 */
package com.almworks.structure.gantt.sandbox.codec

interface DtoCodec<A, DTO> {
    fun fromDto(dto: DTO): A
    fun toDto(obj: A): DTO
}
