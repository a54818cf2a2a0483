package com.selvaza.kserialport

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for DELIMITER strategy.
 * Accumulates bytes until delimiter is found, then emits the packet.
 * 
 * Example: Using "\n" delimiter
 * Input chunk 1: "Hel" → no delimiter found, continue
 * Input chunk 2: "lo\nWorld\n" → delimiters found, emit "Hello", then "World"
 * 
 * @param T Flow element type
 */
internal class DelimiterCollector<T>(
    private val buffer: ByteArrayOutputStream,
    private val maxBufferSize: Int,
    private val delimiter: ByteArray,
    private val collector: FlowCollector<ByteArray>,
    private val delimiterSize: Int
) : FlowCollector<ByteArray> {
    
    /**
     * With delimiter "\r\n" and buffer "AB\r\nCD", "AB" is emitted and "CD" stays for the next
     * chunk.
     */
    override suspend fun emit(chunk: ByteArray) {
        buffer.write(chunk)
        
        // Safety check: prevent buffer overflow
        if (buffer.size() > maxBufferSize) {
            // A stream with no delimiter within maxBufferSize bytes ends the flow here; the
            // partial packet is not emitted.
            throw BufferOverflowException(
                "Buffer size ${buffer.size()} exceeded maximum $maxBufferSize bytes without finding delimiter"
            )
        }
        
        // Try to extract complete packets (can have multiple delimiters in buffer)
        while (true) {
            val bufferArray = buffer.toByteArray()
            val delimiterIndex = findDelimiter(bufferArray, delimiter)
            
            if (delimiterIndex == -1) {
                // No delimiter found yet, need more bytes
                break
            }
            
            // Extract the packet (without delimiter)
            val packet = bufferArray.copyOfRange(0, delimiterIndex)
            
            // Emit the packet if it's not empty
            if (packet.isNotEmpty()) {
                // Adjacent delimiters, such as "\n\n", yield empty packets, which are skipped, but
                // their delimiters are still consumed.
                collector.emit(packet)
            }
            
            // Remove processed bytes from buffer (including delimiter)
            buffer.reset()
            // Skipping by delimiterSize rather than delimiter.size means the two must agree, or
            // bytes are dropped or delimiter bytes leak into the next packet.
            buffer.write(bufferArray.copyOfRange(delimiterIndex + delimiterSize, bufferArray.size))
        }
    }
}
