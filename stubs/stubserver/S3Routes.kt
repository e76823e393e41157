/*
 * Stand-in for the dictation server (with StubServer.kt): the temporary storage credentials it
 * hands out for uploads and backups, and the S3 storage they are for (Amazon S3, which can't be had
 * here). The storage speaks S3's own protocol, path-style (/bucket/key), so the served AWS S3 client
 * uploads to it with its endpoint set to the stub server's address: PUT and GET of objects (plain
 * or in the client's signed "aws-chunked" encoding) and multipart uploads. A request must carry
 * an access key and session token that the credentials route issued; its signature is not checked.
 * Objects are kept in memory (S3Routes.objectOf reads one back).
 */
package stubserver

import org.json.JSONObject
import stubserver.StubServer.Companion.ok
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

object S3Routes {

    fun install(server: StubServer) {
        val storage = server.data.optJSONObject("storage") ?: JSONObject().put("bucket", "dictate-storage").put("region", "us-east-1")
        val bucket = storage.getString("bucket")
        storage.put("credentials", storage.optJSONObject("credentials") ?: JSONObject())
        storage.put("objects", storage.optJSONObject("objects") ?: JSONObject())
        storage.put("uploads", storage.optJSONObject("uploads") ?: JSONObject())
        server.data.put("storage", storage)

        server.route("GET", "/api/v1/backups/credentials") { call ->
            val accessKeyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
            val credential = JSONObject()
                .put("accessKeyId", accessKeyId)
                .put("secretAccessKey", UUID.randomUUID().toString())
                .put("sessionToken", UUID.randomUUID().toString())
                .put("userId", call.user!!.getInt("id"))
            storage.getJSONObject("credentials").put(accessKeyId, credential)
            ok(JSONObject()
                .put("accessKeyId", accessKeyId)
                .put("secretAccessKey", credential.getString("secretAccessKey"))
                .put("sessionToken", credential.getString("sessionToken"))
                .put("bucket", bucket)
                .put("region", storage.getString("region"))
                .put("endpoint", server.address))
        }

        val objectPath = "/$bucket/(.+)"

        server.route("PUT", objectPath, authenticated = false) { call ->
            refusal(storage, call)?.let { return@route it }
            val content = decoded(call)
            val uploadId = call.query["uploadId"]
            if (uploadId != null) {
                val upload = storage.getJSONObject("uploads").optJSONObject(uploadId)
                    ?: return@route s3Error(404, "NoSuchUpload", "The upload $uploadId does not exist")
                upload.getJSONObject("parts").put(call.query.getValue("partNumber"), encode(content))
                return@route ok(ByteArray(0)).withETag(md5(content))
            }
            storage.getJSONObject("objects").put(keyOf(bucket, call), JSONObject()
                .put("content", encode(content))
                .put("etag", md5(content))
                .put("contentType", call.headers["content-type"] ?: "application/octet-stream"))
            ok(ByteArray(0)).withETag(md5(content))
        }

        // A Range header is ignored, so the whole object is always returned with 200, whereas S3
        // answers 206 with only the requested bytes.
        server.route("GET", objectPath, authenticated = false) { call ->
            refusal(storage, call)?.let { return@route it }
            val stored = storage.getJSONObject("objects").optJSONObject(keyOf(bucket, call))
                ?: return@route s3Error(404, "NoSuchKey", "The specified key does not exist.")
            StubServer.Answer(200, decode(stored.getString("content")), mapOf(
                "Content-Type" to stored.getString("contentType"),
                "ETag" to "\"${stored.getString("etag")}\""))
        }

        server.route("DELETE", objectPath, authenticated = false) { call ->
            refusal(storage, call)?.let { return@route it }
            val uploadId = call.query["uploadId"]
            // Aborting an upload id that is not held still answers 204 here, whereas S3 answers
            // 404 with NoSuchUpload.
            if (uploadId != null) storage.getJSONObject("uploads").remove(uploadId)
            else storage.getJSONObject("objects").remove(keyOf(bucket, call))
            StubServer.Answer(204, null)
        }

        // POST without an upload id starts a multipart upload; with one, it completes it.
        server.route("POST", objectPath, authenticated = false) { call ->
            refusal(storage, call)?.let { return@route it }
            val key = call.params[0]
            val uploadId = call.query["uploadId"]
            if (uploadId == null) {
                val id = UUID.randomUUID().toString()
                storage.getJSONObject("uploads").put(id, JSONObject()
                    .put("key", key)
                    .put("contentType", call.headers["content-type"] ?: "application/octet-stream")
                    .put("parts", JSONObject()))
                return@route xml("<InitiateMultipartUploadResult xmlns=\"$NS\"><Bucket>$bucket</Bucket>" +
                    "<Key>${escape(key)}</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
            }
            val upload = storage.getJSONObject("uploads").optJSONObject(uploadId)
                ?: return@route s3Error(404, "NoSuchUpload", "The upload $uploadId does not exist")
            val parts = upload.getJSONObject("parts")
            val numbers = Regex("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").findAll(String(call.body, Charsets.UTF_8))
                .map { it.groupValues[1] }.toList()
            // Unlike S3, the listed part numbers need not be ascending (S3 answers
            // InvalidPartOrder), the ETags listed with them are not compared, and no part is
            // refused for being under S3's 5 MB minimum; the parts are joined in the order the
            // body lists them.
            if (numbers.isEmpty() || numbers.any { !parts.has(it) }) {
                return@route s3Error(400, "InvalidPart", "One or more of the specified parts could not be found.")
            }
            val content = ByteArrayOutputStream()
            val digests = ByteArrayOutputStream()
            numbers.forEach {
                val part = decode(parts.getString(it))
                content.write(part)
                digests.write(MessageDigest.getInstance("MD5").digest(part))
            }
            val etag = md5(digests.toByteArray()) + "-" + numbers.size
            storage.getJSONObject("objects").put(keyOf(bucket, call), JSONObject()
                .put("content", encode(content.toByteArray()))
                .put("etag", etag)
                .put("contentType", upload.getString("contentType")))
            storage.getJSONObject("uploads").remove(uploadId)
            xml("<CompleteMultipartUploadResult xmlns=\"$NS\"><Location>${server.address}/$bucket/${escape(key)}</Location>" +
                "<Bucket>$bucket</Bucket><Key>${escape(key)}</Key><ETag>\"$etag\"</ETag></CompleteMultipartUploadResult>")
        }
    }

    /** The stored object under bucket/key, or null. */
    fun objectOf(server: StubServer, bucket: String, key: String): ByteArray? =
        server.data.getJSONObject("storage").getJSONObject("objects").optJSONObject("$bucket/$key")?.let { decode(it.getString("content")) }

    /** The keys stored in bucket. */
    fun keysOf(server: StubServer, bucket: String): List<String> =
        server.data.getJSONObject("storage").getJSONObject("objects").keySet()
            .filter { it.startsWith("$bucket/") }.map { it.removePrefix("$bucket/") }.sorted()

    private const val NS = "http://s3.amazonaws.com/doc/2006-03-01/"

    private fun keyOf(bucket: String, call: StubServer.Call) = "$bucket/${call.params[0]}"

    /** Refuses a request whose access key or session token the credentials route did not issue. */
    private fun refusal(storage: JSONObject, call: StubServer.Call): StubServer.Answer? {
        // Only the Authorization header is read, so a presigned URL, whose credential and token S3
        // accepts in the query string, is refused here with AccessDenied.
        val authorization = call.headers["authorization"]
            ?: return s3Error(403, "AccessDenied", "Access Denied")
        val accessKeyId = Regex("Credential=([^/,\\s]+)").find(authorization)?.groupValues?.get(1)
            ?: Regex("^AWS ([^:]+):").find(authorization)?.groupValues?.get(1)
        val credential = accessKeyId?.let { storage.getJSONObject("credentials").optJSONObject(it) }
            ?: return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.")
        if (call.headers["x-amz-security-token"] != credential.getString("sessionToken")) {
            return s3Error(403, "InvalidToken", "The provided token is malformed or otherwise invalid.")
        }
        return null
    }

    /** The object's bytes: the body itself, or the data of its aws-chunked chunks. */
    private fun decoded(call: StubServer.Call): ByteArray {
        val chunked = call.headers["x-amz-content-sha256"].orEmpty().startsWith("STREAMING-") ||
            call.headers["content-encoding"].orEmpty().contains("aws-chunked")
        if (!chunked) return call.body
        val body = call.body
        val out = ByteArrayOutputStream()
        var at = 0
        while (at < body.size) {
            var end = at
            while (!(body[end] == '\r'.code.toByte() && body[end + 1] == '\n'.code.toByte())) end++
            val size = String(body, at, end - at, Charsets.US_ASCII).substringBefore(";").trim().toInt(16)
            at = end + 2
            if (size == 0) break
            out.write(body, at, size)
            at += size + 2
        }
        return out.toByteArray()
    }

    private fun StubServer.Answer.withETag(etag: String) =
        StubServer.Answer(status, body, headers + ("ETag" to "\"$etag\""))

    private fun xml(text: String) = StubServer.Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>$text",
        mapOf("Content-Type" to "application/xml"))

    private fun s3Error(status: Int, code: String, message: String) = StubServer.Answer(status,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>$code</Code><Message>$message</Message>" +
            "<RequestId>${UUID.randomUUID()}</RequestId></Error>", mapOf("Content-Type" to "application/xml"))

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String) = Base64.getDecoder().decode(text)
}
