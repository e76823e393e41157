// Stand-in for PDFView of android-pdf-viewer (com.github.barteksc.pdfviewer), which is not
// served. Only the members the app calls: fromFile(file).load() shows the file's pages one below
// the other, each drawn by android.graphics.pdf.PdfRenderer at the screen's width.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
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
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                    PdfRenderer(descriptor).use { renderer ->
                        val width = resources.displayMetrics.widthPixels
                        for (index in 0 until renderer.pageCount) {
                            renderer.openPage(index).use { page ->
                                val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pages.addView(ImageView(context).apply {
                                    adjustViewBounds = true
                                    setImageBitmap(bitmap)
                                })
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Without an error listener the library only logs a file it can't open.
                Log.e("PDFView", "load pdf error", e)
            }
        }
    }
}
