/*
 * Starts the app the way a user would and saves a picture of the screen it reaches. A stub server
 * is started first and its address is stored in serverAddress. The startup initializers then run,
 * and HomeActivity is built and waits on the auth screen. If the start.user property holds an
 * email and a password, they are typed in and the test waits for a home screen that has finished
 * syncing. Main-looper time is then advanced, the decor view is drawn into a PNG under
 * target/screens/, and the activity and server are shut down in that order.
 */
package com.garmevex.dictate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import androidx.navigation.Navigation
import androidx.startup.InitializationProvider
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.request.serverAddress
import com.garmevex.dictate.ui.activity.HomeActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * The start command (README): the stub server, TproApplication and the launcher HomeActivity under
 * Robolectric, as a user meets them, and a PNG of the screen in target/screens/.
 *
 *     mvn -B -Dtest=StartApp test                                                    # the login screen
 *     mvn -B -Dtest=StartApp -Dstart.user=ann.lee@example.com:ann-secret-1 test      # logged in through it: the home screen
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StubServer().start()
        // Assigned before the activity is built, so it is already in place when the activity
        // starts.
        serverAddress = server.address
        // Runs the androidx.startup initializers by hand, since Robolectric does not create the
        // manifest's providers.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        val navController = Navigation.findNavController(activity, R.id.navHost)
        // The wait fails if the auth screen is not shown within the 20 s runUntil allows.
        runUntil { navController.currentDestination?.id == R.id.authFragment }

        val user = System.getProperty("start.user").orEmpty()
        val name = if (user.isEmpty()) {
            "login"
        } else {
            val (email, password) = user.split(":", limit = 2)
            activity.findViewById<TextInputLayout>(R.id.emailTextInputLayout).editText!!.setText(email)
            activity.findViewById<TextInputLayout>(R.id.passwordTextInputLayout).editText!!.setText(password)
            activity.findViewById<android.view.View>(R.id.okButton).performClick()
            // Waiting for the home destination alone is not enough: the picture must also wait
            // until homePresenter reports no sync running.
            runUntil { navController.currentDestination?.id == R.id.homeFragment && !activity.homePresenter.syncing }
            "home"
        }
        // Advances the main looper 1.5 s of virtual time, so that posted and delayed work runs
        // before the screen is drawn.
        runFor(1500)

        val root = activity.window.decorView
        // The floors of 320x480 keep createBitmap from getting a zero size if the window has not
        // been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(320), root.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The $name screen: ${file.absolutePath}")

        controller.pause().stop().destroy()
        server.close()
    }

    /**
     * Polls condition, giving the main looper 50 ms of virtual time each round and sleeping 10 ms
     * of real time so that other threads can move on. It throws IllegalStateException once 20 s of
     * wall-clock time have passed.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "The app did not get there" }
            runFor(50)
            Thread.sleep(10)
        }
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due on the
     * way.
     */
    private fun runFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
