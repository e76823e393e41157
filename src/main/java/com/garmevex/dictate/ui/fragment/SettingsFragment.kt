/*
 * Shows the user's settings as one sectioned list and turns taps on its rows into navigation,
 * dialogs and toggles, working through three presenters and a router. onCreate injects the
 * dependencies and attaches the presenters and the router to this fragment. onViewCreated asks for
 * the settings, and the presenter answers through showLoading, showSettings or one of the error
 * callbacks. showSettings and showUpdateDone rebuild the list with populateSettings, whose row
 * order the two click listeners rely on when they map adapter positions to actions. isEditMode and
 * isWaiting gate header taps, and currentDialog holds the single dialog this screen keeps open.
 */
package com.garmevex.dictate.ui.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.task.adapter.SettingsAdapter
import com.garmevex.dictate.core.list.item.HeaderSettingItem
import com.garmevex.dictate.core.list.item.SelectorSettingItem
import com.garmevex.dictate.core.list.item.SettingItem
import com.garmevex.dictate.core.list.item.TextSettingItem
import com.garmevex.dictate.core.list.item.ToggleSettingItem
import com.garmevex.dictate.core.list.item.TwoLinesSettingItem
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.core.navigation.SettingsRouter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.core.util.BitmapUtils
import com.garmevex.dictate.util.ClearableFragment
import com.garmevex.dictate.util.DeviceUtils
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.device.DeviceInfo
import com.garmevex.dictate.di.component.DaggerSettingsComponent
import com.garmevex.dictate.di.component.SettingsComponent
import com.garmevex.dictate.di.module.ApiModule
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.di.module.UserModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.request.DevelopMode
import com.garmevex.dictate.rules.domain.request.checkDevelopMode
import com.garmevex.dictate.rules.presenter.ContactMailPresenter
import com.garmevex.dictate.rules.presenter.SettingsPresenter
import com.garmevex.dictate.rules.presenter.SignaturePresenter
import com.garmevex.dictate.ui.dialog.PriorityDialog
import com.garmevex.dictate.ui.view.custom.StickyLayoutManagerWrapper
import javax.inject.Inject

