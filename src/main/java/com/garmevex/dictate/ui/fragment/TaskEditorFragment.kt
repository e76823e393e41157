/*
 * Fragment that edits a task's rich-text fields. It reads a TaskDetail and task id from its
 * arguments, hands them to an injected presenter, and builds a RecyclerView adapter whose rich
 * editor reports itself back so the formatting toolbar can act on it. onViewCreated runs its setup
 * steps in a fixed order, because the list is built from the detail that loadTaskDetail has
 * already passed to the presenter. Saving disables the button and waits for the presenter to call
 * onChangesSaved or onError. On success, the edited detail is stored in the previous back stack
 * entry's saved state under TAG, and the fragment then navigates back.
 */
package com.garmevex.dictate.ui.fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.task.adapter.TaskEditorAdapter
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.AnimationHelper
import com.garmevex.dictate.util.KeyboardUtils
import com.garmevex.dictate.util.Product
import com.garmevex.dictate.di.component.DaggerScreenComponent
import com.garmevex.dictate.di.component.ScreenComponent
import com.garmevex.dictate.di.module.EditorModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskDetail
import com.garmevex.dictate.rules.presenter.TaskEditorPresenter
import com.garmevex.dictate.ui.view.custom.CustomRichEditor
import com.garmevex.dictate.ui.view.custom.CustomRichEditorCallback
import javax.inject.Inject
import jp.wasabeef.richeditor.RichEditor
import kotlinx.android.synthetic.main.fragment_task_editor.*

