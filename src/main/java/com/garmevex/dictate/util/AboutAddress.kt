package com.garmevex.dictate.util

/**
 * The one setting that holds the address of the page the About screen shows. Its default is the
 * published page; the system property "dictate.aboutAddress", or an assignment, points the app
 * elsewhere.
 */
var aboutAddress: String = System.getProperty("dictate.aboutAddress") ?: "https://app.example/terms"
