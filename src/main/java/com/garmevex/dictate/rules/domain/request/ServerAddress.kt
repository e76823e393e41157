package com.garmevex.dictate.rules.domain.request

const val PRODUCTION_SERVER_ADDRESS = "https://app.example"
const val ROCKS_SERVER_ADDRESS = "https://rocks.example"

/**
 * The one setting that holds the server's base address. Its default is the production server;
 * the system property "dictate.serverAddress", or an assignment, points the app elsewhere.
 */
var serverAddress: String = System.getProperty("dictate.serverAddress") ?: PRODUCTION_SERVER_ADDRESS

fun isServerAddressProduction(): Boolean = serverAddress == PRODUCTION_SERVER_ADDRESS

fun isServerAddressRocks(): Boolean = serverAddress == ROCKS_SERVER_ADDRESS

fun isServerAddressProductionOrRocks(): Boolean = isServerAddressProduction() || isServerAddressRocks()
