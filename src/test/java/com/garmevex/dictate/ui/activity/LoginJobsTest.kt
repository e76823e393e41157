/*
 * Drives the login screen through its views against the stub server, starting with nobody logged
 * in so that launching the activity lands on the login fragment. Each test fills fields or taps
 * buttons on the view of the topmost fragment in the nav host, which is a dialog's when one is
 * shown, and then waits on the current navigation destination. Before logging in, Bob's user
 * record on the server is changed so that his login asks for exactly one step (the EULA, a contact
 * address or a signature); his record is read back afterwards to check what the app sent. The
 * fingerprint test prepares Robolectric's fingerprint, package and keyguard shadows before launch
 * so that the login screen offers the sensor.
 */
package com.garmevex.dictate.ui.activity

import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The login screen's jobs (password, fingerprint, the steps a login asks for, password recovery),
 * from HomeActivity as Robolectric launches it, against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest : HomeJobTest() {
    /** A view of the screen on top (a dialog's too). */
    private fun <T : View> onScreen(id: Int): T =
        activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.fragments.last().requireView().findViewById(id)

    private fun at(destination: Int) = runUntil { navController.currentDestination?.id == destination }

    /**
     * Home counts as reached only once its sync has also ended.
     */
    private fun home() = runUntil { navController.currentDestination?.id == R.id.homeFragment && !activity.homePresenter.syncing }

    private fun openLogin() {
        launch()
        at(R.id.authFragment)
    }

    /**
     * Both fields are written through their TextInputLayouts before OK is tapped.
     */
    private fun tapLogIn(email: String, password: String) {
        onScreen<TextInputLayout>(R.id.emailTextInputLayout).editText!!.setText(email)
        onScreen<TextInputLayout>(R.id.passwordTextInputLayout).editText!!.setText(password)
        onScreen<View>(R.id.okButton).performClick()
    }

    /**
     * The server user with id 2; the tests write to and read from the object this returns.
     */
    private fun bob() = server.users().first { it.getInt("id") == 2 }

    /** Bob logs in through the login screen, his login asking for the one step given. */
    private fun bobLogsInAskedFor(step: String) {
        // Only the named step is switched on: "eula" turns eulaAccepted off, "contactMail" and
        // "signature" turn on their own flag. For "signature" that gives eulaAccepted true,
        // askContactEmail false and signatureRequired true.
        bob().put("eulaAccepted", step != "eula").put("askContactEmail", step == "contactMail")
            .put("signatureRequired", step == "signature")
        openLogin()
        tapLogIn("bob.ray@example.com", "bob-secret-2")
        // Waits for that step's screen; any other step name finds nothing in the map and throws.
        at(mapOf("eula" to R.id.eulaFragment, "contactMail" to R.id.contactMailFragment, "signature" to R.id.signatureFragment)[step]!!)
    }

    /**
     * The error text the app builds for an empty field, with the field's name inserted into the
     * empty_field format.
     */
    private fun emptyFieldError(field: Int) = String.format(activity.getString(R.string.empty_field), activity.getString(field))

    // Password login (the way through is HomeActivityTest.loggingInThroughTheLoginScreenOpensTheHome).
    @Test
    fun aLoginWithAnEmptyFieldOrAWrongPasswordStaysOnTheLoginScreen() {
        openLogin()
        tapLogIn("ann.lee@example.com", "")
        // An empty password is caught on the screen itself, as an error on the password field.
        assertEquals(emptyFieldError(R.string.password), onScreen<TextInputLayout>(R.id.passwordTextInputLayout).error.toString())

        tapLogIn("ann.lee@example.com", "wrong")
        at(R.id.warningDialog)
        // A wrong password opens the warning dialog with the server's message, and no valid user
        // is stored.
        assertEquals("Invalid e-mail or password", navController.currentBackStackEntry?.arguments?.getString("description"))
        assertNull(Realm.getDefaultInstance().loadValidUser())
    }

    @Test
    fun aFingerprintLogsInWithTheCredentialsOfTheLastPasswordLogin() {
        // The device reports fingerprint hardware, one enrolled fingerprint and a secure keyguard,
        // so the login screen can offer the sensor.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val sensor: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        openLogin()
        // The password login comes first so that credentials exist for the fingerprint to use
        // later.
        tapLogIn("ann.lee@example.com", "ann-secret-1")
        home()

        // The server ends that login; the login screen comes back and a finger on the sensor logs in.
        val ended = Realm.getDefaultInstance().loadValidUser()!!.token
        // The server revokes the stored token, ending that login.
        server.revokeToken(ended)
        activity.setUserInteracted(false)
        at(R.id.authFragment)
        runFor(200)
        sensor.authenticationSucceeds()
        // The fingerprint login succeeds once a stored user has a non-null token different from
        // the revoked one.
        runUntil { Realm.getDefaultInstance().loadValidUser()?.token.let { it != null && it != ended } }
        home()
    }

    // The steps a login asks for.
    private fun answerTheEula(button: Int) {
        bobLogsInAskedFor("eula")
        // Runs the page-load callbacks the WebView would make; the wait that follows needs the
        // button to become enabled before it is tapped.
        shadowOf(onScreen<WebView>(R.id.webView)).performSuccessfulPageLoadClientCallbacks()
        runUntil { onScreen<View>(button).isEnabled }
        onScreen<View>(button).performClick()
    }

    @Test
    fun anAcceptedEulaReachesTheServerAndTheLoginGoesOn() {
        answerTheEula(R.id.buttonAccept)
        home()
        // Accepting reaches the server as eulaAccepted true.
        assertTrue(bob().getBoolean("eulaAccepted"))
    }

    @Test
    fun aRejectedEulaCancelsTheLogin() {
        answerTheEula(R.id.buttonReject)
        at(R.id.warningDialog)
        assertEquals(activity.getString(R.string.login_cancelled_dialog_title),
            navController.currentBackStackEntry?.arguments?.getString("title"))
        // Rejecting removes the stored user, and the server's flag stays false.
        runUntil { Realm.getDefaultInstance().loadValidUser() == null }
        assertFalse(bob().getBoolean("eulaAccepted"))
    }

    @Test
    fun aPageLoadEndingAfterTheEulaIsLeftIsIgnored() {
        bobLogsInAskedFor("eula")
        runFor(600)
        // The WebView is kept so its callbacks can be made after its screen has been left.
        val page = onScreen<WebView>(R.id.webView)
        activity.onBackPressed()
        runUntil { navController.currentDestination?.id != R.id.eulaFragment }
        runFor(100)
        // The page's last callbacks, as the loading WebView makes them.
        page.webChromeClient!!.onProgressChanged(page, 100)
        // The test passes as long as these late callbacks throw nothing.
        page.webViewClient.onPageFinished(page, page.url)
    }

    @Test
    fun aGivenContactMailReachesTheServer() {
        bobLogsInAskedFor("contactMail")
        runFor(600)
        onScreen<EditText>(R.id.textInputEditTextContactMail).setText("bob.office@example.com")
        onScreen<View>(R.id.buttonContactMailAction).performClick()
        runUntil { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().isNotEmpty() }
        // The address is confirmed in the AlertDialog that follows, through its positive button.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        home()
        // The address ends up in Bob's settings on the server.
        assertEquals("bob.office@example.com", bob().getJSONObject("settings").getString("contactEmailAddress"))
    }

    @Test
    fun aSkippedContactMailLeavesItUnsetAndTheLoginGoesOn() {
        bobLogsInAskedFor("contactMail")
        runFor(600)
        // With the field left empty the action button reads "later" and skips the step.
        assertEquals(activity.getString(R.string.later), onScreen<Button>(R.id.buttonContactMailAction).text.toString())
        onScreen<View>(R.id.buttonContactMailAction).performClick()
        home()
        // Past the time the login screen's reveal would run (it wrote to a view already gone).
        runFor(1000)
        // A skipped step leaves contactEmailAddress null on the server.
        assertTrue(bob().getJSONObject("settings").isNull("contactEmailAddress"))
    }

    @Test
    fun aDrawnSignatureReachesTheServerAsAPng() {
        bobLogsInAskedFor("signature")
        runFor(600)
        // drawOn both sends the touch stroke and puts its pixels on the pad's bitmap.
        drawOn(onScreen(R.id.signaturePad))
        onScreen<View>(R.id.buttonSignatureAction).performClick()
        runFor(600)
        onScreen<View>(R.id.approveButton).performClick()
        home()
        // The server stores the signature as Base64; decoded, it must be a readable PNG of 240 by
        // 120 pixels.
        val png = ImageIO.read(Base64.getDecoder().decode(bob().getString("signature")).inputStream())
        assertEquals(listOf(240, 120), listOf(png.width, png.height))
    }

    @Test
    fun passwordRecoveryAsksForAnAddressAndTheServerSendsTheMail() {
        openLogin()
        onScreen<View>(R.id.recoveryPasswordButton).performClick()
        at(R.id.recoveryPasswordDialog)
        runFor(100)
        // Asking for recovery with an empty address shows the empty-field error on the email
        // field.
        onScreen<View>(R.id.recoveryPassword).performClick()
        assertEquals(emptyFieldError(R.string.email), onScreen<TextInputLayout>(R.id.emailTextInputLayout).error.toString())

        onScreen<EditText>(R.id.textInputEditText).setText("bob.ray@example.com")
        onScreen<View>(R.id.recoveryPassword).performClick()
        at(R.id.warningDialog)
        assertEquals("A recovery e-mail was sent to bob.ray@example.com", navController.currentBackStackEntry?.arguments?.getString("title"))
        // The server records each recovery mail's address in its "recoveryMails" list, here only
        // Bob's.
        assertEquals("[\"bob.ray@example.com\"]", server.list("recoveryMails").toString())
    }
}
