// CRC-8: polynomial 0x07 (x^8 + x^2 + x + 1), initial value 0, not reflected, no final XOR.
package com.weldatix.app.globals

object CRC {
    /**
     * The CRC-8 of data[start until length]: sendLedData takes it over the LED bytes after the
     * header and puts it in the header's last byte.
     */
    fun crc_8(data: UByteArray, length: Int, start: Int): UByte {
        // The CRC is computed bitwise, most significant bit first. Each byte is XORed in, then
        // shifted eight times, with 0x07 XORed in whenever bit 7 was set, and the mask keeps it in
        // 0..255. An empty range returns 0.
        var crc = 0
        for (i in start until length) {
            crc = crc xor data[i].toInt()
            for (bit in 0 until 8) {
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF
            }
        }
        return crc.toUByte()
    }
}
