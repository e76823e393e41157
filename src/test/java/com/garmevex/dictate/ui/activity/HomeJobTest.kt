package com.garmevex.dictate.ui.activity

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.graphics.Color
import android.view.MotionEvent
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.TaskQueue
import com.garmevex.dictate.rules.domain.repository.AuthRepository
import com.garmevex.dictate.rules.domain.request.OkHttpClientManager
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.github.gcacace.signaturepad.views.SignaturePad
import deviceguard.sdk.android.api.client.core.validation.DeviceValidator
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer
import java.time.Duration

/**
 * What every job test shares: the stub server, HomeActivity as Robolectric launches it, a login,
 * and running the main looper until the app has reached a result.
 */
abstract class HomeJobTest {
    protected val server = StubServer().start()
    private val defaultAddress = serverAddress
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var controller: ActivityController<HomeActivity>
    protected val activity get() = controller.get()
    protected val navController: NavController get() = Navigation.findNavController(activity, R.id.navHost)
    /** The services runServices runs, of those the app starts. */
    protected open val services: List<Class<out Service>> = emptyList()
    protected val running = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    @Before
    fun setUpHome() {
        serverAddress = server.address
        // Play services' availability check looks for the installed package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            @Suppress("DEPRECATION")
            versionCode = Int.MAX_VALUE
        })
    }

    @After
    fun tearDownHome() {
        running.values.forEach { it.destroy() }
        if (::controller.isInitialized) {
            controller.pause().stop().destroy()
        }
        serverAddress = defaultAddress
        DeviceValidator.genuine = true
        server.close()
    }

    protected fun logIn(email: String, password: String) =
        AuthRepository(OkHttpClientManager()).login(email, password, "Pixel", "com.example.clinic.dictate", false)!!

    protected fun launch(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return activity
    }

    /** Logs the user in, launches the app and waits for its first sync. */
    protected fun launchAs(email: String = "ann.lee@example.com", password: String = "ann-secret-1"): HomeActivity {
        logIn(email, password)
        launch()
        synced(activity)
        return activity
    }

    /** Runs the main looper (the server answers from threads) until the condition holds. */
    protected fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Still waiting" }
            runFor(50)
            Thread.sleep(10)
        }
    }

    /**
     * Runs the services the app started, as Android does (one instance of each until it stops
     * itself), until the condition holds.
     */
    protected fun runServices(condition: () -> Boolean) = runUntil {
        startedServices().filter { intent -> services.any { it.name == intent.component?.className } }.forEach { intent ->
            val name = intent.component!!.className
            running[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { running.remove(name)!!.destroy() }
            @Suppress("UNCHECKED_CAST")
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        condition()
    }

    protected fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    protected fun synced(activity: HomeActivity) = runUntil { activity.homeViewState != null && !activity.homePresenter.syncing }

    protected fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    protected fun snackbarText(): String =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    protected fun store(queue: TaskQueue) = Realm.getDefaultInstance().apply {
        executeTransaction { it.copyToRealmOrUpdate(queue) }
        close()
    }

    /**
     * A stroke across the pad. Robolectric's canvas keeps no pixels, so the stroke's pixels are put
     * on the pad's bitmap as its drawing would.
     */
    protected fun drawOn(pad: SignaturePad) {
        val y = pad.height / 2
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, pad.width * (0.2f + 0.2f * i), y.toFloat(), 0))
        }
        val bitmap = pad.transparentSignatureBitmap
        for (x in pad.width / 5..pad.width * 4 / 5) for (dy in -3..3) bitmap.setPixel(x, y + dy, Color.BLACK)
    }
}