class SettingsFragment : BaseDictateFragment(),
    SettingsPresenter.SettingsView,
    SignaturePresenter.SignatureView,
    ContactMailPresenter.ContactMailView,
    ClearableFragment {

    @Inject
    lateinit var settingsPresenter: SettingsPresenter

    @Inject
    lateinit var signaturePresenter: SignaturePresenter

    @Inject
    lateinit var contactMailPresenter: ContactMailPresenter

    @Inject
    lateinit var settingsRouter: SettingsRouter

    private var intercomEnabled = false

    private var isWaiting = false

    private var currentDialog: AlertDialog? = null

    private var isEditMode = false

    private val location = IntArray(2)

    private val appVersionInfo = Pair("1.16.2", "com.example.dictation")

    private val headerClickListener = View.OnClickListener { view ->
        // Ignore taps while logging out or while a previous tap is still handled
        if (isEditMode || isWaiting) return@OnClickListener
        val position = view.tag as? Int ?: return@OnClickListener
        isWaiting = true
        view.getLocationOnScreen(location)
        // populateSettings always adds the logout row last, so the last adapter position is that
        // row, and the About and User manual rows are the two above it. With no adapter attached
        // this is -1, which no tag matches.
        val lastPosition =
            (requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).adapter?.itemCount ?: 0) - 1
        // 1 to 3 and 8 to 10 are fixed positions: the dictation and account sections keep the
        // sizes their string arrays give them. Position 10 is the pin row only when it is shown.
        val user = settingsPresenter.user
        when (position) {
            1 -> {
                // The result observer is registered before navigating, so the priority picked in
                // the dialog reaches updatePriority together with this device's name.
                DialogHelper.observeResult(findNavController(), viewLifecycleOwner, Observer<Int> {
                    settingsPresenter.updatePriority(it, DeviceInfo.getDeviceName(context))
                }, PriorityDialog.resultKey())
                // Passes the tap's screen coordinates from location and the current priority, or 0
                // when no user is loaded.
                findNavController().navigate(SettingsFragmentDirections.actionToPriority(location[0], location[1], user?.priority ?: 0))
            }
            2 -> {
                findNavController().navigate(SettingsFragmentDirections.actionToGroup(location[0], location[1], false))
                // This must come after navigate: only then is the current back stack entry the
                // card just opened, not this fragment's entry.
                showStoredUserWhenClosed()
            }
            3 -> {
                findNavController().navigate(SettingsFragmentDirections.actionToDocumentType(location[0], location[1],
                    user?.group?.id ?: -1, user?.documentType?.id ?: -1, false))
                showStoredUserWhenClosed()
            }
            8 -> showContactMailFragment()
            9 -> showSignatureFragment()
            // Uses the same condition under which populateSettings keeps the pin row, so a tap at
            // 10 opens the flow only when that row is really there.
            10 -> if (user?.securityPin != null || user?.userSettings?.allowSecurityPin == true) openSecurityPinFlow()
            // when takes the first branch that matches, so the fixed positions above win over
            // these three if their values ever coincide.
            lastPosition - 2 -> findNavController().navigate(SettingsFragmentDirections.actionToAbout())
            lastPosition - 1 -> findNavController().navigate(SettingsFragmentDirections.actionToUserManualList())
            lastPosition -> logOutUser()
        }
        isWaiting = false
    }

    /**
     * Taps here flip toggles; nothing happens when the tag is not an Int or when the user or its
     * settings are not loaded.
     */
    private val itemClickListener = View.OnClickListener { view: View ->
        val position = view.tag as? Int ?: return@OnClickListener
        val user = settingsPresenter.user ?: return@OnClickListener
        val userSettings = user.userSettings ?: return@OnClickListener
        // Hidden rows shift the positions of the toggles below them
        val pinHidden = if (user.securityPin == null && !userSettings.allowSecurityPin) 1 else 0
        val hiddenBeforeDarkMode = (if (!intercomEnabled) 1 else 0) + pinHidden
        val toggleNotificationsPosition = 5
        // Worked example: with Intercom on and the pin row shown, dark mode is at 14 and confirm
        // upload at 15. With Intercom off and the pin row hidden, dark mode is at 12 and confirm
        // upload at 13, or at 12 when dark mode is not supported.
        val toggleConfirmUploadPosition = 15 - hiddenBeforeDarkMode -
            (if (!FeatureFlags.isDarkModeSupported()) 1 else 0)
        val toggleDarkModePosition = 14 - hiddenBeforeDarkMode
        when (position) {
            toggleNotificationsPosition -> {
                settingsPresenter.toggleReceiveNotifications()
            }

            toggleConfirmUploadPosition -> {
                toggleConfirmUpload()
            }

            toggleDarkModePosition -> {
                toggleDarkMode()
            }
        }
    }

    override fun getLayoutResId() = R.layout.fragment_settings

    private fun initIntercomState() {
        intercomEnabled = FeatureFlags.isIntercomEnabled()
    }

    /**
     * Built on first access, which is the inject call at the start of onCreate, from the app
     * component that ComponentProvider returns for this fragment.
     */
    private val settingsComponent: SettingsComponent by lazy {
        DaggerSettingsComponent.builder()
            .appComponent(ComponentProvider.componentOf(this).appComponent())
            .documentTypeModule(DocumentTypeModule())
            .apiModule(ApiModule())
            .userModule(UserModule())
            .build()
    }

    /**
     * Does nothing while the presenter has no user. On the first call it sets up the RecyclerView,
     * its divider and its adapter. On later calls it refills the existing adapter in the same
     * order, so the divider is added only once.
     */
    private fun populateSettings() {
        settingsPresenter.user?.run {
            // Header section
            val topItems = resources.getStringArray(R.array.settings_header)
                .mapIndexed { index, title ->
                    HeaderSettingItem(index, title)
                }
            // Dictations section
            val priorities = resources.getStringArray(R.array.priorities)
            // Priority is 1-based: with a priority of 2 the text is priorities[1]. A priority of 0
            // gives null, and the row then shows the select_priority text.
            val defaultPriorityValue = getPriorityText(priorities, priority) ?: resources.getString(R.string.select_priority)
            // Index 0 is the priority row and index 1 the group row; every later index becomes a
            // document type row.
            val dictations = resources.getStringArray(R.array.dictation_settings).mapIndexed { index, dictationText ->
                when (index) {
                    0 -> SelectorSettingItem(index, dictationText, defaultPriorityValue,
                                resources.getString(R.string.select_priority))
                    1 -> SelectorSettingItem(index,dictationText, this.group?.name, resources.getString(R.string.select_group))
                    else -> SelectorSettingItem(index, dictationText,this.documentType?.title, resources.getString(R.string.select_document_type))
                }
            }
            // Notifications section
            val notificationSettings = resources.getStringArray(R.array.notification_settings).mapIndexed { index, label ->
                ToggleSettingItem(index, label, this.userSettings?.notifyPendingApproval ?: false)
            }
            // My account section
            val myAccountSettings = resources.getStringArray(R.array.my_account).mapIndexed { index, title ->
                when (index) {
                    0 -> {
                        // An empty string is shown when the user has no email.
                        val email = settingsPresenter.user?.email ?: ""
                        TwoLinesSettingItem(index, title, email)
                    }
                    1 -> {
                        // When isNullOrEmpty is false the address is non-null, which is what the
                        // two !! below rely on.
                        val emailConfigured = if (this.userSettings?.contactEmailAddress.isNullOrEmpty())
                            resources.getString(R.string.configure)
                        else
                            this.userSettings!!.contactEmailAddress!!
                        TwoLinesSettingItem(index, title, emailConfigured, false)
                    }
                    // Rows 2 and 3 both show the configure text as their second line.
                    2, 3 -> TwoLinesSettingItem(index, title, resources.getString(R.string.configure), false)
                    // Row 4 has an empty title and shows its label as the second line.
                    4 -> TwoLinesSettingItem(index, "", title)
                    else -> TwoLinesSettingItem(index, title)
                }
            }.toMutableList()

            val base = 0
            // A missing userSettings counts as not allowed. Removing index 3 moves every later
            // account row up by one, which the pinHidden offset in itemClickListener accounts for.
            if (this.securityPin == null && this.userSettings?.allowSecurityPin != true) {
                // Remove pin from my account section
                myAccountSettings.removeAt(3)
            }

            val isDarkModeSupported = FeatureFlags.isDarkModeSupported()
            // off is 1 when dark mode is supported and 0 otherwise, so the app rows get ids 1, 2,
            // 3 and so on in the first case and 0, 1, 2 in the second.
            val off = if (isDarkModeSupported) base + 1 else base
            // App Information section

            val appSettings = resources.getStringArray(R.array.app_settings).mapIndexed { index, labelText ->
                when (index) {
                    0 -> {
                        // In develop mode the version text gets the develop mode description
                        // appended after " - ".
                        val versionText = if (DevelopMode.instance.enabled)
                            DeviceUtils.versionText(requireContext()) + " - " + checkDevelopMode()
                        else
                            DeviceUtils.versionText(requireContext())

                        TwoLinesSettingItem(off + index, labelText, versionText)
                    }
                    1 -> {
                        TwoLinesSettingItem(off + index, "", labelText)
                    }
                    else -> {
                        TwoLinesSettingItem(off + index, labelText)
                    }
                }
            }.toMutableList<SettingItem>()

            // Add Intercom section
            if (intercomEnabled) {
                val intercomItem = TwoLinesSettingItem(2, "",
                        resources.getString(R.string.intercom_text))
                // This is appended after the pin row is removed, so the Intercom row always ends
                // the account section.
                myAccountSettings.add(intercomItem)
            }
            var incOffset = 0
            if (isDarkModeSupported) {
                // The file name and key must match the ones toggleDarkMode writes.
                val isForced = requireContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                        .getBoolean("forceDarkMode", false)
                // Dark mode goes first, and incOffset then puts confirm upload right after it.
                // With support the order is dark mode at 0 and confirm upload at 1; without
                // support confirm upload is at 0.
                appSettings.add(0, ToggleSettingItem(0,
                        resources.getString(R.string.dark_mode), isForced))
                incOffset = incOffset + 1
            }

            // Add confirm upload toggle
            appSettings.add(incOffset, ToggleSettingItem(0,
                    resources.getString(R.string.confirm_send_upload),
                    this.confirmUploadEnabled))

            // Add Log Out button
            val logout = TextSettingItem(0, resources.getString(R.string.logout))

            // Add sections to adapter
            (requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).adapter as? SettingsAdapter)?.run {
                // Clears the rows and re-adds them in the same order as the first build, then
                // redraws everything with refreshAll.
                this.clearItems()
                this.addItem(topItems[0])
                dictations.forEach {
                    this.addItem(it)
                }
                this.addItem(topItems[1])
                notificationSettings.forEach {
                    this.addItem(it)
                }
                this.addItem(topItems[2])
                myAccountSettings.forEach {
                    this.addItem(it)
                }
                this.addItem(topItems[3])
                appSettings.forEach {
                    this.addItem(it)
                }
                this.addItem(logout)
                this.refreshAll()
            } ?: run {
                requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).apply {
                    // This branch runs only while no SettingsAdapter is attached, so the
                    // fixed-size flag and the divider are set up a single time.
                    setHasFixedSize(true)
                    val dividerDistance = resources.getDimensionPixelOffset(R.dimen.settings_divider_distance)
                    addItemDecoration(
                        DividerItemDecoration(
                            requireContext(),
                            R.drawable.recycler_view_settings_divider,
                            dividerDistance
                        )
                    )
                }
                SettingsAdapter(headerClickListener, itemClickListener).apply {
                    // Stable ids let the adapter match rows across rebuilds by the ids given to
                    // the items above.
                    setHasStableIds(true)
                    // Dictations section
                    this.addItem(topItems[0])
                    dictations.forEach {
                        this.addItem(it)
                    }
                    // Notifications section
                    this.addItem(topItems[1])
                    notificationSettings.forEach {
                        this.addItem(it)
                    }
                    // My account section
                    this.addItem(topItems[2])
                    myAccountSettings.forEach {
                        this.addItem(it)
                    }
                    // App Information section
                    this.addItem(topItems[3])
                    appSettings.forEach {
                        this.addItem(it)
                    }
                    this.addItem(logout)
                    // The adapter is attached first, and the sticky layout manager is then built
                    // around this same adapter instance.
                    requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).adapter = this
                    // Assumes the RecyclerView's default animator. With change animations off,
                    // refreshed rows are redrawn without a change animation.
                    requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).layoutManager = StickyLayoutManagerWrapper(requireContext() ,this)
                    (requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).itemAnimator as SimpleItemAnimator)
                        .supportsChangeAnimations = false
                }
            }
        }
    }

    /**
     * Returns the label for a 1-based priority, or null when it is out of range. With three
     * labels, 3 gives priorities[2] and both 0 and 4 give null.
     */
    private fun getPriorityText(priorities: Array<String>, userPriority: Int): String? {
        val index = userPriority - 1
        if (index < 0 || index > priorities.lastIndex) return null
        return priorities[index]
    }

    /** The group and document type cards store the user's choice: the list shows it once the card just opened closes. */
    private fun showStoredUserWhenClosed() {
        findNavController().currentBackStackEntry?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) settingsPresenter.showStoredUser()
        })
    }

    /**
     * A pull forces a fresh fetch. The spinner stops when showSettings calls hideRefreshIndicator.
     */
    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {
            setColorSchemeResources(
                R.color.progressBarPrimary,
                R.color.colorAccentSecondary,
                R.color.colorAccentQuaternary
            )
            setOnRefreshListener { // fetch user settings
                settingsPresenter.loadSettings(forceFetch = true)
            }
        }
    }

    /**
     * Makes this screen's toolbar the activity's action bar and shows the up arrow, which
     * onOptionsItemSelected handles as home.
     */
    private fun setupToolbar() {
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(requireView().findViewById<Toolbar>(ViewIds.settingsToolbar))

        activity.supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Writes the bitmap to a file and passes the callback's result to updateSignature. The outcome
     * comes back through onSignatureUpdateSaved or onSignatureUpdateError.
     */
    private fun saveSignature(bitmap: Bitmap) {
        BitmapUtils.saveToFile(bitmap) {
            signaturePresenter.updateSignature(it)
        }
    }

    private fun showSignatureFragment() {
        // A tag left over from an earlier picker is cleared before opening, and cleared again when
        // the picker returns. A null bitmap means nothing is saved.
        DialogHelper.clearFragmentTag(this, SignatureFragment.getTag())

        settingsRouter.pickSignature(this) { bitmap ->
            DialogHelper.clearFragmentTag(this@SettingsFragment, SignatureFragment.getTag())
            bitmap ?: return@pickSignature

            saveSignature(bitmap = bitmap)
        }
    }

    private fun showContactMailFragment() {
        // The current address, which may be null, is handed to the picker.
        val contactMail = settingsPresenter.user?.userSettings?.contactEmailAddress
        DialogHelper.clearFragmentTag(this, ContactMailFragment.getTag())

        settingsRouter.pickContactMail(contactMail, this) { fieldValue ->
            fieldValue ?: return@pickContactMail

            // Null or blank input is ignored and leaves the tag in place. Only a non-blank address
            // clears the tag and is sent to the presenter.
            if (fieldValue.isNotBlank()) {
                DialogHelper.clearFragmentTag(this@SettingsFragment, ContactMailFragment.getTag())
                contactMailPresenter.updateContactMail(fieldValue)
            }
        }
    }

    private fun logOutUser() {
        // Edit mode is set before the request, so header taps are ignored until showErrorDialog
        // turns it off again after a failed logout.
        setEditMode(true)
        settingsPresenter.logOutUser()
    }

    private fun showLoginScreen() {
        dialogHelper.navigateToSplashWithSuccessfully(true, true)
    }

    /**
     * Shows an error dialog one second later, once the fragment is still added. Only one dialog is
     * kept open at a time, and it cannot be cancelled. "Try again" runs onRetry.
     */
    private fun showErrorDialog(error: ErrorMessage, onRetry: () -> Unit) {
        try {
            // Handler() posts to the looper of the calling thread, and the ready check inside runs
            // a second later.
            Handler().postDelayed({
                if (ready()) {
                    // For codes other than 600 to 602 this evaluates to the code itself, but only
                    // the 600 to 602 branch below uses messageTitle.
                    val messageTitle = when (error.code) {
                        600 -> {
                            R.string.unknown_error
                        }
                        601 -> {
                            R.string.internet_error
                        }
                        602 -> {
                            R.string.connection_timeout
                        }
                        else -> { error.code }
                    }
                    val messageBody = when (error.code) {
                        // Only 600 passes the code as a format argument; 601 and 602 use their
                        // string as it is.
                        600, 601, 602 -> {
                            if (error.code == 600) {
                                resources.getString(messageTitle, error.code)
                            } else {
                                resources.getString(messageTitle)
                            }
                        }
                        else -> {
                            when (error.code) {
                                // A 429 shows only the server message. Any other code, such as
                                // 500, shows the message, a line break and the error_code text
                                // formatted with 500.
                                429 -> {
                                    error.message
                                }
                                else -> {
                                    val errorMessage =
                                        String.format(resources.getString(R.string.error_code), error.code)
                                    "${error.message}\n$errorMessage"
                                }
                            }
                        }
                    }
                    // Turning edit mode off here lets header taps work again after a failed
                    // logout, before the user picks retry or cancel.
                    setEditMode(false)
                    // Any earlier dialog is dismissed first, so only one stays referenced in
                    // currentDialog.
                    currentDialog?.dismiss()
                    currentDialog = AlertDialog.Builder(requireContext(), R.style.AppDialog)
                        .setTitle(R.string.error_happen)
                        .setMessage(messageBody)
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            currentDialog?.dismiss()
                            currentDialog = null
                        }
                        .setPositiveButton(R.string.try_again) { _, _ ->
                            currentDialog?.dismiss()
                            currentDialog = null
                            onRetry()
                        }
                        .setCancelable(false)
                        .show()
                }
            }, 1000)
        } catch (e1: Exception) {
            // Only exceptions thrown while posting are logged here; failures inside the delayed
            // block are not caught by this try.
            LoggerDelegate.emitter?.invoke(e1)
        }
    }

    /**
     * The list is rebuilt once the signature is saved.
     */
    override fun onSignatureUpdateSaved() {
        showUpdateDone()
    }

    override fun onUserContactMailSaved() {
        showUpdateDone()
        // The list is rebuilt first. The confirmation dialog is skipped when the fragment no
        // longer has a context.
        context?.let {
            currentDialog?.dismiss()
            currentDialog = AlertDialog.Builder(it, R.style.AppDialog)
                .setTitle(R.string.contactEmail_dialog_confirmation_title)
                .setMessage(R.string.contactEmail_dialog_confirmation_message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    currentDialog?.dismiss()
                    currentDialog = null
                }
                .setCancelable(false)
                .show()
        }
    }

    override fun onUserContactMailUpdateError(errorMessage: ErrorMessage) {
        // Try again calls the presenter's retry, which repeats the failed contact mail update.
        showErrorDialog(errorMessage, contactMailPresenter::retry)
    }

    override fun onSignatureUpdateError(errorMessage: ErrorMessage) {
        // Try again calls the signature presenter's retry.
        showErrorDialog(errorMessage, signaturePresenter::retry)
    }

    /**
     * Clears any stale pin tag before observing, and again when the result arrives. The info
     * dialog appears only when the pin was removed.
     */
    private fun openSecurityPinFlow() {
        DialogHelper.clearFragmentTag(this, RegisterSecurityPinFragment.tag)

        settingsRouter.observePinRemoval(this) { wasRemoved ->
            DialogHelper.clearFragmentTag(this, RegisterSecurityPinFragment.tag)
            if (wasRemoved) {
                dialogHelper.showInfoDialog(
                    resources.getString(R.string.security_pin),
                    resources.getString(R.string.your_pin_has_been_removed)
                )
            }
        }
    }

    /**
     * Reports the SDK level as a string, for example "33".
     */
    override fun systemVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    override fun estimateAppFileSize(): Long {
        return DeviceInfo.appFileSize(requireContext())
    }

    /**
     * Returns the fixed version and package pair held in appVersionInfo.
     */
    override fun getAppInfo(): Pair<String, String> {
        return appVersionInfo
    }

    /**
     * Also guards the delayed error dialog, so it is not shown after the fragment is removed.
     */
    override fun ready(): Boolean {
        return isAdded
    }

    override fun pushToken(): String {
        return firebaseToken
    }

    /**
     * Stores this screen's state under TAG before navigating back through dialogHelper itself.
     */
    override fun onBackPressed(): Boolean {
        updateSavedStateHandle(tag = TAG)
        dialogHelper.navigateBack()
        return false
    }

    override fun showLoading() {
        // Loading shows the error container and the progress bar together and hides the list and
        // both message views.
        requireView().findViewById<LinearLayout>(ViewIds.containerErrorView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.warningView).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.startViewView).visibility = View.GONE
    }

    override fun showSyncError() {
        // Sync errors are not shown on this screen
    }

    /**
     * The views are switched only when the list is not already visible, but the rows are rebuilt
     * on every call.
     */
    override fun showSettings() {
        hideRefreshIndicator()
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility != View.VISIBLE) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.containerErrorView).visibility = View.GONE
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.warningView).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.startViewView).visibility = View.GONE
        }
        populateSettings()
    }

    /**
     * Goes to the login screen after 300 ms, and only if the fragment is still added by then.
     */
    override fun showUserLoadError() {
        try {
            Handler().postDelayed({
                if (isAdded) showLoginScreen()
            }, 300)
        } catch (e1: Exception) {
            LoggerDelegate.emitter?.invoke(e1)
        }
    }

    /**
     * Handled the same way as a failed user load: after 300 ms the login screen is shown if the
     * fragment is still added.
     */
    override fun showInvalidToken() {
        try {
            Handler().postDelayed({
                if (isAdded) showLoginScreen()
            }, 300)
        } catch (e1: Exception) {
            LoggerDelegate.emitter?.invoke(e1)
        }
    }

    override fun showUserLogout() {
        showLoginScreen()
    }

    override fun showUserLogoutError(errorMessage: ErrorMessage) {
        // Try again runs logOutUser again, which turns edit mode back on.
        showErrorDialog(errorMessage, ::logOutUser)
    }

    override fun showUpdateDone() {
        // Any successful update rebuilds the whole list from the presenter's user.
        populateSettings()
    }

    private fun toggleConfirmUpload() {
        settingsPresenter.toggleConfirmUpload()
    }

    /**
     * Flips the stored flag that populateSettings reads for the toggle. When the stored value is
     * false, true is written and night mode is forced on; when it is true, night mode is forced
     * off. AppCompat applies the new default mode to running activities.
     */
    private fun toggleDarkMode() {
        if (!FeatureFlags.isDarkModeSupported()) return

        val sharedPrefs = requireActivity().getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val isForced = sharedPrefs.getBoolean("forceDarkMode", false)

        sharedPrefs.edit().putBoolean("forceDarkMode", !isForced).apply()

        val nightMode = if (!isForced)
            AppCompatDelegate.MODE_NIGHT_YES
            else
            AppCompatDelegate.MODE_NIGHT_NO
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * While editMode is true, header taps are ignored and the adapter is told through setLogoutVisible.
     */
    private fun setEditMode(editMode: Boolean) {
        isEditMode = editMode

        (requireView().findViewById<RecyclerView>(ViewIds.settingsRecyclerView).adapter as? SettingsAdapter)?.run {
            setLogoutVisible(editMode)
        }
    }

    /**
     * Stops the pull-to-refresh spinner if it is running.
     */
    private fun hideRefreshIndicator() {
        if (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Same steps as onBackPressed, but returns true to mark the menu item as handled.
            android.R.id.home -> {
                updateSavedStateHandle(tag = TAG)
                dialogHelper.navigateBack()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The settings are requested before the toolbar and refresh setup; the answer arrives
        // through showLoading or showSettings.
        settingsPresenter.loadSettings(forceFetch = false)

        setHasOptionsMenu(true)
        setupToolbar()
        setupSwipeRefresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before attachView, because the presenters are lateinit and would
        // throw if used first.
        settingsComponent.inject(this)

        super.onCreate(savedInstanceState)

        AnalyticsTracker.trackScreen(requireActivity(), "Settings screen")

        // Read here, before any populateSettings call, because both the list layout and the toggle
        // positions depend on it.
        initIntercomState()

        settingsPresenter.attachView(this)
        signaturePresenter.attachView(this)
        contactMailPresenter.attachView(this)

        settingsRouter.attach(this)
    }

    /**
     * Dismisses the open dialog and clears currentDialog before destroying the settings presenter.
     */
    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        settingsPresenter.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * The class name serves as the fragment tag, the saved state tag and the result key.
         */
        private val TAG = SettingsFragment::class.java.name
        fun getTag() = TAG
        fun resultKey(): String = TAG
        fun navigationId(): Int = R.id.settingsFragment
    }
}
