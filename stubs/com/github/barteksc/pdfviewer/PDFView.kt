// Stand-in for PDFView of android-pdf-viewer (com.github.barteksc.pdfviewer), which is not
// served. Only the members the app calls: fromFile(file).load() opens the file and shows its pages
// one below the other as plain white pages (A4 proportions at the screen's width, each with its
// number), as many as the file has page objects. It renders no PDF content.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.IOException

open class PDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    private val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun fromFile(file: File): Configurator = Configurator(file)

    inner class Configurator(private val file: File) {
        fun load() {
            pages.removeAllViews()
            try {
                // Each page is an object "/Type /Page" ("/Type /Pages" is the page tree).
                val count = Regex("/Type\\s*/Page\\b").findAll(file.readText(Charsets.ISO_8859_1)).count()
                val width = resources.displayMetrics.widthPixels
                for (index in 0 until count) {
                    pages.addView(TextView(context).apply {
                        text = (index + 1).toString()
                        gravity = Gravity.CENTER
                        setBackgroundColor(Color.WHITE)
                    }, LinearLayout.LayoutParams(width, width * 842 / 595))
                }
            } catch (e: IOException) {
                // Without an error listener the library only logs a file it can't open.
                Log.e("PDFView", "load pdf error", e)
            }
        }
    }
}
