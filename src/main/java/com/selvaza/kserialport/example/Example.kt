package com.selvaza.kserialport.example

import java.io.File

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

import com.selvaza.kserialport.delimited

/**
 * Prints each line of the file named by the first argument, read in 64-byte chunks and framed on
 * "\n". A serial port's device node reads the same way; here a plain file stands in for the port.
 */
fun main(args: Array<String>) = runBlocking {
    // The flow is cold, so the file is opened only when the collect below starts.
    val chunks = flow {
        File(args[0]).inputStream().use { input ->
            val readBuffer = ByteArray(64)
            while (true) {
                val count = input.read(readBuffer)
                if (count < 0) break
                // The copy holds exactly count bytes, so the unused tail of readBuffer is never
                // emitted and later reads do not change it.
                emit(readBuffer.copyOf(count))
            }
        }
    }
    chunks.delimited("\n".toByteArray()).collect { packet -> println(String(packet)) }
}
