/*
 * Stand-in for Firebase Performance Monitoring's FirebasePerformance (com.google.firebase:firebase-perf),
 * whose only other end is its maker's servers. Traces are timed in this process and kept, with
 * only the members the project calls.
 */
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    /** The traces made so far. */
    val traces = mutableListOf<Trace>()

    fun newTrace(name: String): Trace = Trace(name).also { synchronized(traces) { traces += it } }

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
