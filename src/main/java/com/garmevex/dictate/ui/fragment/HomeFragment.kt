/*
 * Runs the home screen: a tab pager of queue, draft and approval lists, a set of toolbar buttons,
 * and an embedded recorder navigation host on layouts that are not portrait-only. The host
 * activity drives it. applyState rebuilds the pager only when the enabled tabs change, and
 * updateDraftCount and updateTaskCount relabel tabs from counts that are kept in fields so they
 * survive a rebuild and saved state. Activity events such as sync start and end, completed syncs
 * and approval actions are passed to child fragments by type. onViewCreated restores saved values
 * before the state is applied, so the restored counts and page position feed the first pager
 * build.
 */
package com.garmevex.dictate.ui.fragment

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.helper.HomeViewState
import com.garmevex.dictate.ui.activity.HomeActivity
import com.garmevex.dictate.ui.adapter.viewPager.HomeViewPagerAdapter
import com.garmevex.dictate.ui.fragment.callback.ActivityCallback
import com.garmevex.dictate.ui.fragment.callback.ApprovalActions
import com.garmevex.dictate.ui.fragment.callback.ApprovalEvents
import com.garmevex.dictate.ui.fragment.callback.ApprovalTabsHost
import com.garmevex.dictate.ui.fragment.callback.TasksTabInterface
import com.garmevex.dictate.common.util.FeatureFlags
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.common.util.setListener
import com.garmevex.dictate.ui.view.custom.LockableViewPager
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Each forwarding override passes the call to child fragments of the matching interface.
 * childFragmentManager lists only children, so the call never reaches this fragment again.
 */
