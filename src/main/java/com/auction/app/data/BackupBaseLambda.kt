/*
 * Decodes a stored second encoded constant anew on each call.
 */
package com.auction.app.data

object BackupBaseLambda : () -> String {
    override fun invoke(): String = Obfuscation.decode(Obfuscation.SERVER_URL_ENC_2)
}
