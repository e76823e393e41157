/*
 * Shows a card where the user picks a document type for the group named in the arguments. onCreate
 * builds the Dagger component, injects the presenter, attaches this dialog as its view and reads
 * the passive-mode flag. After the card's first layout, the dialog binds its listeners and asks
 * the presenter for the group's types. The presenter answers through the view callbacks, which
 * switch the card between the progress bar, the refreshable list and the warning text. A tap
 * either saves the type to Realm and returns its id as a result, or sends the choice to the
 * presenter and closes the card once the choice is synchronized.
 */
package com.garmevex.dictate.ui.dialog

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import androidx.core.view.ViewCompat
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.SelectorAdapter
import com.garmevex.dictate.navigation.DialogHelper
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.common.util.setListener
import com.garmevex.dictate.di.component.DaggerDocumentTypeComponent
import com.garmevex.dictate.di.component.DocumentTypeComponent
import com.garmevex.dictate.di.module.DocumentTypeModule
import com.garmevex.dictate.device.DeviceInfo
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.presenter.DocumentTypePresenter
import com.garmevex.dictate.ui.fragment.ComponentProvider
import kotlinx.android.synthetic.main.dialog_document_type.*
import io.realm.Realm
import javax.inject.Inject

/**
 * Implements the presenter's view interface. Each override in the callback section is driven by
 * the presenter, not by this dialog.
 */
class DocumentTypeDialog : BaseDialog(), DocumentTypePresenter.DocumentTypeView {

    @Inject
    lateinit var documentTypePresenter: DocumentTypePresenter

    /**
     * Built lazily on its first use, which is the inject call in onCreate. It takes the app
     * component that ComponentProvider resolves for this fragment.
     */
    private val injector : DocumentTypeComponent by lazy{
        DaggerDocumentTypeComponent.builder()
            .appComponent(ComponentProvider.componentOf(this).appComponent())
            .documentTypeModule(DocumentTypeModule())
            .build()
    }
    private var passiveMode = false
    /**
     * Set on the first tap and never cleared in this class, so each dialog instance handles at
     * most one item tap.
     */
    private var itemClickLocked = false

    private val itemClickListener = View.OnClickListener {
        if (itemClickLocked) return@OnClickListener
        itemClickLocked = true
        container.isEnabled = false
        // A missing tag or a tag that is not an Int becomes -1, which skips the selection and only
        // closes the card.
        val position = (it.tag as? Int) ?: -1
        if(position >= 0){
            val selectorAdapter = documentTypeRecyclerView.adapter as? SelectorAdapter
            selectorAdapter?.selectItem(position)

            // In passive mode the chosen id is passed back under tagName instead of being sent to
            // the presenter (the type is stored, where the recorder finds it). An id of -1 sets no
            // result, but the card still closes.
            if (passiveMode) {
                // getOrNull gives null when the list is null or the position is past its end. For
                // example, with 3 types and position 5, nothing is stored and no result is set.
                documentTypePresenter.documentTypes?.getOrNull(position)?.let { type ->
                    if (type.id != -1) {
                        // copyToRealmOrUpdate inserts the type, or replaces the stored row that
                        // has the same primary key.
                        Realm.getDefaultInstance().executeTransaction { it.copyToRealmOrUpdate(type) }
                        setResultValue(tagName, type.id)
                    }
                }
                dismissCard()
                return@OnClickListener
            }
            // Swaps the list for the progress bar while the update runs. The container stays
            // disabled until showWarning or the onSuccess animation enables it again.
            showLoading()
            // The card closes once the server has the choice (onDocumentTypeSynchronized).
            documentTypePresenter.updateDocumentType(position, "1.16.2", requireContext().packageName, DeviceInfo.getDeviceName(context),"", Build.VERSION.SDK_INT.toString())
            return@OnClickListener
        }
        // This runs when the position is invalid. The 350 ms delay lets the selection highlight
        // show before the card closes.
        dismissCard(350)
    }

