package com.garmevex.dictate.rules.domain.model

/** A command the monitor sends over the websocket: which user, and what to send back. */
class MonitorRequest(val userId: Int, val type: String)
