package com.garmevex.dictate.certificate

import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.URL
import com.garmevex.dictate.rules.domain.request.buildRequest
import com.garmevex.dictate.rules.domain.request.send
import java.io.File
import java.security.cert.CertificateFactory

/** The server's own certificate, kept in the application directory. */
object CertificateDownloader {
    private const val FILE_NAME = "server.pem"

    /** Whether the application directory holds a readable X.509 certificate of the server. */
    fun isDownloaded(applicationDirectory: String): Boolean {
        val file = File(applicationDirectory, FILE_NAME)
        return file.exists() && try {
            file.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Fetches the server's certificate and keeps it once it reads as an X.509 certificate; calls
     * back once, onSuccess or onError.
     */
    fun download(applicationDirectory: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val downloaded = try {
            val text = OkHttpClientManager().instance.send(buildRequest(URL.value(URL.CERTIFICATE), emptyMap()).build())
            text.byteInputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            File(applicationDirectory, FILE_NAME).writeText(text)
            true
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
            false
        }
        if (downloaded) onSuccess() else onError()
    }
}
