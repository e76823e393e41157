/*
 * Shows the notes of one task in a list, lets the user pull to refresh, retry after a failed load,
 * and add a note through a dialog. In onCreate the Dagger component injects the presenter and the
 * fragment attaches itself as its view. onViewCreated wires the toolbar and refresh gestures, then
 * asks the presenter to load notes for the "taskId" argument. The presenter answers through the
 * view callbacks such as onTaskNotesLoaded, onError and onTaskNoteSent. As the NoteCollector, the
 * fragment answers getNote and getNoteCount from the presenter's taskNotes list, so the adapter
 * and the presenter share that list.
 */
package com.garmevex.dictate.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.di.component.DaggerNotesComponent
import com.garmevex.dictate.di.component.NotesComponent
import com.garmevex.dictate.di.module.NotesModule
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.rules.domain.model.ErrorMessage
import com.garmevex.dictate.rules.domain.model.TaskNote
import com.garmevex.dictate.rules.presenter.TaskNotesPresenter
import com.garmevex.dictate.ui.dialog.AddTaskNoteDialog
import com.garmevex.dictate.task.adapter.NoteAdapter
import com.garmevex.dictate.task.adapter.NoteCollector
import com.garmevex.dictate.view.navigation.showDialog

import javax.inject.Inject

class TaskNotesFragment : BaseDictateFragment(), TaskNotesPresenter.TaskNotesView, NoteCollector {

    /**
     * Built lazily on its first access, which is the inject call in onCreate, and then reused for
     * the life of this fragment instance.
     */
    private val component: NotesComponent by lazy {
        DaggerNotesComponent.builder()
            .appComponent(ComponentProvider.componentOf(this).appComponent())
            .notesModule(NotesModule())
            .build()
    }

