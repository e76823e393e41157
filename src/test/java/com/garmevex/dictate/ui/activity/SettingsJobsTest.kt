/*
 * Robolectric tests that drive the settings screen of the home activity against a stub server,
 * checking what the screen shows and what reaches the server's JSON records and the Realm user
 * stored on the device. Each test starts with openSettings; rows are then reached through row(),
 * which scrolls the list and waits for a bound holder, because off-screen rows have no view.
 * Picker cards are dialog windows, so cardRow and pick search the latest ShadowDialog instead of
 * the activity. Helpers wait with runUntil instead of asserting at once, because navigation,
 * server replies and layout land after the click returns. Tests change server records in place to
 * simulate changes made on the server side.
 */
package com.garmevex.dictate.ui.activity

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chaos.view.PinView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.repository.loadValidUser
import com.garmevex.dictate.rules.domain.repository.matchSecurityPin
import com.garmevex.dictate.util.aboutAddress
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer.Companion.objects
import java.util.Base64

/**
 * The settings screen's jobs, from HomeActivity through the home toolbar's settings button, against
 * the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : HomeJobTest() {
    // The rows of Ann's settings (a PIN allowed, no Intercom).
    private val priority = 1
    private val group = 2
    private val documentType = 3
    /**
     * These are adapter positions, not ids, so the gaps are rows these tests don't touch. Adding a
     * settings row above any of them shifts every later constant.
     */
    private val notifications = 5
    private val contactMail = 8
    private val signature = 9
    private val securityPin = 10
    private val darkMode = 13
    private val confirmUpload = 14
    private val about = 16
    private val userManuals = 17
    private val logOut = 18

    /**
     * A getter, so each use reads the server's current record for user id 1 and sees changes the
     * app has sent. first throws if that user is missing.
     */
    private val ann get() = server.users().first { it.getInt("id") == 1 }

    /** Ann logs in, the app starts, and the home toolbar's settings button opens Settings. */
    private fun openSettings() {
        launchAs()
        // Opens Settings from home; settingsList then holds until the list is filled.
        activity.findViewById<View>(R.id.configButton).performClick()
        settingsList()
    }

    private fun settingsList(): RecyclerView {
        // Waits for both conditions because the fragment can be current before its adapter has
        // items. A missing view or an adapter counts as zero and keeps waiting.
        runUntil {
            navController.currentDestination?.id == R.id.settingsFragment &&
                (activity.findViewById<RecyclerView>(R.id.settingsRecyclerView)?.adapter?.itemCount ?: 0) > 0
        }
        return activity.findViewById(R.id.settingsRecyclerView)
    }

    private fun row(position: Int): View = settingsList().let { list ->
        list.scrollToPosition(position)
        lateinit var row: View
        runUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.also { row = it } != null }
        row
    }

    private fun rowText(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    private fun open(position: Int, destination: Int) {
        // Taps the row, then waits for navigation to reach the given destination id.
        row(position).performClick()
        runUntil { navController.currentDestination?.id == destination }
    }

    /** The row of a picker card (a dialog window) once the card shows it. */
    private fun cardRow(listId: Int, position: Int): View {
        lateinit var row: View
        runUntil {
            // Before the card shows there is no dialog, or its holder isn't bound yet. Either
            // makes the chain null, which counts as not ready.
            ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(listId)
                ?.findViewHolderForAdapterPosition(position)?.itemView?.also { row = it } != null
        }
        return row
    }

    /** Picks a card's row and waits until the card has closed and the row shows [shown]. */
    private fun pick(listId: Int, position: Int, settingsRow: Int, shown: String) {
        // Waiting for both the return to Settings and the new text keeps the check from passing on
        // the old text while the card closes.
        cardRow(listId, position).performClick()
        runUntil {
            navController.currentDestination?.id == R.id.settingsFragment && rowText(settingsRow, R.id.setting_selected) == shown
        }
    }

    /** The view once the screen just reached has made it. */
    private fun <T : View> find(id: Int): T {
        // The view may not exist yet just after navigation. A null result keeps the wait going,
        // and the second lookup returns the same view.
        runUntil { activity.findViewById<T>(id) != null }
        return activity.findViewById(id)
    }

    private fun toolbar(id: Int = R.id.toolbar): Toolbar = find(id)

    private fun upArrow(toolbar: Toolbar): View {
        // Toolbar exposes no getter for its navigation button, so this searches for the
        // ImageButton child whose drawable is the very same object as navigationIcon (===). first
        // throws if there is none.
        runUntil { toolbar.navigationIcon != null }
        return (0 until toolbar.childCount).map(toolbar::getChildAt)
            .first { it is ImageButton && it.drawable === toolbar.navigationIcon }
    }

    private fun menuItem(id: Int) = toolbar().let { toolbar ->
        runUntil { toolbar.menu.findItem(id) != null }
        toolbar.menu.findItem(id)
    }

    @Test
    fun theSettingsShowAndAPullRefreshesThem() {
        openSettings()
        assertEquals("High", rowText(priority, R.id.setting_selected))
        assertEquals("Cardiology", rowText(group, R.id.setting_selected))
        assertEquals("Referral letter", rowText(documentType, R.id.setting_selected))
        assertTrue(row(notifications).findViewById<Switch>(R.id.switch_button).isChecked)
        assertEquals("ann.office@example.com", rowText(contactMail, R.id.setting_description))
        // The device is reported with the app's version.
        runUntil { server.list("devices").objects().any { it.optInt("userId") == 1 && it.optString("appVersion") == "1.16.2" } }

        // The next pull should show "Urgent", the label the app shows for priority 3.
        // aDefaultPriorityPickedIsKept relies on the same pairing.
        ann.put("priority", 3)
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // What a finished pull calls (Robolectric draws no gesture): the layout's refresh listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Setting the flag first means the later wait on !isRefreshing proves the app itself
        // cleared it after reloading.
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        runUntil { !layout.isRefreshing && rowText(priority, R.id.setting_selected) == "Urgent" }
    }

    @Test
    fun rowsScrolledBackShowTheirOwnTextColour() {
        openSettings()
        // Scrolling to the last row and back to the first makes the list recycle holders and
        // rebind them. The loop then checks that rebound rows take the primary colour rather than
        // one left over from a holder's earlier row.
        row(logOut)
        row(priority)
        val primary = activity.getColor(R.color.colorAdapterTextPrimary)
        for (position in listOf(contactMail, signature, securityPin)) {
            assertEquals(primary, row(position).findViewById<TextView>(R.id.setting_title).currentTextColor)
        }
    }

    @Test
    fun theNotificationAndConfirmUploadTogglesChangeTheServer() {
        openSettings()
        // A tap turns the switch itself: the test waits for the user the app stores from the server's answer.
        row(notifications).performClick()
        // loadValidUser()!! throws if no user is stored, so this also requires the login to still
        // be valid.
        runUntil { Realm.getDefaultInstance().loadValidUser()!!.userSettings?.notifyPendingApproval == false }
        assertFalse(ann.getJSONObject("settings").getBoolean("notifyPendingApproval"))
        row(confirmUpload).performClick()
        runUntil { Realm.getDefaultInstance().loadValidUser()!!.confirmUploadEnabled }
        assertTrue(ann.getBoolean("confirmUploadEnabled"))
        // The switch follows the stored user, so it is polled rather than read at once.
        runUntil { row(confirmUpload).findViewById<Switch>(R.id.switch_button).isChecked }
        assertFalse(row(notifications).findViewById<Switch>(R.id.switch_button).isChecked)
    }

    @Test
    fun darkModeShowsTheScreenInNightColours() {
        openSettings()
        // A change of night mode recreates the activity. The old reference is kept so the next
        // wait can tell that the new one has arrived.
        val dayActivity = activity
        row(darkMode).performClick()
        // Checked at once after the click, so the default mode and the preference are set on the
        // click itself, before the recreation.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(app.getSharedPreferences("AppSettings", 0).getBoolean("forceDarkMode", false))
        // The activity comes back at night, on Settings.
        runUntil { activity !== dayActivity }
        settingsList()
        // Luminance runs from 0.0 for black to 1.0 for white. Below 0.1 counts as a dark ground
        // here, and above 0.6 counts as light text.
        val background = ((activity.findViewById<View>(R.id.settingsToolbar).parent as View).background as ColorDrawable).color
        assertTrue(ColorUtils.calculateLuminance(background) < 0.1)
        assertTrue(ColorUtils.calculateLuminance(row(darkMode).findViewById<TextView>(R.id.setting_title).currentTextColor) > 0.6)
        assertTrue(row(darkMode).findViewById<Switch>(R.id.switch_button).isChecked)

        // The recorder, opened from home at night: light texts on a dark ground.
        activity.onBackPressed()
        runUntil { navController.currentDestination?.id == R.id.homeFragment }
        // The home screen's floating button opens the recorder. The timer view is waited for
        // because it exists only once the recorder is showing.
        activity.findViewById<View>(R.id.fabButton).performClick()
        runUntil { activity.findViewById<View>(R.id.recorderTimerTextView) != null }
        val timer = activity.findViewById<TextView>(R.id.recorderTimerTextView)
        assertTrue(ColorUtils.calculateLuminance(((timer.parent as View).background as ColorDrawable).color) < 0.1)
        assertTrue(ColorUtils.calculateLuminance(timer.currentTextColor) > 0.6)
    }

    @Test
    fun aContactMailIsCheckedAndSaved() {
        openSettings()
        open(contactMail, R.id.contactMailFragment)
        runFor(600)
        val field = activity.findViewById<TextInputLayout>(R.id.textInputLayoutContactMail)
        // "ann.home" has no domain, so the app rejects it. It shows the invalid-email error and
        // stays on the same screen, and nothing is sent to the server.
        field.editText!!.setText("ann.home")
        activity.findViewById<View>(R.id.buttonContactMailAction).performClick()
        assertEquals(activity.getString(R.string.invalid_email), field.error.toString())
        assertEquals(R.id.contactMailFragment, navController.currentDestination?.id)

        field.editText!!.setText("ann.home@example.com")
        activity.findViewById<View>(R.id.buttonContactMailAction).performClick()
        runUntil { ann.getJSONObject("settings").optString("contactEmailAddress") == "ann.home@example.com" }
        runUntil { rowText(contactMail, R.id.setting_description) == "ann.home@example.com" }
    }

    @Test
    fun aSignatureDrawnReachesTheServerAndTheScreenCloses() {
        // Read before Settings opens, so the wait below compares against the server's value from
        // before any upload.
        val before = ann.getString("signature")
        openSettings()
        open(signature, R.id.signatureFragment)
        runFor(600)
        drawOn(activity.findViewById(R.id.signaturePad))
        activity.findViewById<View>(R.id.buttonSignatureAction).performClick()
        runFor(600)
        val preview = activity.findViewById<ImageView>(R.id.imageViewSignaturePreview)
        activity.findViewById<View>(R.id.approveButton).performClick()

        runUntil { ann.optString("signature") != before }
        runUntil { navController.currentDestination?.id == R.id.settingsFragment }
        // The server stores the signature as Base64 PNG bytes. Decoding them checks that the
        // uploaded image is 240 pixels wide.
        val png = Base64.getDecoder().decode(ann.getString("signature"))
        assertEquals(240, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        // The preview keeps the bitmap it shows (a redraw or a second approve uses it).
        assertFalse((preview.drawable as BitmapDrawable).bitmap.isRecycled)
    }

    private fun enterPins(first: String, second: String) {
        // find waits for the first pin view. The second view is then looked up directly, on the
        // basis that both come up with the same screen.
        find<PinView>(R.id.firstPinView).setText(first)
        activity.findViewById<PinView>(R.id.secondPinView).setText(second)
    }

    @Test
    fun aPinIsSetOnceBothEntriesMatch() {
        openSettings()
        open(securityPin, R.id.registerSecurityPinFragment)
        enterPins("1234", "4321")
        runFor(400)
        // With the two entries different, the first entry is cleared and nothing is saved on the
        // server.
        assertEquals("", activity.findViewById<PinView>(R.id.firstPinView).text.toString())
        assertTrue(ann.isNull("securityPin"))

        enterPins("1234", "1234")
        runUntil { navController.currentDestination?.id == R.id.settingsFragment }
        assertEquals("1234", ann.getString("securityPin"))
        assertTrue(matchSecurityPin("1234"))
    }

    @Test
    fun aPinIsDeletedWithItsNotice() {
        // Set on the server before login, so the app loads a user that already has a PIN.
        ann.put("securityPin", "1234")
        openSettings()
        open(securityPin, R.id.registerSecurityPinFragment)
        // The delete item is tapped through its action view.
        menuItem(R.id.menuDeleteSecurityPin).actionView!!.performClick()
        runUntil { navController.currentDestination?.id == R.id.warningDialog }
        // The warning dialog gets its text as the "description" argument of its back stack entry.
        assertEquals(activity.getString(R.string.your_pin_has_been_removed),
            navController.currentBackStackEntry?.arguments?.getString("description"))
        assertTrue(ann.isNull("securityPin"))
        assertFalse(matchSecurityPin("1234"))
    }

    @Test
    fun logOutOpensTheLogin() {
        openSettings()
        row(logOut).findViewById<View>(R.id.logout_frame).performClick()
        runUntil { navController.currentDestination?.id == R.id.authFragment }
        // Logging out removes the stored user and deletes the device record that has this
        // activity's Firebase token from the server.
        assertNull(Realm.getDefaultInstance().loadValidUser())
        assertTrue(server.list("devices").objects().none { it.optString("pushToken") == activity.firebaseToken })
    }

    @Test
    fun aRefusedConnectionShowsTheNoInternetError() {
        openSettings()
        // With the stub server closed, the logout request is refused. The app shows the
        // internet-error alert and keeps the stored user.
        server.close()
        row(logOut).findViewById<View>(R.id.logout_frame).performClick()
        runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(activity.getString(R.string.internet_error),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNotNull(Realm.getDefaultInstance().loadValidUser())
    }

    @Test
    fun aDefaultPriorityPickedIsKept() {
        openSettings()
        row(priority).performClick()
        // Picking row 2 of the priority card shows "Urgent" and stores priority 3 on the server
        // and in Realm.
        pick(R.id.recyclerView, 2, priority, "Urgent")
        assertEquals(3, ann.getInt("priority"))
        assertEquals(3, Realm.getDefaultInstance().loadValidUser()!!.priority)
    }

    @Test
    fun aGroupPickedShowsWithItsDocumentType() {
        openSettings()
        row(group).performClick()
        // The groups still in use: General Surgery, Cardiology, Oncology.
        pick(R.id.groupsRecyclerView, 0, group, "General Surgery")
        // Picking General Surgery sets group id 1 on the server, and the document type row changes
        // to that group's type.
        assertEquals(1, ann.getJSONObject("group").getInt("id"))
        assertEquals("Operation note", rowText(documentType, R.id.setting_selected))
    }

    @Test
    fun aGroupIsPickedAfterAChangeTheServerRefused() {
        openSettings()
        row(group).performClick()
        // Oncology goes out of use meanwhile: the server refuses it, and the card's warning reloads the groups.
        val oncology = cardRow(R.id.groupsRecyclerView, 2)
        server.list("groups").objects().first { it.getString("name") == "Oncology" }.put("old", true)
        oncology.performClick()
        // A lambda, so each call reads the latest dialog rather than one captured earlier.
        val card = { ShadowDialog.getLatestDialog() }
        runUntil { card().findViewById<View>(R.id.warningTextView).visibility == View.VISIBLE }
        card().findViewById<View>(R.id.warningTextView).performClick()
        // Tapping the warning reloads the groups. The card's refresh layout becoming visible again
        // marks the reloaded list, before a fresh pick.
        runUntil { card().findViewById<View>(R.id.swipeRefreshLayout).visibility == View.VISIBLE }
        pick(R.id.groupsRecyclerView, 0, group, "General Surgery")
    }

    @Test
    fun aDocumentTypePickedShows() {
        openSettings()
        row(documentType).performClick()
        // Row 2 of the card shows as "Discharge summary" and is stored as document type id 3.
        pick(R.id.documentTypeRecyclerView, 2, documentType, "Discharge summary")
        assertEquals(3, ann.getJSONObject("documentType").getInt("id"))
    }

    private fun openAbout() {
        openSettings()
        open(about, R.id.aboutFragment)
    }

    @Test
    fun aboutShowsItsPage() {
        openAbout()
        // The About screen's web view is expected to have loaded aboutAddress last.
        assertEquals(aboutAddress, shadowOf(find<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun theLicencesOpenFromAbout() {
        openAbout()
        // Called only to wait until the open-source item exists. performIdentifierAction then runs
        // that item as a tap would.
        menuItem(R.id.action_open_source)
        toolbar().menu.performIdentifierAction(R.id.action_open_source, 0)
        runUntil { navController.currentDestination?.id == R.id.openSourceFragment }
    }

    @Test
    fun aUserManualOpensAsPages() {
        openSettings()
        open(userManuals, R.id.userManualListFragment)
        val list = find<RecyclerView>(R.id.userManualRecyclerView)
        // Waiting for position 1 means both manual rows are bound before their titles are read.
        runUntil { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("Getting started", "Recording a dictation"), (0..1).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textViewUserManualTitle).text.toString()
        })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        runUntil { navController.currentDestination?.id == R.id.pdfViewerFragment }
        assertEquals("Getting started", toolbar().title)
        // The PDF viewer's first child is expected to hold two child views for this manual.
        assertEquals(2, (find<PDFView>(R.id.pdfView).getChildAt(0) as ViewGroup).childCount)
    }

    @Test
    fun settingsAreLeftByTheUpArrowAndByBack() {
        openSettings()
        // Leaves Settings by the up arrow, then opens it again from home so the back button can be
        // tested too.
        upArrow(toolbar(R.id.settingsToolbar)).performClick()
        runUntil { navController.currentDestination?.id == R.id.homeFragment }

        find<View>(R.id.configButton).performClick()
        settingsList()
        activity.onBackPressed()
        runUntil { navController.currentDestination?.id == R.id.homeFragment }
    }
}
