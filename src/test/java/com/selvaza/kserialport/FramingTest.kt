/*
 * Feeds chunked byte flows through each public framing operator and checks the packets they emit,
 * so each test also shows how data split across chunks is joined before being cut. Later tests
 * cover multi-byte delimiters, little-endian lengths that count the header, and overflow.
 */
package com.selvaza.kserialport

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Frames chunked input through the public operators, one test per strategy, then the rules
 * they rest on.
 */
class FramingTest {

    /**
     * Takes Ints so values above 127, such as 0xA5, can be written directly; toByte keeps their
     * low eight bits.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun delimiterJoinsChunksAndSplitsPackets() = runBlocking {
        val packets = flowOf("Hel".toByteArray(), "lo\nWorld\n".toByteArray())
            .delimited("\n".toByteArray())
            .map { String(it) }
            .toList()
        assertEquals(listOf("Hello", "World"), packets)
    }

    @Test
    fun fixedLengthKeepsLeftoverBytes() = runBlocking {
        // Twelve bytes arrive against a length of 10, so only one packet is complete and bytes 11
        // and 12 stay buffered.
        val packets = flowOf(bytes(1, 2, 3, 4, 5), bytes(6, 7, 8, 9, 10, 11, 12))
            .fixedLength(10)
            .map { it.toList() }
            .toList()
        assertEquals(listOf(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10).toList()), packets)
    }

    @Test
    fun lengthPrefixedReadsBigEndianLengthAfterHeader() = runBlocking {
        val first = bytes(0xA5, 1, 0, 6, 1, 2, 3, 4, 5, 6)
        val second = bytes(0xA5, 2, 0, 6, 7, 8, 9, 10, 11, 12)
        val stream = first + second
        // The cuts at 3 and 13 leave the first header incomplete, then finish packet one (4 header
        // plus 6 data bytes, length 0x0006) and start the second packet.
        val packets = flowOf(stream.copyOfRange(0, 3), stream.copyOfRange(3, 13), stream.copyOfRange(13, 20))
            .lengthPrefixed(
                headerSize = 4,
                lengthFieldOffset = 2,
                lengthFieldSize = 2,
                bigEndian = true,
                lengthIncludesHeader = false
            )
            .map { it.toList() }
            .toList()
        assertEquals(listOf(first.toList(), second.toList()), packets)
    }

    @Test
    fun customParserEmitsEveryPacketItFinds() = runBlocking {
        // A caller's format: one count byte, then that many bytes.
        val parser = PacketParser { buffer ->
            val end = 1 + (buffer.firstOrNull() ?: return@PacketParser null)
            // Also returns null above on an empty buffer, so the operator waits for more data.
            if (buffer.size < end) {
                null
            } else {
                ParseResult(buffer.copyOfRange(1, end), buffer.copyOfRange(end, buffer.size))
            }
        }
        // Count bytes 2, 1 and 3 give [10,11], [12] and [13]; the third packet is finished by the
        // second chunk.
        val packets = flowOf(bytes(2, 10, 11, 1, 12, 3, 13), bytes(14, 15))
            .customParser(parser)
            .map { it.toList() }
            .toList()
        assertEquals(listOf(bytes(10, 11), bytes(12), bytes(13, 14, 15)).map { it.toList() }, packets)
    }

    @Test
    fun twoByteDelimiterKeepsTailSkipsEmptyPacketsAndPartialMatches() = runBlocking {
        // "CD" is held until the next chunk, "\r\n\r\n" yields one empty packet that is skipped, a
        // lone "\r" is kept, and the last "\r\n" is split across chunks.
        val packets = flowOf("AB\r\nCD".toByteArray(), "\r\n\r\nE\rF\r".toByteArray(), "\n".toByteArray())
            .delimited("\r\n".toByteArray())
            .map { String(it) }
            .toList()
        assertEquals(listOf("AB", "CD", "E\rF"), packets)
    }

    @Test
    fun lengthIncludingHeaderIsReadLittleEndianAndZeroEndsTheFlow() {
        fun frame(vararg chunks: ByteArray) = runBlocking {
            flowOf(*chunks)
                .lengthPrefixed(
                    headerSize = 3,
                    lengthFieldOffset = 0,
                    lengthFieldSize = 2,
                    bigEndian = false,
                    lengthIncludesHeader = true
                )
                .map { it.toList() }
                .toList()
        }
        // Little-endian 7,0 reads as 7, which includes the 3-byte header.
        val packet = bytes(7, 0, 0x55, 1, 2, 3, 4)
        assertEquals(listOf(packet.toList()), frame(packet.copyOfRange(0, 4), packet.copyOfRange(4, 7)))
        // A length of 0 is shorter than the header, so it is rejected with an exception.
        assertThrows<BufferOverflowException> { frame(bytes(0, 0, 0x55, 1)) }
    }

    @Test
    fun streamWithoutDelimiterOverflows() {
        assertThrows<BufferOverflowException> {
            runBlocking {
                // Six bytes with no "\n" exceed the limit of 4.
                flowOf("abc".toByteArray(), "def".toByteArray())
                    .delimited("\n".toByteArray(), maxBufferSize = 4)
                    .toList()
            }
        }
    }
}
