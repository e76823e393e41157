package com.garmevex.dictate.rules.domain.request

const val PRODUCTION_MONITOR_ADDRESS = "https://service.example/monitor"

/**
 * The one setting that holds the monitor's Socket.IO address (its path names the namespace). Its
 * default is the address the code names; the system property "dictate.monitorAddress", or an
 * assignment, points the app elsewhere.
 */
var monitorAddress: String = System.getProperty("dictate.monitorAddress") ?: PRODUCTION_MONITOR_ADDRESS
