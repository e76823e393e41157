/*
 * Wraps DaggerDictateComponent's builder with chainable setters, each of which returns this
 * wrapper.
 */
package com.garmevex.dictate.di.component

import com.garmevex.dictate.di.module.DictateModule

/** Where the user manuals' screen gets its component's builder. */
object DaggerFactory {
    fun builder() = Builder()

    class Builder {
        // There is one generated builder per wrapper, and every setter forwards to it.
        private val builder = DaggerDictateComponent.builder()

        fun appComponent(appComponent: AppComponent) = apply { builder.appComponent(appComponent) }

        fun module(module: DictateModule) = apply { builder.dictateModule(module) }

        fun build(): DictateComponent = builder.build()
    }
}
