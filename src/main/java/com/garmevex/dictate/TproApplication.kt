/*
 * Sets up process-wide services when the app starts: logging, the encrypted Realm database, night
 * mode from saved settings, Intercom, the timeline view's files directory and date-time support.
 * Dagger components, repositories and the auth module are built lazily on first access and kept
 * for the life of the application. The application observes the process lifecycle, and each
 * ON_START sets a foreground flag that isLockEnabled reads and clears. Extension functions reach
 * this instance from any Context or attached Fragment.
 */
package com.garmevex.dictate

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.jakewharton.threetenabp.AndroidThreeTen
import com.garmevex.dictate.di.component.AppComponent
import com.garmevex.dictate.di.component.DaggerAppComponent
import com.garmevex.dictate.di.component.DaggerRealmComponent
import com.garmevex.dictate.di.component.RealmComponent
import com.garmevex.dictate.di.module.AppModule
import com.garmevex.dictate.di.module.AppRepository
import com.garmevex.dictate.di.module.AuthModule
import com.garmevex.dictate.di.module.CoreModule
import com.garmevex.dictate.di.module.Repositories
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.repository.migration.prepareRealmIfNeeded
import com.garmevex.dictate.rules.domain.request.isServerAddressProductionOrRocks
import com.garmevex.dictate.security.SecureKeyProvider
import com.garmevex.dictate.util.FileDirectories
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import io.tpro.timelineview.TimelineConfig
import java.io.File

class TproApplication : MultiDexApplication(), LifecycleObserver {
    private var foreground = false

    override fun onCreate() {
        // Reading component here builds the lazy Dagger graph from CoreModule and AppModule, so
        // injected fields are set before super.onCreate and the rest of startup.
        component.inject(this)
        super.onCreate()

        // Errors passed to LoggerDelegate go to Logcat at error level with their message and stack
        // trace.
        LoggerDelegate.emitter = { throwable -> Log.e("TproApplication", throwable.message, throwable) }

        if (isServerAddressProductionOrRocks()) {
            f.a.a.a.a.f(this)
        }

        /**
         * Initialise the realm database adapter
         */
        Realm.init(this)
        // The arguments are whether default.realm already exists in the data directory, a lambda
        // that supplies the encryption key when asked, and an empty callback.
        prepareRealmIfNeeded(
            File(FileDirectories.dataDirectoryPath(this), "default.realm").exists(),
            {
                // A key of the wrong length makes require throw IllegalArgumentException with the
                // actual size.
                val key = SecureKeyProvider(this, "com.garmevex.cappagh.dictate.realmKey").getKey()
                // The realm encryption key must be exactly 64 bytes
                require(key.size == 64) { "Key size should be 64, size: ${key.size}" }
                key
            },
            {}
        )

        val sharedPreferences = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

        // A missing setting falls back to false, so dark mode is off by default.
        val isForceDarkModeOn = sharedPreferences?.getBoolean("forceDarkMode", false) ?: false
        if (isForceDarkModeOn) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        Intercom.initialize(
            this,
            "YOUR_INTERCOM_API_KEY",
            "YOUR_INTERCOM_APP_ID"
        )

        /**
         * Initialize the timeline view with the application's files directory
         */
        TimelineConfig.setFilesDir(applicationContext.filesDir)

        AndroidThreeTen.init(this)

        // Observe the process lifecycle to track when the app comes to the foreground
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

    /**
     * Dagger Components initialisation
     */
    val component: AppComponent by lazy {
        DaggerAppComponent.builder()
            .coreModule(CoreModule())
            .appModule(AppModule(this))
            .build()
    }
    val repositories by lazy {
        Repositories(this)
    }

    /**
     * Both accessors return the same lazily built component.
     */
    fun appComponent(): AppComponent = component

    fun component(): AppComponent = component

    val realmComponent: RealmComponent by lazy { DaggerRealmComponent.create() }

    val authModule: AuthModule by lazy { AuthModule() }

    /** The PIN lock shows when the app has come to the foreground since the last check. */
    val isLockEnabled: Boolean
        get() = consumeForegroundFlag()

    /**
     * After ON_START sets the flag, the first call returns true and later calls return false until
     * the next ON_START; reading isLockEnabled also clears it.
     */
    fun consumeForegroundFlag(): Boolean {
        val isForeground = foreground
        foreground = false
        return isForeground
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        foreground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
    }

    /**
     * Application scope AppRepository
     **/
    val appRepo: AppRepository
            by lazy { AppRepository() }

}

/**
 * Throws ClassCastException if the application context is not a TproApplication.
 */
fun Context.tproApplication(): TproApplication = applicationContext as TproApplication

/**
 * requireContext throws IllegalStateException when the fragment is not attached.
 */
fun Fragment.tproApplication(): TproApplication = requireContext().tproApplication()
