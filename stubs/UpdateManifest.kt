// Stand-in for the server's update manifest (GET /api/app-version.json, read by ApiClient.fetchAppVersion).
// Served from stubs/data/app-version.json and signed over the same fields the app verifies, with an EC key made up
// at each StubServer.start(). It is NOT the app's key (nobody here holds that), so the app's check fails: intended.
package stubs

import org.json.JSONObject
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object UpdateManifest {
    private var key: KeyPair? = null

    fun newKey() {
        key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }

    fun signed(): JSONObject {
        val m = JSONObject(Days.read("app-version.json"))
        val message = listOf(
            m.optString("version"), m.optInt("version_code").toString(), m.optString("md5"), m.optString("sha256"),
            m.optLong("size").toString(), m.optString("url"), m.optString("published"),
        ).joinToString("\n")
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(key!!.private)
        s.update(message.toByteArray(Charsets.UTF_8))
        return m.put("sig", Base64.getEncoder().encodeToString(s.sign()))
    }
}
