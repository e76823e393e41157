/*
 * Opens a PDF from the app's cache directory in a PDFView and puts the file's display name on a
 * toolbar that becomes the activity's action bar, with up navigation shown. onViewCreated reads
 * the arguments first because the toolbar title and the file path both come from them.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.github.barteksc.pdfviewer.PDFView
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ViewIds
import java.io.File

class PDFViewerFragment : BaseDictateFragment() {

    private var title = ""
    /**
     * Only readArguments sets this; without arguments it stays uninitialised, and reading it in
     * loadPdf throws.
     */
    private lateinit var filePath: String

    override fun getLayoutResId() = R.layout.fragment_pdf_viewer

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        readArguments()
        setupToolbar()
        loadPdf()
    }

    private fun setupToolbar() {
        val activity = requireActivity() as AppCompatActivity
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(title)
        activity.setSupportActionBar(requireView().findViewById<Toolbar>(ViewIds.toolbar))
        activity.supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun loadPdf() {
        requireView().findViewById<PDFView>(ViewIds.pdfView)
            .fromFile(File(context?.cacheDir, filePath))
            .load()
    }

    private fun readArguments() {
        arguments?.let {
            // A missing key gives an empty string, so an empty path resolves to the cache
            // directory itself.
            filePath = it.getString("PDFFilePath", "")
            title = it.getString("PDFFilename", "")
        }
    }
}
