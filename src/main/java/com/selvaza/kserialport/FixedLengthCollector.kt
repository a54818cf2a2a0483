package com.selvaza.kserialport

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for FIXED_LENGTH strategy.
 * Accumulates bytes until exactly 'length' bytes are available, then emits the packet.
 * 
 * Example: Using length=10
 * Input chunk 1: [1,2,3,4,5] → buffer has 5 bytes, wait for more
 * Input chunk 2: [6,7,8,9,10,11,12] → buffer has 12 bytes, emit first 10, keep [11,12]
 * 
 * @param T Flow element type
 */
internal class FixedLengthCollector<T>(
    private val buffer: ByteArrayOutputStream,
    private val maxBufferSize: Int,
    private val length: Int,
    private val collector: FlowCollector<ByteArray>
) : FlowCollector<ByteArray> {
    
    /**
     * With length zero the loop below never ends, since the buffer is always at least zero bytes;
     * length must be positive.
     */
    override suspend fun emit(chunk: ByteArray) {
        buffer.write(chunk)
        
        // Safety check: prevent buffer overflow
        if (buffer.size() > maxBufferSize) {
            // Checked before packets are drained, so one large chunk holding many whole packets
            // can still throw.
            throw BufferOverflowException(
                "Buffer size ${buffer.size()} exceeded maximum $maxBufferSize bytes"
            )
        }
        
        // Process all complete packets in the buffer
        while (buffer.size() >= length) {
            val bufferArray = buffer.toByteArray()
            val packet = bufferArray.copyOfRange(0, length)
            
            // Emit the packet
            collector.emit(packet)
            
            // Remove processed bytes from buffer
            buffer.reset()
            // Each packet rewrites the leftover bytes, so a chunk of n packets costs about n
            // buffer copies.
            buffer.write(bufferArray.copyOfRange(length, bufferArray.size))
        }
    }
}