class TaskEditorFragment : BaseDictateFragment(),
    TaskEditorPresenter.TaskEditorView {

    // Built lazily, so the first access in onCreate creates it from the application's component.
    private val component: ScreenComponent by lazy {
        DaggerScreenComponent.builder()
            .appComponent(dictateApp(this@TaskEditorFragment).appComponent())
            .editorModule(
                EditorModule()
            )
            .build()
    }

    // Filled by component.inject; if it is still null, loadTaskDetail throws.
    @JvmField
    @Inject
    var presenter: TaskEditorPresenter? = null

    override fun getLayoutResId(): Int = R.layout.fragment_task_editor

    override fun ready(): Boolean = isAdded

    // Set only by the adapter's callback once its rich editor view exists; until then toolbar
    // clicks do nothing through the safe calls.
    private var richEditor: RichEditor? = null

    companion object {

        /**
         * Used as the saved-state key under which the edited task is handed back.
         */
        val TAG =
            TaskEditorFragment::class.java.name
        fun newInstance() = TaskEditorFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first so the presenter exists before any later lifecycle step uses it.
        component.inject(this)
        super.onCreate(savedInstanceState)
        // This changes the activity's window, which is shared, so onDestroy switches it back to
        // ADJUST_PAN.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    override fun onDestroy() {
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        // Releases the presenter before the fragment finishes its own teardown.
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: it hands the presenter the detail that setupRecyclerView reads.
        loadTaskDetail()
        setupToolbar()
        setupSaveButton()
        setupRichTextToolbar()
        showRichTextEditor()
        setupRecyclerView()
        AnalyticsTracker.trackScreen(
            activity,
            "Task Editor screen"
        )
    }

    private fun loadTaskDetail() {
        // Missing arguments are treated as a programming error and throw, whereas a missing detail
        // is only logged before going back.
        val args = arguments
            ?: throw IllegalStateException("No arguments set")
        val detail = args.getParcelable<TaskDetail>("taskDetail")
        if (detail == null) {
            LoggerDelegate.emitter?.invoke(IllegalStateException("Missing task detail object"))
            dialogHelper.goBack()
            return
        }
        presenter
            ?.let {
                it.setView(this)
                // getInt yields 0 when no id was put in the arguments.
                it.setTaskId(args.getInt("taskId"))
                it.setTaskDetail(detail)
                // Once removed, any later call to this method finds no detail and goes back
                // instead of reusing it.
                args.remove("taskDetail")
            } ?: throw IllegalStateException("Missing presenter")
    }

    private fun setupToolbar() {
        toolbar.apply {
            setTitle(R.string.edit_document)

            setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
            setNavigationOnClickListener {
                dialogHelper.goBack()
            }
        }
    }

    private fun setupSaveButton() {
        saveButton.setOnClickListener {
            // Stops repeated saves; only onError enables the button again.
            saveButton.isEnabled = false
            saveProgressBar.visibility = View.VISIBLE
            presenter?.saveChanges()
        }
    }

    private fun setupRichTextToolbar() {
        // Posted so it runs after layout, when richTextEditor has a measured height.
        richTextEditorLinearLayout.post {
            if (!isAdded) {
                return@post
            }
            // Shifts the toolbar down by the editor's height so it starts out of view.
            richTextEditorLinearLayout.translationY = richTextEditor.height.toFloat()
            val buttons = arrayOf(
                actionBold,
                actionItalic,
                actionUnderline,
                actionUnorderedList,
                actionOrderedList,
                actionAlignLeft,
                actionAlignCenter,
                actionAlignRight,
                actionSuperscript,
                actionSubscript
            )

            val listener = View.OnClickListener { v ->
                run {
                    // The tag is the button's index in the array above, so the array order must
                    // match these branches; for example, actionSuperscript sits at index 8 and
                    // maps to setSuperscript.
                    when (v.tag as Int) {
                        0 -> richEditor?.setBold()
                        1 -> richEditor?.setItalic()
                        2 -> richEditor?.setUnderline()
                        3 -> richEditor?.setBullets()
                        4 -> richEditor?.setNumbers()
                        5 -> richEditor?.setAlignLeft()
                        6 -> richEditor?.setAlignCenter()
                        7 -> richEditor?.setAlignRight()
                        8 -> richEditor?.setSuperscript()
                        9 -> richEditor?.setSubscript()
                    }
                }
            }

            // The condition does not depend on the button; it checks whether any of the three
            // products has the flavor "cappagh", and if so every button is tinted with
            // colorPrimary.
            buttons
                .forEachIndexed { index, button ->
                    if (arrayOf(Product.GALWAY_CLINIC, Product.SSC, Product.EVERGREEN)
                            .map { it.flavor }
                            .contains("cappagh")
                    ) {
                        activity?.resources?.let {
                            button.setColorFilter(
                                ResourcesCompat.getColor(
                                    it, R.color.colorPrimary, null
                                ), PorterDuff.Mode.SRC_ATOP
                            )
                        }
                    }
                    // The index tells the click listener which format action to apply
                    button.tag = index
                    // All ten buttons share one listener, which tells them apart by their tag.
                    button.setOnClickListener(listener)
                }
        }
    }

    private fun setupRecyclerView() {
        // With no presenter, the whole list setup is skipped.
        presenter?.run {
            // With no detail loadTaskDetail has already gone back.
            val detail = taskDetail ?: return
            val listener = EditorCallbacks(this, this@TaskEditorFragment)

            // Show the recycler view
            taskEditorRoot.setBackgroundColor(Color.WHITE)
            // Starts fully transparent; the animation below fades it in to 1 after a 500 ms delay
            // over 300 ms.
            taskEditorRecyclerView.alpha = 0f
            taskEditorRecyclerView.visibility = View.VISIBLE
            containerWarningView.visibility = View.GONE
            progressBar.visibility = View.GONE

            val possibleOrder = getPossibleOrder()
            // Falls back to an empty label if the fragment has no activity.
            val nonEditableLabel = activity?.resources?.getString(R.string.non_editable_field) ?: ""

            val layoutAdapter = TaskEditorAdapter(
                nonEditableLabel,
                possibleOrder,
                detail,
                listener,
                object : CustomRichEditorCallback {
                    // Stores the editor so the toolbar listener can apply formatting to it.
                    override fun onRichEditorCreated(customRichEditor: CustomRichEditor) {
                        this@TaskEditorFragment.richEditor = customRichEditor
                    }
                }
            )

            // Stable ids only hold if the adapter returns a unique, unchanging id for each item.
            layoutAdapter.setHasStableIds(true)
            taskEditorRecyclerView
                .apply {
                    setHasFixedSize(true)
                    // Integer division: 10 possible fields give a cache of 5, and 7 give 3.
                    setItemViewCacheSize(possibleOrder.size / 2)
                    adapter = layoutAdapter
                }
            // A hardware layer makes the fade cheaper to draw; the end listener turns it off
            // again.
            taskEditorRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            taskEditorRecyclerView.animate()
                .alpha(1f)
                .setStartDelay(500)
                .setDuration(300).apply {
                    AnimationHelper
                        .addListener(
                            this, {
                                // The animation can end after the fragment is detached, so views
                                // are touched only while it is added.
                                if (isAdded) {
                                    taskEditorRecyclerView.setLayerType(
                                        View.LAYER_TYPE_NONE,
                                        null
                                    )
                                    taskEditorRoot.setBackgroundColor(Color.TRANSPARENT)
                                }
                            }
                        )
                    start()
                }
        }
    }

    private fun showRichTextEditor() {
        // Slides the formatting toolbar into place over 200 ms and clears the editor's background
        // once it has finished.
        richTextEditorLinearLayout.animate()
            .translationY(0f)
            .setDuration(200)
            .apply {
                AnimationHelper.addListener(
                    this, {
                        if (isAdded) {
                            richTextEditor.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                )
                start()
            }
    }

    override fun onChangesSaved() {
        // The keyboard is hidden first; navigation waits 500 ms.
        KeyboardUtils
            .hideKeyboard(this, view)
        try {
            // Handler() uses the current thread's Looper and throws if there is none; the catch
            // only logs it.
            Handler()
                .postDelayed(
                    {
                        if (isAdded) {
                            presenter
                                ?.run {
                                    // Each missing piece (presenter, detail or previous back stack
                                    // entry) still ends in goBack, but the detail is handed back
                                    // only when all are present.
                                    taskDetail?.run {
                                        // Hand the edited task back to the previous screen
                                        findNavController()
                                            .previousBackStackEntry
                                            ?.savedStateHandle
                                            ?.set(
                                                TaskEditorFragment.TAG,
                                                this
                                            )
                                        dialogHelper.goBack()
                                    } ?: dialogHelper.goBack()
                                } ?: dialogHelper.goBack()
                        }
                    },
                    500
                )
        } catch (e: Exception) {
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    override fun onError(errorMessage: ErrorMessage) {
        // Lets the user retry after a failed save.
        saveButton.isEnabled = true
        saveProgressBar.visibility = View.GONE

        // The error dialog shows errorMessage.code inside the save_document_error text.
        dialogHelper.showDialog(
            resources
                .getString(R.string.warning),
            resources
                .getString(
                    R.string.save_document_error,
                    errorMessage.code
                )
        )
    }
}
