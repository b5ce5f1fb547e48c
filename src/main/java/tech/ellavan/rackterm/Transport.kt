package tech.ellavan.rackterm

import java.io.IOException

/**
 * Common surface of the terminal transports.
 */
interface Transport {
    interface Listener {
        /** Terminal bytes to hand to the terminal emulator. */
        @Throws(IOException::class)
        fun onData(bytes: ByteArray)
        /** The terminal title changed. */
        fun onTitle(title: String) {}
        /** Transport is up and the terminal is interactive (again). */
        fun onConnected()
        /** Transport ended; [retry] = worth reconnecting,
         *  otherwise permanent. */
        fun onClosed(reason: String, retry: Boolean)
    }

    /** Open the transport for a terminal of the given size. */
    fun connect(cols: Int, rows: Int)
    fun write(data: ByteArray)
    fun resize(cols: Int, rows: Int)
    fun close()
}
