package com.garmevex.dictate.util

/**
 * The one setting that holds the address of the EULA page shown during login. Its default is the
 * published page; the system property "dictate.eulaAddress", or an assignment, points the app
 * elsewhere.
 */
var eulaAddress: String = System.getProperty("dictate.eulaAddress") ?: "https://static-files.example/EULA.html"