    fun bindClickListeners(){
        // Tapping the area around the card closes it. It turns clickability off first, so repeated
        // taps don't start a second dismissal.
        container.setOnClickListener{
            container.isClickable = false
            dismissCard()
        }

        warningTextView.setOnClickListener{
            it.isEnabled = false
            // Bundle.getInt returns 0 for a missing key. The early return happens only when the
            // dialog has no arguments at all.
            val gid = arguments?.getInt("GroupId") ?: return@setOnClickListener
            // The warning stays disabled after this tap until showWarning, onSuccess or
            // onInvalidGroupId enables it again, which blocks repeated retries.
            documentTypePresenter.requestIfNeeded(isForced=false,gid=gid)
        }
    }

    fun bindRefreshListener(){
        // A pull-to-refresh forces a reload, while the first load and warning taps use
        // isForced=false.
        swipeRefreshLayout.setOnRefreshListener{
            arguments?.getInt("GroupId")?.let { groupId ->
                documentTypePresenter.requestIfNeeded(isForced = true, gid = groupId)
            }
        }
    }

    private fun showMessage(messageResId : Int){
        activity?.let{
            showWarning(it.resources.getString(messageResId))
        }
    }

    /**
     * Codes 600 to 602 all show the no-groups text. Other codes show the server's message, or,
     * when that message is blank, the unknown-error format filled with the code. For example, code
     * 503 with a blank message shows that format with 503 inserted.
     */
    private fun showError(message : ErrorMessage){
        when(message.code){
            600,
            601,
            602-> {
                showMessage(R.string.no_groups_found)
            }
            else -> {
                val text =
                    if (message.message.isBlank())
                        String.format((activity?.resources?.getString(R.string.unknown_error))
                            ?: "", message.code)
                    else message.message
                showWarning(text)
            }
        }
    }

