/*
 * Shows a swipe-refreshable list of user manuals and opens a tapped manual in a PDF viewer once
 * the presenter has downloaded it into the cache directory. The fragment builds its own Dagger
 * component and injects itself in onCreate before attaching as the presenter's view. The presenter
 * then drives the screen through the view callbacks. The isDownloading flag is set by the download
 * callbacks and makes taps ignored while a download is reported as running. Callbacks that arrive
 * after the fragment is detached are dropped by isAdded checks.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.di.component.DaggerFactory
import com.garmevex.dictate.di.component.DictateComponent
import com.garmevex.dictate.di.module.DictateModule
import com.garmevex.dictate.task.adapter.UserManualAdapter
import com.garmevex.dictate.common.widget.decoration.DividerItemDecoration
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.UserManual
import com.garmevex.dictate.rules.presenter.UserManualPresenter
import com.garmevex.dictate.ui.fragment.listener.UserManualClickListener
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_user_manual.*

class UserManualListFragment : BaseDictateFragment(), UserManualPresenter.UserManualView {
  // Built lazily on first use, which is the inject call in onCreate.
  private val component: DictateComponent by lazy {
    val dictateComponentBuilder = DaggerFactory.builder()
    dictateComponentBuilder.appComponent(dictateApp(this).appComponent())
    dictateComponentBuilder.module(DictateModule())
    dictateComponentBuilder.build()
  }

  @Inject lateinit var userManualPresenter: UserManualPresenter

  // Clicks on manuals are ignored while a download is running
  private var isDownloading: Boolean = false

  override fun getLayoutResId(): Int = R.layout.fragment_user_manual

  // Injection must come before attachView; otherwise the lateinit presenter is not yet set and
  // accessing it throws.
  override fun onCreate(savedInstanceState: Bundle?) {
    component.inject(this)
    super.onCreate(savedInstanceState)
    userManualPresenter.attachView(this)
  }

  override fun onDestroy() {
    userManualPresenter.onDestroy()
    super.onDestroy()
  }

  private val manualListener = object : UserManualClickListener {
    override fun onUserManualClick(userManual: UserManual) {
      if (!isDownloading) {
        // Without a context there is no cache directory to download into, so the tap is ignored.
        context?.let {
          userManualPresenter.startUserManualDownload(userManual, it.cacheDir)
        }
      }
    }
  }

  override fun onDownloadStarted(userManual: UserManual) {
    updateDownloadState(userManual, true)
  }

  private fun updateDownloadState(userManual: UserManual?, downloading: Boolean) {
    // When the fragment is not added, the call does nothing, so a late callback leaves both the
    // flag and the list untouched.
    if (isAdded) {
      this.isDownloading = downloading
      (userManualRecyclerView.adapter as? UserManualAdapter)?.toggleSelection(userManual)
    }
  }

  override fun onDownloadUserManualCompleted(userManual: UserManual) {
    // The flag is cleared before navigating, so the list accepts taps again when the user returns
    // to it.
    updateDownloadState(userManual, false)
    findNavController().navigate(
        UserManualDirections.pdfViewer(userManual.filename, userManual.name))
  }

  override fun onDownloadUserManualError(errorMessage: ErrorMessage) {
    updateDownloadState(null, false)
    dialogHelper.showError(
      resources.getString(R.string.failed_download_user_manual),
      resources.getString(R.string.failed_download_user_manual_desc))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The first load passes false, while a swipe refresh passes true.
    userManualPresenter.loadUserManuals(false)
    setupToolbar()
    setupSwipeRefresh()
  }

  override fun showUserManuals(userManuals: List<UserManual>) {
    showList(userManuals)
  }

  override fun showInvalidToken() {
    try {
      // The dialog is posted with a 100 ms delay and rechecks isAdded when it runs, since the
      // fragment may be detached by then. Failures while posting go to the logger's emitter if one
      // is set.
      Handler().postDelayed({
        if (isAdded) {
          dialogHelper.show(true, true)
        }
      }, 100)
    } catch (exception: Exception) {
      LoggerDelegate.emitter?.invoke(exception)
    }
  }

  // Each call builds a new adapter, so earlier adapter state is dropped; the divider is added once.
  private fun showList(list: List<UserManual>) {
    if (isAdded) {
      // Stops the refresh spinner, so both the first load and a swipe refresh end their indicator
      // here.
      swipeRefreshLayout.isRefreshing = false
      (UserManualAdapter(manualListener)).run {
        userManualRecyclerView.setHasFixedSize(true)
        if (userManualRecyclerView.itemDecorationCount == 0) userManualRecyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                R.drawable.recycler_view_settings_divider,
                resources.getDimensionPixelOffset(R.dimen.settings_divider_distance),
            )
        )
        this.setItems(list)
        userManualRecyclerView.adapter = this
        (userManualRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
      }
    }
  }

  private fun setupToolbar() {
    (requireActivity() as AppCompatActivity).run {
      setSupportActionBar(this@UserManualListFragment.settingsToolbar)
      supportActionBar?.run {
        setDisplayHomeAsUpEnabled(true)
        setDisplayShowHomeEnabled(true)
      }
    }
  }

  private fun setupSwipeRefresh() {
    swipeRefreshLayout.setColorSchemeResources(
      R.color.progressBarPrimary,
      R.color.colorAccentSecondary,
      R.color.colorAccentQuaternary)
    swipeRefreshLayout.setOnRefreshListener(
        object : SwipeRefreshLayout.OnRefreshListener {
          override fun onRefresh() {
            // A pull-to-refresh reloads with true; showList clears the spinner when the list
            // arrives.
            userManualPresenter.loadUserManuals(true)
          }
        })
  }

  // Reports readiness only while the fragment is added to its activity.
  override fun ready(): Boolean = isAdded
}
