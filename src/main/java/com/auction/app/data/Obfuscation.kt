/*
 * Converts strings to and from Base64 text whose bytes are XORed with a repeating four-byte key,
 * and holds two such encoded server addresses. The key byte depends only on the byte's index, so
 * the same key sequence serves both directions.
 */
package com.auction.app.data

import kotlin.text.Charsets

/**
 * 简单异或 + Base64 混淆工具
 */
object Obfuscation {

    // 异或密钥（按下标循环使用）
    private const val K1: Byte = 0x37
    private const val K2: Byte = 0x1A
    private const val K3: Byte = 0x5E
    private const val K4: Byte = 0x2D

    /**
     * 异或解密：Base64 → 逐字节 XOR → UTF-8 字符串
     */
    fun decode(encoded: String): String {
        // Decoding failures, such as malformed Base64, are swallowed and give an empty string, so
        // callers cannot tell a failure from an empty result.
        return try {
            val bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
            // XOR with the same key byte at the same index undoes the XOR in encode, so
            // decode(encode(s)) gives back s.
            val result = bytes.mapIndexed { i, b -> (b.toInt() xor getKeyByte(i).toInt()).toByte() }
            String(result.toByteArray(), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 异或加密：UTF-8 字符串 → 逐字节 XOR → Base64
     */
    fun encode(plain: String): String {
        val bytes = plain.toByteArray(Charsets.UTF_8)
        val result = bytes.mapIndexed { i, b -> (b.toInt() xor getKeyByte(i).toInt()).toByte() }
        // DEFAULT mode adds a trailing newline, which trim removes; line breaks that DEFAULT
        // inserts inside long output stay.
        return android.util.Base64.encodeToString(result.toByteArray(), android.util.Base64.DEFAULT).trim()
    }

    private fun getKeyByte(index: Int): Byte {
        // The key cycles every four bytes, so index 5 gives 5 % 4 = 1 and uses K2.
        return when (index % 4) {
            0 -> K1
            1 -> K2
            2 -> K3
            else -> K4
        }
    }

    // 加密后的服务器地址
    val SERVER_URL_ENC = "X24qXUQgcQIDI3AfBC9wHAMucBQP"
    /**
     * These stay encoded here and are meant to be passed through decode.
     */
    val SERVER_URL_ENC_2 = "X24qXUQgcQJWbS0DUHUwSk51MEpTND1OQG9wTlQ="
}
