package com.selvaza.kserialport

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for Custom parser strategy.
 * Delegates packet boundary detection to a user-provided PacketParser.
 * 
 * @param T Flow element type
 */
internal class CustomParserCollector<T>(
    private val buffer: ByteArrayOutputStream,
    private val maxBufferSize: Int,
    private val parser: PacketParser,
    private val collector: FlowCollector<ByteArray>
) : FlowCollector<ByteArray> {
    
    /**
     * A parser that keeps returning a result with the same remaining bytes would loop here
     * forever; each result must consume input.
     */
    override suspend fun emit(chunk: ByteArray) {
        buffer.write(chunk)
        
        // Safety check: prevent buffer overflow
        if (buffer.size() > maxBufferSize) {
            // The whole chunk is already written before this check, so the buffer can exceed the
            // limit by up to one chunk and then throws without emitting anything.
            throw BufferOverflowException(
                "Buffer size ${buffer.size()} exceeded maximum $maxBufferSize bytes"
            )
        }
        
        // Try to parse packets from the buffer
        while (true) {
            val bufferArray = buffer.toByteArray()
            val result = parser.parse(bufferArray)
            
            if (result != null) {
                // Parser found a complete packet
                collector.emit(result.packet)
                
                // Update buffer with remaining bytes
                buffer.reset()
                // An empty remaining array leaves the buffer empty, so the next parse sees zero
                // bytes.
                buffer.write(result.remaining)
            } else {
                // Need more data
                break
            }
        }
    }
}
