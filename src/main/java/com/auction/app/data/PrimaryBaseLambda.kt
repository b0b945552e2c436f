/*
 * Decodes a stored encoded constant anew on each call.
 */
package com.auction.app.data

object PrimaryBaseLambda : () -> String {
    override fun invoke(): String = Obfuscation.decode(Obfuscation.SERVER_URL_ENC)
}
