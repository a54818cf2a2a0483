package com.selvaza.kserialport

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * Default cap of 64 KiB (65536 bytes) on the bytes held while waiting for a whole packet.
 */
private const val DEFAULT_MAX_BUFFER_SIZE = 64 * 1024

/**
 * Thrown into the flow when the buffered bytes exceed maxBufferSize, or when a length-prefixed
 * packet declares a length that can never be framed.
 */
class BufferOverflowException(message: String) : RuntimeException(message)

/**
 * Caller-supplied framing: finds one whole packet at the start of the buffered bytes.
 */
fun interface PacketParser {
    /**
     * Returns the first packet in [buffer] and the bytes left after it, or null when more data is
     * needed.
     */
    fun parse(buffer: ByteArray): ParseResult?
}

/**
 * A packet cut by a [PacketParser], and the buffered bytes that remain after it.
 */
class ParseResult(val packet: ByteArray, val remaining: ByteArray)

/**
 * Index of the first occurrence of [delimiter] in [bufferArray], or -1 when there is none.
 */
internal fun findDelimiter(bufferArray: ByteArray, delimiter: ByteArray): Int {
    /**
     * When the buffer is shorter than the delimiter the range is empty and -1 is returned. An
     * empty delimiter matches at 0, because all() over no indices is true.
     */
    for (start in 0..bufferArray.size - delimiter.size) {
        if (delimiter.indices.all { bufferArray[start + it] == delimiter[it] }) {
            return start
        }
    }
    return -1
}

/**
 * Reads [lengthBytes] as an unsigned number, most significant byte first when [bigEndian].
 */
internal fun readLength(lengthBytes: ByteArray, bigEndian: Boolean): Int {
    // Little-endian input is reversed so that the fold below always takes the most significant
    // byte first.
    val ordered = if (bigEndian) lengthBytes else lengthBytes.reversedArray()
    // Each step shifts the total by one byte and adds the next byte unsigned. Big-endian 0x01 0x02
    // gives 258; little-endian 0x01 0x02 gives 513 (0x0201).
    return ordered.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }
}

/**
 * Each collection of the returned flow collects this one into a new collector, made by [collector]
 * from a fresh buffer and the downstream collector.
 */
private fun Flow<ByteArray>.framedBy(
    collector: (ByteArrayOutputStream, FlowCollector<ByteArray>) -> FlowCollector<ByteArray>
): Flow<ByteArray> = flow { this@framedBy.collect(collector(ByteArrayOutputStream(), this)) }

/**
 * Cuts the chunks into packets that end with [delimiter]; the delimiter is dropped and empty
 * packets are skipped.
 */
fun Flow<ByteArray>.delimited(
    delimiter: ByteArray,
    maxBufferSize: Int = DEFAULT_MAX_BUFFER_SIZE
): Flow<ByteArray> = framedBy { buffer, downstream ->
    DelimiterCollector<ByteArray>(buffer, maxBufferSize, delimiter, downstream, delimiter.size)
}

/**
 * Cuts the chunks into packets of exactly [length] bytes; [length] must be positive.
 */
fun Flow<ByteArray>.fixedLength(
    length: Int,
    maxBufferSize: Int = DEFAULT_MAX_BUFFER_SIZE
): Flow<ByteArray> = framedBy { buffer, downstream ->
    FixedLengthCollector<ByteArray>(buffer, maxBufferSize, length, downstream)
}

/**
 * Cuts the chunks into packets whose header of [headerSize] bytes holds their length, in
 * [lengthFieldSize] bytes (1 to 4) at [lengthFieldOffset]; the length counts the header too when
 * [lengthIncludesHeader]. Packets are emitted header included.
 */
fun Flow<ByteArray>.lengthPrefixed(
    headerSize: Int,
    lengthFieldOffset: Int,
    lengthFieldSize: Int,
    bigEndian: Boolean,
    lengthIncludesHeader: Boolean,
    maxBufferSize: Int = DEFAULT_MAX_BUFFER_SIZE
): Flow<ByteArray> = framedBy { buffer, downstream ->
    LengthPrefixedCollector<ByteArray>(
        buffer,
        maxBufferSize,
        headerSize,
        lengthFieldOffset,
        lengthFieldSize,
        bigEndian,
        lengthIncludesHeader,
        downstream
    )
}

/**
 * Cuts the chunks into the packets that [parser] finds; each result must consume input.
 */
fun Flow<ByteArray>.customParser(
    parser: PacketParser,
    maxBufferSize: Int = DEFAULT_MAX_BUFFER_SIZE
): Flow<ByteArray> = framedBy { buffer, downstream ->
    CustomParserCollector<ByteArray>(buffer, maxBufferSize, parser, downstream)
}
