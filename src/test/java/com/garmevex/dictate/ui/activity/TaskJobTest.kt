package com.garmevex.dictate.ui.activity

import android.view.View
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.rules.domain.model.Task
import com.garmevex.dictate.ui.fragment.HomeFragment
import com.garmevex.dictate.ui.fragment.QueueFragment
import com.garmevex.dictate.ui.fragment.TaskHistoryFragment

/** What the task jobs share: the screens the nav host shows and the rows of the task lists. */
abstract class TaskJobTest : HomeJobTest() {
    /** The screen (fragment or dialog) of this type on the nav host, once it has its view. */
    protected fun <F : Fragment> screen(type: Class<F>): F {
        var found: F? = null
        runUntil {
            found = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.fragments
                .filterIsInstance(type).lastOrNull { it.view != null }
            found != null
        }
        return found!!
    }

    protected fun <V : View> Fragment.find(id: Int): V = requireView().findViewById(id)

    /** The row of a task in a list whose rows carry the index of their task (the queue, the history). */
    protected fun rowOf(list: RecyclerView, taskId: Int, taskAt: (Int) -> Task?): View {
        var row: View? = null
        runUntil {
            row = list.children.firstOrNull { (it.tag as? Int)?.let(taskAt)?.id == taskId }
            row != null
        }
        return row!!
    }

    protected fun queueRow(taskId: Int): View {
        val queue = screen(HomeFragment::class.java).childFragmentManager.fragments.filterIsInstance<QueueFragment>().first()
        return rowOf(queue.find(R.id.recyclerView), taskId) { queue.presenter?.getTask(it) }
    }

    /** Logs in and opens the task history from the home screen's button. */
    protected fun openHistory(): TaskHistoryFragment {
        launchAs()
        screen(HomeFragment::class.java).find<View>(R.id.taskHistoryButton).performClick()
        return screen(TaskHistoryFragment::class.java)
    }

    protected fun historyRow(taskId: Int): View {
        val history = screen(TaskHistoryFragment::class.java)
        return rowOf(history.find(R.id.taskHistoryRecyclerView), taskId) { history.taskHistoryPresenter.getTask(it) }
    }
}
