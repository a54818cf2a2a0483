package com.selvaza.kserialport

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for LENGTH_PREFIXED strategy.
 * Parses packets with a length field in the header.
 * 
 * @param T Flow element type
 */
internal class LengthPrefixedCollector<T>(
    private val buffer: ByteArrayOutputStream,
    private val maxBufferSize: Int,
    private val headerSize: Int,
    private val lengthFieldOffset: Int,
    private val lengthFieldSize: Int,
    private val bigEndian: Boolean,
    private val lengthIncludesHeader: Boolean,
    private val collector: FlowCollector<ByteArray>
) : FlowCollector<ByteArray> {
    
    /**
     * With headerSize 4, a 2-byte big-endian length at offset 2 holding 6, and
     * lengthIncludesHeader false, one packet is 10 bytes, header included.
     */
    override suspend fun emit(chunk: ByteArray) {
        buffer.write(chunk)
        
        // Safety check: prevent buffer overflow
        if (buffer.size() > maxBufferSize) {
            throw BufferOverflowException(
                "Buffer size ${buffer.size()} exceeded maximum $maxBufferSize bytes"
            )
        }
        
        // Process all complete packets in the buffer
        while (buffer.size() >= headerSize) {
            // lengthFieldOffset + lengthFieldSize must not exceed headerSize, or the copy below
            // reads past the buffered bytes.
            val bufferArray = buffer.toByteArray()
            
            // Extract length field
            val lengthBytes = bufferArray.copyOfRange(
                lengthFieldOffset,
                lengthFieldOffset + lengthFieldSize
            )
            val dataLength = readLength(lengthBytes, bigEndian)
            
            // When lengthIncludesHeader is true, a value smaller than headerSize yields a packet
            // shorter than its own header.
            val totalPacketSize = if (lengthIncludesHeader) dataLength else (headerSize + dataLength)
            
            // Validate total packet size
            if (totalPacketSize <= 0 || totalPacketSize > maxBufferSize) {
                // Zero or negative sizes would never consume bytes and would loop, and sizes above
                // maxBufferSize could never fit, so both end the stream.
                throw BufferOverflowException(
                    "Invalid packet length: $totalPacketSize (max: $maxBufferSize)"
                )
            }
            
            // Check if we have the complete packet
            if (bufferArray.size < totalPacketSize) {
                // The length field is decoded again on every chunk until the whole packet arrives.
                break // Need more data
            }
            
            // Extract the complete packet
            val packet = bufferArray.copyOfRange(0, totalPacketSize)
            
            // Emit the packet
            collector.emit(packet)
            
            // Remove processed bytes from buffer
            buffer.reset()
            buffer.write(bufferArray.copyOfRange(totalPacketSize, bufferArray.size))
        }
    }
}