    /**
     * Shows the warning state. It enables the container again, stops the refresh spinner, hides
     * both the progress bar and the list, and fades the text from 0 to 1 alpha over 200 ms.
     */
    private fun showWarning(text : String){
        container.isEnabled = true

        if (swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = false

        warningTextView.isEnabled = true
        warningTextView.text = text
        warningTextView.alpha = 0f
        warningTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE


        ViewCompat.animate(warningTextView).alpha(1f).setDuration(200).start()
    }

    //****************************************  overrides *******************************************

    override fun dismissCard(delay : Long){
        // This method is reached from delayed and asynchronous callbacks, so it does nothing once
        // the fragment is detached.
        if (isAdded) {
            container.isClickable = false
            // The list uses a hardware layer only for the fade. The end listener sets it back to
            // none, but only while the fragment is still added.
            documentTypeRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            documentTypeRecyclerView.alpha = 1f

            documentTypeRecyclerView.clearAnimation()

            val fadeOut = ViewCompat.animate(documentTypeRecyclerView)
                .alpha(0f)
                .setDuration(200)
            fadeOut.setListener({
                if (isAdded) {
                    documentTypeRecyclerView?.setLayerType(View.LAYER_TYPE_NONE, null)
                }
            })
            fadeOut.start()

            // The navigator closes the card right after the fade starts. It does not wait for the
            // fade to finish.
            navigator.dismissCurrent()
        }
    }

    override fun ready(): Boolean = isAdded

    override fun showLoading() {
        progressBar.visibility = View.VISIBLE
        swipeRefreshLayout.visibility = View.GONE
        warningTextView.visibility = View.GONE
    }

    override fun onSuccess() {
        container.isEnabled = false
        try {
            // The list is filled 500 ms after success is reported. The block checks isAdded again
            // because the dialog may have closed in the meantime.
            Handler().postDelayed({
                if (isAdded) {
                    documentTypePresenter.documentTypes?.let{ types ->
                        if (types.isNotEmpty()) {
                            // This animation changes no property of the list. Its end listener
                            // re-enables the container after the 400 ms duration.
                            val animator = ViewCompat.animate(documentTypeRecyclerView)
                                .setDuration(400)
                                .setInterpolator(DecelerateInterpolator())
                            animator.setListener({
                                if (isAdded) {
                                    container.isEnabled = true
                                }
                            })
                            animator.start()

                            // An id of -1 falls back to the presenter's default type. The index is
                            // -1 when no type matches or there is no default. For example, with
                            // ids [4, 7, 9], selecting 7 gives index 1 and selecting 5 gives -1.
                            val documentTypeId = arguments?.getInt("SelectedDocumentTypeId") ?: -1
                            val index = (if (documentTypeId == -1) documentTypePresenter.defaultDocumentType?.id else documentTypeId)
                                ?.let { searchId ->
                                    types.indexOfFirst { it.id == searchId }
                                } ?: -1



                            // Each success replaces the whole adapter, built from the titles in
                            // presenter order plus the preselected index.
                            documentTypeRecyclerView.adapter =
                                SelectorAdapter(
                                    types.map { it.title },
                                    index,
                                    R.drawable.selector_second_level_background,
                                    R.color.selectedItemRecyclerView,
                                    itemClickListener
                                )

                            progressBar.visibility = View.GONE
                            warningTextView.isEnabled = true
                            warningTextView.visibility = View.GONE
                            swipeRefreshLayout.visibility = View.VISIBLE

                            if (swipeRefreshLayout.isRefreshing)
                                swipeRefreshLayout.isRefreshing = false
                        } else {
                            showMessage(R.string.document_type_not_found)
                        }
                    } ?:run {
                        showMessage(R.string.document_type_not_found)
                    }
                }
            }, 500)
        }catch (e : Exception){
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    override fun onEmpty() {
        showMessage(R.string.no_document_type_found)
    }

    override fun onDocumentTypeSynchronized() {
        dismissCard(350)
    }

    override fun onError(errorMessage: ErrorMessage) {
        showError(errorMessage)
    }

    /**
     * Closes this card first, then opens the dialog that carries the message and the login option.
     */
    override fun onInvalidToken() {
        navigator.dismissCurrent()
        DialogHelper.DialogShower.show(navigator,showMessage = true,showLogin = true)
    }

    /**
     * Works like showWarning with a fixed text, except that it leaves the container's enabled
     * state unchanged.
     */
    override fun onInvalidGroupId() {
        if (swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = false

        warningTextView.isEnabled = true
        warningTextView.setText(R.string.please_select_a_group_first)
        warningTextView.alpha = 0f
        warningTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        swipeRefreshLayout.visibility = View.GONE

        ViewCompat.animate(warningTextView).alpha(1f).setDuration(200).start()
    }

    //*****************************************  events *********************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection has to come before attachView reads the lateinit presenter. Otherwise that
        // read throws.
        injector.inject(this)
        super.onCreate(savedInstanceState)
        documentTypePresenter.attachView(this)

        arguments?.apply {
            // Read once, and false when the key is absent.
            passiveMode = getBoolean("DocumentTypeDialogPassiveMode")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.trackScreen(activity,"Document Type Dialog screen")

        val card = cardView
        if (isAdded) {
            // Binds the listeners and asks for the group's types once the card has been laid out
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the binding and the request run only once,
                    // not on every later layout pass. The group id falls back to -1 only when
                    // there are no arguments.
                    card.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    bindClickListeners()
                    bindRefreshListener()
                    documentTypePresenter.requestIfNeeded(false, arguments?.getInt("GroupId") ?: -1)
                }
            }
            card.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    override fun onPause() {
        // Releases the presenter at every pause, while attachView runs only in onCreate.
        documentTypePresenter.destroy()
        super.onPause()
    }

    //*************************************  internals **********************************************

    override fun getLayoutId(): Int {
        return R.layout.dialog_document_type
    }

    override fun usesTransparentStatus(): Boolean {
        return false
    }

    companion object {
        /**
         * Holds the class's fully qualified name. Passive mode stores the chosen id under this
         * key, and resultKey returns the same string to callers.
         */
        val tagName: String = DocumentTypeDialog::class.java.name
        fun resultKey(): String = tagName
    }

}
