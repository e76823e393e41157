package com.garmevex.dictate.rules.domain.request

/** The server's endpoints; value() gives an endpoint's full address on the server the setting names. */
enum class URL(private val path: String) {
    AUTH("/api/v1/auth/login"),
    EULA("/api/v1/users/me/eula"),
    CONTACT_MAIL("/api/v1/users/me/contact-email"),
    SIGNATURE("/api/v1/users/me/signature"),
    RECOVERY_PASSWORD("/api/v1/auth/password-recovery"),
    DEVICES("/api/v1/devices"),
    CERTIFICATE("/api/v1/certificate"),
    CREDENTIALS("/api/v1/backups/credentials");

    companion object {
        fun value(url: URL): String = serverAddress + url.path
    }
}