    /**
     * Lateinit, so any use before component.inject runs throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var taskNotesPresenter: TaskNotesPresenter

    override fun getLayoutResId(): Int = R.layout.fragment_task_notes

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must happen before attachView, because taskNotesPresenter is unset until then.
        component.inject(this)
        super.onCreate(savedInstanceState)
        taskNotesPresenter.attachView(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupSwipeRefresh()
        // Loading starts only after the views exist, because every presenter callback reaches the
        // views through requireView.
        loadTaskNotes()
        // Opens the add-note dialog at once when the "forceAddNote" argument is true. With no
        // arguments, or without that key, nothing happens.
        arguments?.takeIf { it.getBoolean("forceAddNote") }?.also { addNote() }
    }

    /**
     * Runs only from onTaskNotesLoaded while the list has no adapter, so it runs once, on the
     * first successful load. It swaps the progress bar for the list container and jumps to the
     * last row; with 5 notes that is position 4.
     */
    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).setHasFixedSize(true)
        val user = context?.resources?.getString(R.string.user) ?: ""
        val adapter = NoteAdapter(this, user)
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.taskNotesProgressBar).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).scrollToPosition(adapter.itemCount - 1)
    }

    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
            R.color.progressBarPrimary,
            R.color.colorAccentSecondary,
            R.color.colorAccentQuaternary
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // Skips the reload if the fragment has been detached by the time the gesture fires.
            if (!this.isAdded) return@setOnRefreshListener
            loadTaskNotes()
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<TextView>(R.id.toolbarTitle).text =
            this.resources.getString(R.string.notes)
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.abc_ic_ab_back_material_fragment)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            navigateBack()
        }
        requireView().findViewById<Button>(R.id.addNotesButton).setOnClickListener {
            try {
                // The no-argument Handler posts to the looper of the calling thread, here the
                // thread that delivered the click. The delayed block checks isAdded again because
                // the fragment may have left during the 250 ms wait. An exception thrown while
                // scheduling goes to LoggerDelegate's emitter, if one is set.
                Handler().postDelayed({
                    if (!this@TaskNotesFragment.isAdded) return@postDelayed
                    addNote()
                }, 250)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
        requireView().findViewById<TextView>(R.id.warningTextView).setOnClickListener {
            // Tapping the warning swaps it for the progress bar, then retries the load after 500
            // ms, again only while the fragment is added.
            requireView().findViewById<TextView>(R.id.warningTextView).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.taskNotesProgressBar).visibility = View.VISIBLE
            try {
                Handler().postDelayed({
                    if (!this@TaskNotesFragment.isAdded) return@postDelayed
                    loadTaskNotes()
                }, 500)
            } catch (e: Exception) {
                LoggerDelegate.emitter?.invoke(e)
            }
        }
    }

    private fun loadTaskNotes() {
        // Without an arguments bundle no load is requested. If the bundle lacks "taskId",
        // Bundle.getInt returns 0 and that id is passed on.
        val taskId = this.arguments?.getInt("taskId") ?: return
        taskNotesPresenter.loadData(taskId)
    }

    private fun navigateBack() {
        dialogHelper.popBackStack()
    }

    /**
     * Part of the NoteCollector contract: the fragment counts as ready only while it is attached.
     */
    override fun ready(): Boolean {
        return isAdded
    }

    private fun addNote() {
        if (!ready()) return
        // The dialog is shown first, then the result observer is registered with the
        // "fromRecorder" flag, which defaults to false. When a note arrives, the dialog is popped
        // off the back stack before the presenter sends the note.
        showDialog(this, AddTaskNoteDialog.newInstance())
        // The dialog delivers the entered note text back through this observer
        dialogHelper.observeResult(
            this.arguments?.getBoolean("fromRecorder") ?: false,
            owner = this
        ) { note ->
            dialogHelper.popBackStack()
            taskNotesPresenter.sendTaskNote(note)
        }
    }

    /**
     * Redraws the whole list, then smooth-scrolls to the newest row, itemCount - 1. Nothing
     * happens if no adapter has been set yet.
     */
    override fun onTaskNoteSent() {
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter?.let {
            requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).smoothScrollToPosition(it.itemCount - 1)
        }
    }

    private fun hideRefreshing() {
        // isAdded is checked first so requireView is never reached on a detached fragment. The
        // spinner is cleared only if it is actually running.
        if (isAdded && requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
        }
    }

    /**
     * On a first load the list and progress bar are hidden and a styled warning with a retry hint
     * is shown. On later loads the notes already shown stay visible and any warning is removed.
     */
    override fun onError(errorMessage: ErrorMessage, firstLoad: Boolean) {
        hideRefreshing()

        if (firstLoad) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.taskNotesProgressBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.warningTextView).visibility = View.VISIBLE

            // Two styled parts are joined by a blank line. For example, if the failure text were
            // 20 characters long, the bold primary span would cover 0 to 20, "\n\n" would fill 20
            // to 22, and the smaller secondary-colour tap hint would start at 22.
            val warningString = SpannableStringBuilder()

            val style = StyleSpan(Typeface.BOLD)
            var color = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextPrimary))
            var buildStart = warningString.length
            warningString.append(this.resources.getString(R.string.failed_load_notes))
            var buildEnd = warningString.length
            // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the start of a span take its style,
            // while text appended at its end does not. That keeps the "\n\n" and the hint free of
            // the bold style.
            warningString.setSpan(color, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            warningString.setSpan(style, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            warningString.append("\n\n")

            val resizeSpan = RelativeSizeSpan(0.8F)
            color = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextSecondary))
            buildStart = warningString.length
            warningString.append(this.resources.getString(R.string.tap_to_refresh))
            buildEnd = warningString.length
            warningString.setSpan(resizeSpan, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            warningString.setSpan(color, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.warningTextView).text = warningString
        } else {
            requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.warningTextView).visibility = View.GONE
        }
    }

    /**
     * A failed send only triggers a redraw, so the adapter shows whatever state the presenter now
     * holds for that note.
     */
    override fun onSendTaskNoteError(errorMessage: ErrorMessage) {
        requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter?.notifyDataSetChanged()
    }

    override fun resendNote(pos: Int) {
        // The position comes from the adapter's row and indexes the presenter's taskNotes list.
        taskNotesPresenter.resendTaskNote(pos)
    }

    override fun getNote(pos: Int): TaskNote? {
        // getOrNull returns null for a position outside the list instead of throwing.
        return taskNotesPresenter.taskNotes.getOrNull(pos)
    }

    override fun getNoteCount(): Int {
        return taskNotesPresenter.taskNotes.size
    }

    override fun notifyInvalidToken() {
        hideRefreshing()
        // The refresh spinner is stopped before control passes to the dialog helper's
        // invalid-token handling.
        dialogHelper.handleInvalidToken()
    }

    /**
     * When failedLoading is set, it builds the same two-part warning as onError, but with the
     * no-notes text, and returns early. Otherwise the warning and progress bar are hidden and the
     * list is updated.
     */
    override fun onTaskNotesLoaded(scrollToBottom: Boolean, failedLoading: Boolean) {
        hideRefreshing()
        if (failedLoading) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.taskNotesProgressBar).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.warningTextView).visibility = View.VISIBLE

            val warningString = SpannableStringBuilder()

            val style = StyleSpan(Typeface.BOLD)
            var color = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextPrimary))
            var buildStart = warningString.length
            warningString.append(this.resources.getString(R.string.no_notes_found))
            var buildEnd = warningString.length
            warningString.setSpan(color, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            warningString.setSpan(style, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            warningString.append("\n\n")

            val resizeSpan = RelativeSizeSpan(0.8F)
            color = ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.colorTextSecondary))
            buildStart = warningString.length
            warningString.append(this.resources.getString(R.string.tap_to_refresh))
            buildEnd = warningString.length
            warningString.setSpan(resizeSpan, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            warningString.setSpan(color, buildStart, buildEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.warningTextView).text = warningString
           return
        }
        requireView().findViewById<TextView>(R.id.warningTextView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.taskNotesProgressBar).visibility = View.GONE
        // A missing adapter marks the first successful load, which gets the full list setup
        // instead of a plain redraw.
        if (requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter == null) {
            setupRecyclerView()
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter?.notifyDataSetChanged()
            // Scrolling happens only on request; with 12 notes the target is position 11.
            if (scrollToBottom) {
                requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).adapter?.let {
                    requireView().findViewById<RecyclerView>(R.id.taskNotesRecyclerView).smoothScrollToPosition(it.itemCount - 1)
                }
            }
        }
    }
}
