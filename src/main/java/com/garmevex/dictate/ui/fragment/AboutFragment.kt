/*
 * Shows an about page inside a WebView, with a toolbar whose up arrow goes back and an options
 * menu that opens the open-source screen. onCreate turns on the options menu and records a screen
 * view. onViewCreated then installs the toolbar as the action bar and configures and loads the
 * WebView. A progress bar in the same layout is shown when a page starts and hidden when it
 * finishes or reaches full progress.
 */
package com.garmevex.dictate.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import com.garmevex.dictate.util.AnalyticsTracker
import com.garmevex.dictate.util.aboutAddress

class AboutFragment : BaseDictateFragment() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_about
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
        AnalyticsTracker.trackScreen(activity, "About Fragment")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_about_activity, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_open_source -> {
                findNavController().navigate(R.id.action_about_to_openSource)
                true
            }
            // The up arrow enabled in setupToolbar arrives with this id, and it is handled like a
            // back press.
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both helpers find their views through the fragment's view, so they can only run from
        // here on, after the layout exists.
        setupToolbar()
        setupWebView()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * The safe calls make each step do nothing while the fragment has no activity. The action bar
     * must be set before its up arrow can be turned on.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity?)?.setSupportActionBar(view?.findViewById<Toolbar>(ViewIds.toolbar))

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * JavaScript is switched on for the loaded page, so the lint warning about it is silenced for
     * this method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        //Load website
        view?.findViewById<WebView>(ViewIds.webView)?.settings?.javaScriptEnabled = true

        view?.findViewById<WebView>(ViewIds.webView)?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Hides the spinner once progress reaches 100; onPageFinished hides it as well.
                if (newProgress >= 100) {
                    this@AboutFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                }
            }
        }

        // Tapped links are loaded into this same WebView, and the page start and finish callbacks
        // drive the progress bar.
        view?.findViewById<WebView>(ViewIds.webView)?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The this@AboutFragment qualifier is needed because the callback's own parameter
                // named view is the WebView, not the fragment's root view.
                this@AboutFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@AboutFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
            }
        }

        // Loading starts only after both clients are attached, so the first page's start and
        // finish callbacks already reach the progress bar.
        view?.findViewById<WebView>(ViewIds.webView)?.loadUrl(aboutAddress)
    }
}