class HomeFragment : BaseDictateFragment(), TasksTabInterface, ApprovalActions,
    ApprovalTabsHost {

    /**
     * Set in onAttach only when the host context implements ActivityCallback; otherwise it stays
     * null and calls made through it are skipped.
     */
    private var callback: ActivityCallback? = null
    private var taskHistoryShowcaseShown = false
    /**
     * Found and cached once by refreshLogo, then reused by updateTaskHistoryButton.
     */
    private var logoView: ImageView? = null
    private fun setupButtons() {
        // Both buttons do nothing when the host is not a HomeActivity.
        requireView().requireViewById<ImageButton>(ViewIds.configButton).setOnClickListener {
            (activity as? HomeActivity)?.openSettings()
        }
        requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).setOnClickListener {
            (activity as? HomeActivity)?.openTaskHistory()
        }
        setupFab()
        setupRefreshButton()
    }

    /**
     * Returns null when there is no HomeActivity, presenter, user or userSettings; callers treat
     * null as "do not open" or as a graph without arguments.
     */
    private fun buildRecorderArgs(uuid: String?): Bundle? {
        val user = (activity as? HomeActivity)?.homePresenter?.user ?: return null
        val settings = user.userSettings ?: return null
        return Bundle().apply {
            putString("uuid", uuid)
            putBoolean("draftEnabled", settings.draftEnabled)
            putBoolean("medicalMode", settings.isMedicalMode)
            putBoolean("qrCodeEnabled", settings.qrCodeEnabled)
            putBoolean(
                "confirmUploadEnabled",
                user.confirmUploadEnabled
            )
        }
    }

    /**
     * With no NavHostFragment at navHostRecorder, the fault is logged and no navigation happens.
     */
    fun navigateToRecorder(uuid: String? = null) {
        val fragment = childFragmentManager.findFragmentById(R.id.navHostRecorder) as? NavHostFragment
            ?: run {
                LoggerDelegate.emitter?.invoke(IllegalStateException("navHostFragment not found"))
                return
            }
        val navController = fragment.findNavController()
        val topFragment = fragment.childFragmentManager.primaryNavigationFragment
        // Resetting the graph would restart the recorder, so it is skipped when a recorder for the
        // same uuid (null matches null) is already the primary fragment.
        if (topFragment is RecorderFragment && topFragment.uuid == uuid) return
        // setGraph starts the recorder graph again from its start destination with these
        // arguments; null arguments from buildRecorderArgs start it bare.
        navController.setGraph(R.navigation.nav_recorder_tablet, buildRecorderArgs(uuid))
        // dialogHelper keeps this controller until onDestroyView clears it.
        dialogHelper.setNavController(navController)
    }

    /**
     * Opens the recorder for uuid (null for a new recording): beside the lists where the layout has
     * the recorder host, otherwise as its own screen; a new sync runs once it closes.
     */
    fun openRecorder(uuid: String?, skipRevealEffect: Boolean = false, restoringFromStartup: Boolean = false) {
        if (!isPortraitOnly()) {
            navigateToRecorder(uuid)
            return
        }
        // The flags come back out of the same bundle keys buildRecorderArgs writes, so both
        // recorder paths read the user settings the same way. Without settings nothing opens.
        val args = buildRecorderArgs(uuid) ?: return
        dialogHelper.openRecorder(
            uuid,
            skipRevealEffect,
            restoringFromStartup,
            args.getBoolean("draftEnabled"),
            args.getBoolean("medicalMode"),
            args.getBoolean("qrCodeEnabled"),
            args.getBoolean("confirmUploadEnabled"),
            viewLifecycleOwner,
            Observer { callback?.setUserInteracted(false) }
        )
    }

    /** A sync began: the queue shows that it refreshes. */
    fun showLoading() {
        childFragmentManager.fragments.filterIsInstance<QueueFragment>().forEach { it.startRefreshing() }
    }

    /**
     * Counterpart of showLoading; only queue pages stop their refresh indicator.
     */
    fun hideLoading() {
        childFragmentManager.fragments.filterIsInstance<QueueFragment>().forEach { it.stopRefreshing() }
    }

    /** The tasks were stored: each tab reads its list again. */
    fun onTasksSynchronized() {
        childFragmentManager.fragments.forEach {
            when (it) {
                is QueueFragment -> it.resumeTasks()
                is DraftFragment -> it.resumePresenter()
                is ApprovalFragment -> it.resumePresenter()
            }
        }
    }

    /**
     * Records the flag, then either reveals the button and schedules its showcase or hides the
     * button.
     */
    private fun updateTaskHistoryButton(wasShown: Boolean) {
        taskHistoryShowcaseShown = wasShown
        if (FeatureFlags.isTaskHistoryEnabled() && !taskHistoryShowcaseShown) {
            // The button is reset only when it is hidden or shifted, and the logo is looked up and
            // re-aligned at the same time.
            if (requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).visibility != View.VISIBLE
                || requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).translationX != 0f
            ) {
                requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).visibility =
                    View.VISIBLE
                requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).translationX = 0F
                refreshLogo()
                logoView?.translationX = 0F
            }

            // The 1500 ms delay runs after this call returns, so every dependency is checked again
            // inside: the activity, isAdded, the user and the button's parent.
            requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton)?.postDelayed({
                val hostActivity = activity ?: return@postDelayed
                if (!this.isAdded) return@postDelayed
                val showcasePrefs =
                    hostActivity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE)
                // Any non-zero value under this key, in the preferences file the showcase library
                // uses, suppresses the prompt for every user.
                if (showcasePrefs.getInt("status_taskHistoryButtonShowcase_0", 0) != 0) return@postDelayed
                val loggedUser = (activity as? HomeActivity)?.homePresenter?.user ?: return@postDelayed
                // With the user id in the name, singleUse lets each signed-in user dismiss the
                // prompt once on their own, e.g. user 42 gets "taskHistoryButtonShowcase_42".
                val userSpecificShowcaseName = "taskHistoryButtonShowcase_${loggedUser.id}"
                val historyButton = view?.findViewById<ImageButton>(ViewIds.taskHistoryButton)
                if (historyButton != null && historyButton.parent != null) {
                    // Only show showcase when HomeFragment is the active destination
                    val currentDest = findNavController().currentDestination
                    if (currentDest?.id == R.id.homeFragment) {
                        MaterialShowcaseView.Builder(hostActivity).apply {
                            setTarget(historyButton)
                            setMaskColour(
                                ContextCompat.getColor(
                                    hostActivity,
                                    R.color.showcaseDim
                                )
                            )
                            withCircleShape()
                            setDismissText(R.string.got_it)
                            setContentText(R.string.task_history_message)
                            setDismissOnTouch(true)
                            singleUse(userSpecificShowcaseName)
                            show()
                        }
                    }
                }
            }, 1500)
        } else if ("cappagh" in listOf(
                Product.DICTATE.flavor,
                Product.STAT.flavor
            )
        )
            // This branch depends only on whether the literal matches either product flavor. It
            // hides the button on a posted frame, guarded by isAdded, and does not refresh the
            // logo.
            requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).post {
                if (this@HomeFragment.isAdded) {
                    requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).visibility =
                        View.GONE
                }
            }
        else {
            // The button is hidden at once, and the logo lookup waits for a posted frame when the
            // fragment is still added.
            requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).visibility =
                View.GONE
            requireView().requireViewById<ImageButton>(ViewIds.taskHistoryButton).post {
                if (this@HomeFragment.isAdded) refreshLogo()
            }
        }
    }

    /**
     * applyState returns early when the tabs are unchanged, which skips its own
     * navigateToRecorder. The call here covers that case, and navigateToRecorder skips a duplicate
     * when a new recorder is already on top.
     */
    private fun loadHomeState() {
        (activity as? FragmentHost)?.homeViewState?.let { homeViewState ->
            applyState(homeViewState)
            if (!isPortraitOnly()) {
                navigateToRecorder()
            }
        }
    }


    /**
     * Zero or negative counts give null, and callers then fall back to the plain title from
     * home_tab_bar.
     */
    private fun getTabTitle(count: Int, isDraft: Boolean): String? = when {
        count <= 0 -> null
        isDraft -> resources.getString(R.string.draft_tab, count)
        else -> resources.getString(R.string.approval_tab, count)
    }

    /**
     * The slots are fixed: drafts use index 0 and approvals index 2 of the resource array, and a
     * missing or non-positive count keeps the resource title.
     */
    private fun buildTabTitles(): Array<String?> {
        val titleList: Array<String?> = resources.getStringArray(R.array.home_tab_bar)
        approvalCount?.let { count -> if (count > 0) titleList[2] = getTabTitle(count, false) }
        draftCount?.let { count -> if (count > 0) titleList[0] = getTabTitle(count, true) }
        return titleList
    }

    private fun showNextPage() {
        requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).adapter?.also { adapter ->
            val currentItem =
                requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).currentItem
            // The page advances by one with a smooth scroll. setCurrentItem gets currentItem + 1
            // whenever that is at most the adapter count.
            if (currentItem + 1 <= adapter.count)
                requireView().requireViewById<LockableViewPager>(ViewIds.viewPager)
                    .setCurrentItem(currentItem + 1, true)
        }
    }

    private fun setupFab() {
        // In landscape no click listener is attached to the fab here.
        if (!isLandscape()){
            requireView().requireViewById<FloatingActionButton>(ViewIds.fabButton)
                .setOnClickListener {
                    (activity as? HomeActivity)?.openRecorder()
                }
        }

    }

    private fun setupRefreshButton() {
        requireView().requireViewById<ImageButton>(ViewIds.refreshButton)
            .setOnClickListener {
                // A click during a running sync is ignored completely: no child events, no
                // animation and no refresh.
                if (callback?.isSyncing() == true) return@setOnClickListener
                childFragmentManager.fragments.forEach {
                    (it as? ApprovalEvents)?.onRefreshRequested()
                }
                // The button stays disabled while it spins, so repeated taps cannot start
                // overlapping refreshes.
                requireView().requireViewById<ImageButton>(ViewIds.refreshButton).isEnabled =
                    false
                requireView().requireViewById<ImageButton>(ViewIds.refreshButton).rotation =
                    0F
                // The rotation is reset to 0 first, so every click animates a full turn to -360
                // over 500 ms.
                val animator = ViewCompat.animate(requireView().requireViewById<ImageButton>(ViewIds.refreshButton))
                    .rotationBy(0F)
                    .rotation(-360F)
                    .setDuration(500)
                // The listener lambda re-enables the button only while the fragment is still
                // added, because requireView would fail after detachment.
                animator.setListener({
                    if (this@HomeFragment.isAdded) {
                        requireView().requireViewById<ImageButton>(
                            ViewIds.refreshButton
                        ).isEnabled =
                            true
                    }
                })
                animator.start()
                // The spin and the child notifications happen before the activity refresh is
                // requested.
                callback?.refresh(true)
            }
    }

    private fun showBallAnimation(draftMode: Boolean, approvalMode: Boolean, count: Int) {
        // The ball only marks the approval tab, so without approvals nothing happens.
        if (!approvalMode) return
        // The first child of the TabLayout is its strip of tab views. The approval tab sits at
        // position 2 with drafts and at position 1 without them, and its view is cast to
        // LinearLayout.
        val tabStrip = (requireView().requireViewById<TabLayout>(ViewIds.tabLayout)?.getChildAt(0) as? ViewGroup)?.getChildAt(if (draftMode) 2 else 1) as? LinearLayout
        val totalTabs = tabStrip?.childCount ?: return
        val findBall = { tabStrip.findViewWithTag<LottieAnimationView>("LottieView") }
        when {
            // -1 leaves the tab untouched, 0 removes any ball, and a positive count shows or
            // replays it. Counts below -1 match no branch.
            count == -1 -> Unit
            count == 0 -> findBall()?.also {
                tabStrip.removeView(it)
            }

            count > 0 -> {
                when {
                    // Exactly three children is treated as the ball already being present, so it
                    // is only replayed.
                    totalTabs == 3 -> findBall()?.playAnimation()

                    // With any other positive child count, an old ball is removed and a new one
                    // added, so the tab never holds two.
                    totalTabs > 0 -> {
                        // remove existing ball
                        findBall()?.also {
                            tabStrip.removeView(it)
                        }
                        val ballSize = resources.getDimensionPixelOffset(R.dimen.ball_animation_size)
                        tabStrip.orientation = LinearLayout.HORIZONTAL
                        val ballView = LottieAnimationView(requireContext()).apply {
                            tag = "LottieView"
                            layoutParams = LinearLayout.LayoutParams(
                                ballSize,
                                ballSize
                            )
                            setAnimation("ball_animation_big_radius.json")
                            repeatCount = ValueAnimator.INFINITE
                            visibility = View.INVISIBLE
                        }
                        // Half of the current right padding is kept as an offset before the
                        // padding is cleared. For example, with a 40 px ball and 16 px padding the
                        // offset is 8, the tab's second child shifts 20 - 8 = 12 px, and the ball
                        // sits at x = -6.67 - 8 = -14.67 and y = -10.
                        val originalPaddingEnd = tabStrip.paddingRight / 2
                        tabStrip.setPadding(
                            tabStrip.paddingLeft,
                            tabStrip.paddingTop,
                            0,
                            tabStrip.paddingBottom
                        )
                        tabStrip.addView(ballView)
                        ballView.playAnimation()

                        tabStrip.getChildAt(1).translationX =
                            ballSize / 2f - originalPaddingEnd
                        ballView.translationX = -ballSize / 2f / 3f - originalPaddingEnd
                        ballView.translationY = -ballSize / 2f / 2f
                        ballView.scaleX = 0f
                        ballView.scaleY = 0f
                        ballView.visibility = View.VISIBLE
                        // The ball starts at scale 0 and becomes visible only after it is
                        // positioned, then grows to full size over 500 ms.
                        ballView.animate().scaleX(1F).scaleY(1F)
                            .setDuration(500)
                            .start()
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * The logo is looked up once by resource name and only when an activity exists; later calls
     * keep the cached view.
     */
    private fun refreshLogo() {
        val currentActivity = activity
        if (currentActivity != null && logoView == null) {
            val logoId = resources.getIdentifier("tproLogo", "id", currentActivity.packageName)
            logoView = view?.findViewById(logoId)
        }
    }

    @SuppressLint("PrivateResource")
    fun applyState(homeViewState: HomeViewState) {
        // A limit of 3 keeps the neighbouring tab pages alive while the user swipes.
        requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).offscreenPageLimit =
            3
        (requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).adapter as? HomeViewPagerAdapter)?.also {
            try {
                // This return leaves applyState itself, not just the also block, so an unchanged
                // tab set keeps the current pager, page, ball and recorder.
                if (it.hasSameTabs(
                        homeViewState.draftEnabled,
                        homeViewState.approvalEnabled
                    )
                ) return
                // All BaseFragment children are removed in one transaction, and
                // executePendingTransactions applies it before the new adapter is set.
                childFragmentManager.beginTransaction().apply {
                    childFragmentManager.fragments.filterIsInstance<BaseFragment>().forEach {
                        remove(it)
                    }
                }.commit()
                childFragmentManager.executePendingTransactions()
            } catch (e: Exception) {
                // A failed removal is only logged, and the new adapter is still installed.
                LoggerDelegate.emitter?.invoke(e)
            }
        }
        requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).apply {
            // The tab titles are built from the stored counts, so counts that arrived before this
            // rebuild still show.
            adapter = HomeViewPagerAdapter(
                childFragmentManager,
                homeViewState.draftEnabled,
                homeViewState.approvalEnabled,
                buildTabTitles()
            )
        }

        // The TabLayout is linked to the pager only after the adapter is set.
        requireView().requireViewById<TabLayout>(ViewIds.tabLayout)?.setupWithViewPager(
            requireView().requireViewById<LockableViewPager>(ViewIds.viewPager)
        )

        // with drafts enabled and no saved position, start on the page after the draft tab
        if (homeViewState.draftEnabled && viewPagerPosition == -1)
            // With drafts enabled and no saved position, the pager opens on page 1 when there is
            // more than one page. Otherwise viewPagerPosition goes to setCurrentItem unchanged,
            // and that value may be -1.
            if ((requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).adapter as HomeViewPagerAdapter).getCount() > 1) requireView().requireViewById<LockableViewPager>(
                ViewIds.viewPager
            )
                .setCurrentItem(1)
            else requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).setCurrentItem(
                viewPagerPosition
            )
        else requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).setCurrentItem(
            viewPagerPosition
        )

        // The count from updateTaskCount or saved state wins over the one in homeViewState.
        showBallAnimation(
            homeViewState.draftEnabled,
            homeViewState.approvalEnabled,
            approvalCount ?: homeViewState.approvalCount
        )

        // On layouts that are not portrait-only, a rebuild also resets the embedded recorder to a
        // new recording.
        if (!isPortraitOnly()) navigateToRecorder()
    }

    /**
     * The count is stored first, even when the label cannot be updated, so a later pager rebuild
     * still uses it.
     */
    override fun updateDraftCount(count: Int) {
        draftCount = count
        val loggedUser = (activity as? HomeActivity)?.homePresenter?.user ?: return
        loggedUser.userSettings ?: return
        if (loggedUser.userSettings?.draftEnabled != true) return
        val draftTab = view?.findViewById<TabLayout>(ViewIds.tabLayout)?.getTabAt(0)
        // A count of 0 or less restores the plain title from home_tab_bar.
        draftTab?.text = getTabTitle(count, true) ?: resources.getStringArray(R.array.home_tab_bar)[0]
    }

    override fun updateTaskCount(count: Int) {
        approvalCount = count
        val loggedUser = (activity as? HomeActivity)?.homePresenter?.user ?: return
        val userSettings = loggedUser.userSettings ?: return
        if (!userSettings.approvalEnabled) return
        // The approval tab moves from index 2 to 1 when drafts are disabled, because the draft tab
        // is then absent.
        val approvalIndex = if (userSettings.draftEnabled) 2 else 1
        val approvalTab = view?.findViewById<TabLayout>(ViewIds.tabLayout)?.getTabAt(approvalIndex)
        approvalTab ?: return
        // The ball is updated before the label, and the same count selects the show, replay or
        // remove branch.
        showBallAnimation(userSettings.draftEnabled, true, count)
        approvalTab.text = getTabTitle(count, false) ?: resources.getStringArray(R.array.home_tab_bar)[2]
    }

    override fun dispatchItemEvent(taskId: Int, position: Int) {
        childFragmentManager.fragments.forEach {
            (it as? ApprovalTabsHost)?.let { fragment ->
                fragment.dispatchItemEvent(taskId, position)
            }
        }
    }

    override fun refreshChildren() {
        childFragmentManager.fragments.forEach {
            (it as? ApprovalActions)?.let { fragment ->
                fragment.refreshChildren()
            }
        }
    }

    override fun stopChildren() {
        childFragmentManager.fragments.forEach {
            (it as? ApprovalActions)?.let { fragment ->
                fragment.stopChildren()
            }
        }
    }

    override fun reloadChildren() {
        childFragmentManager.fragments.forEach {
            (it as? ApprovalActions)?.let { fragment ->
                fragment.reloadChildren()
            }
        }
    }

    override fun onUploadStatus(isLast: Boolean) {
        if (!this.isAdded) return
        (activity as? HomeActivity)?.showSnack(R.string.task_being_uploaded, -1)
        // Only the last upload in a batch advances the pager by one page.
        if (isLast) showNextPage()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that is not an ActivityCallback leaves callback null, which turns refresh and
        // sync checks into no-ops.
        callback = context as? ActivityCallback
    }

    override fun getLayoutResId(): Int = R.layout.fragment_home

    override fun onDestroyView() {
        super.onDestroyView()
        // This releases the controller, so dialogHelper keeps nothing from the destroyed view
        // hierarchy.
        dialogHelper.setNavController(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The page position is saved only while a view exists, and the counts are saved only once
        // they are known.
        view?.findViewById<LockableViewPager>(ViewIds.viewPager)?.let {
            outState.putInt("ViewPagerPosition", it.currentItem)
        }
        outState.putBoolean("taskHistoryButtonShowcase", taskHistoryShowcaseShown)
        approvalCount?.let { outState.putInt("savedApprovalCount", it) }
        draftCount?.let { outState.putInt("savedDraftCount", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restoring first gives loadHomeState the saved counts and page, and button setup then
        // finds the views in place.
        restoreViewState(savedInstanceState)
        setupButtons()
        loadHomeState()
        updateTaskHistoryButton(taskHistoryShowcaseShown)
    }

    override fun setTabsLocked(locked: Boolean) {
        // Locking tabs disables swiping, so the flag is inverted here.
        requireView().requireViewById<LockableViewPager>(ViewIds.viewPager).setSwipeEnabled(!locked)
    }

    private fun restoreViewState(savedInstanceState: Bundle?) {
        taskHistoryShowcaseShown =
            savedInstanceState?.getBoolean("taskHistoryButtonShowcase") ?: false
        // With a non-null bundle, getInt gives 0 for a missing key, so the pager's ?: fallback
        // applies only when there is no bundle at all. A count is read only when it was saved.
        viewPagerPosition =
            savedInstanceState?.getInt("ViewPagerPosition") ?: viewPagerPosition
        approvalCount = savedInstanceState?.takeIf { it.containsKey("savedApprovalCount") }?.getInt("savedApprovalCount") ?: approvalCount
        draftCount = savedInstanceState?.takeIf { it.containsKey("savedDraftCount") }?.getInt("savedDraftCount") ?: draftCount
    }

    /**
     * Null means no count has been reported or restored yet; tab titles and the ball then use the
     * defaults or the state's own count.
     */
    private var approvalCount: Int? = null
    private var draftCount: Int? = null
    /**
     * -1 means no saved page, which lets applyState choose the page after the draft tab.
     */
    private var viewPagerPosition = -1
}
