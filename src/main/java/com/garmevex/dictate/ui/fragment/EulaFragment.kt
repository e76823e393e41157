/*
 * Shows the licence document in a WebView and returns the user's accept or reject answer to
 * whoever opened this screen. After a 500 ms delay, and only if the fragment is still added, it
 * wires both buttons and starts loading eulaAddress. The two client classes then switch between
 * the progress bar and the WebView as a page starts and finishes, and they enable the buttons when
 * a page finishes. A button press stores the answer under TAG and dismisses the dialog.
 */
package com.garmevex.dictate.ui.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate
import com.garmevex.dictate.util.eulaAddress

class EulaFragment : BaseDictateFragment() {

    /**
     * Shows the WebView as soon as reported progress reaches 100, which can happen before
     * onPageFinished arrives.
     */
    private inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(
            view: WebView?,
            newProgress: Int
        ) {
            super.onProgressChanged(view, newProgress)
            if (newProgress >= 100) showWebView()
        }
    }

    /**
     * Each page start shows the progress bar again, including for links followed inside the
     * document, and each page finish reveals the page and enables both answer buttons.
     */
    private inner class PageWebViewClient : WebViewClient() {

        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
            showLoading()
        }

        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            super.onPageFinished(view, url)
            showWebView()
            // The answer buttons only become usable once the document has loaded
            this@EulaFragment.view?.findViewById<AppCompatButton>(ViewIds.buttonAccept)?.isEnabled = true
            this@EulaFragment.view?.findViewById<AppCompatButton>(ViewIds.buttonReject)?.isEnabled = true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            // A link tapped inside the document is loaded in this same WebView instead of being
            // passed to another app.
            view.loadUrl(url)
            return false
        }
    }

    /**
     * Both clients are kept in fields so setupWebView attaches these same instances to the
     * WebView.
     */
    private val chromeClient = ProgressChromeClient()
    private val webClient = PageWebViewClient()

    override fun getLayoutResId() = R.layout.fragment_eula

    override fun onDestroyView() {
        // Releases the WebView when the fragment's view is torn down; if there is no view, the
        // nullable lookup makes this do nothing.
        view?.findViewById<WebView>(ViewIds.webView)?.destroy()
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // The isAdded check skips the setup if the fragment was removed during the 500 ms
            // wait.
            Handler().postDelayed({
                if (isAdded) {
                    setButtonListeners()
                    setupWebView()
                }
            }, 500L)
        } catch (e: Exception) {
            // If scheduling fails, the exception goes to LoggerDelegate's emitter, and only if one
            // is set.
            LoggerDelegate.emitter?.invoke(e)
        }
    }

    /**
     * Stores the answer under TAG and then closes the dialog; for example, pressing reject stores
     * false.
     */
    private fun onAnswer(accepted: Boolean) {
        updateSavedStateHandle(TAG, accepted)
        dialogHelper.dismissWithResponse()
    }

    private fun setupWebView() {
        // The clients are attached before loadUrl so that the callbacks from the first load
        // already reach them.
        requireView().findViewById<WebView>(ViewIds.webView).webChromeClient = chromeClient
        requireView().findViewById<WebView>(ViewIds.webView).webViewClient = webClient
        requireView().findViewById<WebView>(ViewIds.webView).loadUrl(eulaAddress)
    }

    // The page's callbacks can arrive after the view is gone; they change nothing then.
    private fun showWebView() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
        view?.findViewById<WebView>(ViewIds.webView)?.visibility = View.VISIBLE
    }

    private fun setButtonListeners() {
        // Only click listeners are set here; both buttons are enabled later, in onPageFinished.
        requireView().findViewById<AppCompatButton>(ViewIds.buttonAccept).setOnClickListener {
            onAnswer(true)
        }
        requireView().findViewById<AppCompatButton>(ViewIds.buttonReject).setOnClickListener {
            onAnswer(false)
        }
    }

    private fun showLoading() {
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE
        view?.findViewById<WebView>(ViewIds.webView)?.visibility = View.GONE
    }

    companion object {
        /**
         * TAG is the fully qualified class name; key() returns the same string that onAnswer uses
         * as its key.
         */
        val TAG = EulaFragment::class.java.name
        fun key(): String = TAG
        fun newInstance() = EulaFragment()
    }
}
