/*
 * Builds the navigation action from the user manual list to the PDF viewer. The action carries the
 * PDF's path and file name as two string arguments, under keys spelled exactly as the parameters.
 * Equality and hashing combine both strings.
 */
package com.garmevex.dictate.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.garmevex.cappagh.dictate.R

class UserManualDirections private constructor() {
  private class PdfViewerAction(
    private val PDFFilePath: String,
    private val PDFFilename: String
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_user_manual_list_to_pdf_viewer

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("PDFFilePath", this.PDFFilePath)
      result.putString("PDFFilename", this.PDFFilename)
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is PdfViewerAction && this.PDFFilePath == other.PDFFilePath &&
          this.PDFFilename == other.PDFFilename
    }

    /**
     * The path hash is multiplied by 31 before the name hash is added, so swapping the two values
     * changes the result.
     */
    override fun hashCode(): Int = this.PDFFilePath.hashCode() * 31 + this.PDFFilename.hashCode()

    override fun toString(): String =
        "ActionUserManualListToPdfViewer(PDFFilePath=${this.PDFFilePath}, " +
            "PDFFilename=${this.PDFFilename})"
  }

  companion object Factory {
    fun pdfViewer(PDFFilePath: String, PDFFilename: String): NavDirections =
        PdfViewerAction(PDFFilePath, PDFFilename)
  }
}
