package com.garmevex.dictate.rules.domain.request

/** Whether the app talks to a server other than production (a staging or develop one). */
class DevelopMode private constructor() {
    val enabled: Boolean
        get() = !isServerAddressProduction()

    companion object {
        val instance = DevelopMode()
    }
}

/** The server the app talks to, shown beside the version in develop mode. */
fun checkDevelopMode(): String = serverAddress
