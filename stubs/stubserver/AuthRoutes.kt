/*
 * Stand-in for the dictation server (with StubServer.kt): login and what login asks of a user
 * (EULA, contact e-mail, signature), password recovery, push-token removal and the server
 * certificate.
 */
package stubserver

import org.json.JSONObject
import stubserver.StubServer.Companion.error
import stubserver.StubServer.Companion.objects
import stubserver.StubServer.Companion.ok
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Registers the login routes. The handlers find a user in server.users() by e-mail, ignoring case,
 * and change the stored record in place. They answer through publicUser, which re-parses a copy of
 * the record's JSON, so removing the password and signature there leaves the stored user whole.
 */
object AuthRoutes {
    private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val pngMagic = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    fun install(server: StubServer) {
        server.route("POST", "/api/v1/auth/login", authenticated = false) { call ->
            val body = call.json()
            val email = body.optString("email")
            val password = body.optString("password")
            if (email.isBlank() || password.isBlank() || body.optString("client").isBlank() || body.optString("appId").isBlank()) {
                return@route error(422, "E-mail, password, client and app id are required")
            }
            val user = server.users().firstOrNull { it.getString("email").equals(email, ignoreCase = true) }
            if (user == null || user.getString("password") != password) {
                return@route error(401, "Invalid e-mail or password")
            }
            ok(JSONObject()
                .put("token", server.issueToken(user))
                .put("intercomHMAC", hmac(user.getInt("id").toString()))
                .put("user", publicUser(user))
                .put("isMultiline", user.optBoolean("isMultiline"))
                .put("hasProductsReferral", user.optBoolean("hasProductsReferral"))
                .put("productsReferralCodeLength", user.optInt("productsReferralCodeLength"))
                .put("hasNoEdition", user.optBoolean("hasNoEdition"))
                .put("isMultiSites", user.optBoolean("isMultiSites"))
                .put("eulaAccepted", user.optBoolean("eulaAccepted"))
                .put("contactEmailRequired", user.optBoolean("askContactEmail") &&
                    user.getJSONObject("settings").isNull("contactEmailAddress"))
                .put("signatureRequired", user.optBoolean("signatureRequired") && user.isNull("signature")))
        }

        server.route("PUT", "/api/v1/users/me/eula") { call ->
            val accepted = call.json().getBoolean("accepted")
            call.user!!.put("eulaAccepted", accepted)
            ok(JSONObject().put("eulaAccepted", accepted))
        }

        server.route("PUT", "/api/v1/users/me/contact-email") { call ->
            val mail = call.json().optString("contactEmailAddress")
            if (!emailPattern.matches(mail)) {
                return@route error(422, "Invalid contact e-mail address")
            }
            call.user!!.getJSONObject("settings").put("contactEmailAddress", mail)
            ok(publicUser(call.user))
        }

        server.route("PUT", "/api/v1/users/me/signature") { call ->
            if (call.body.size <= pngMagic.size || !call.body.copyOf(pngMagic.size).contentEquals(pngMagic)) {
                return@route error(422, "The signature must be a PNG image")
            }
            call.user!!.put("signature", Base64.getEncoder().encodeToString(call.body))
            ok(JSONObject().put("size", call.body.size))
        }

        server.route("POST", "/api/v1/auth/password-recovery", authenticated = false) { call ->
            val email = call.json().optString("email")
            val user = server.users().firstOrNull { it.getString("email").equals(email, ignoreCase = true) }
                ?: return@route error(404, "There is no account with the e-mail address $email")
            // The e-mail itself is not sent; the list "recoveryMails" records each address it went to.
            server.list("recoveryMails").put(user.getString("email"))
            ok(JSONObject().put("message", "A recovery e-mail was sent to ${user.getString("email")}"))
        }

        server.route("DELETE", "/api/v1/devices/{pushToken}", authenticated = false) { call ->
            val devices = server.list("devices")
            val index = devices.objects().indexOfFirst { it.getString("pushToken") == call.params[0] }
            if (index < 0) {
                return@route error(404, "Unknown push token")
            }
            devices.remove(index)
            ok()
        }

        server.route("GET", "/api/v1/certificate", authenticated = false) {
            ok(server.data.getString("certificate").toByteArray(Charsets.US_ASCII))
        }
    }

    /** The user as the app sees it: no password, no signature image. */
    fun publicUser(user: JSONObject): JSONObject {
        val copy = JSONObject(user.toString())
        copy.remove("password")
        copy.remove("signature")
        return copy
    }

    private fun hmac(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The key is fixed in this stub, so a given user id always yields the same intercomHMAC:
        // 32 bytes of HMAC-SHA256 written as 64 hex digits.
        mac.init(SecretKeySpec("stub-intercom-secret".toByteArray(), "HmacSHA256"))
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
