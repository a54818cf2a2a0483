package com.selvaza.kserialport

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
    val ordered = if (bigEndian) lengthBytes else lengthBytes.reversedArray()
    return ordered.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }
}
