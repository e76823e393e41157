package com.garmevex.dictate.ui.view.custom

import androidx.annotation.DrawableRes

/** A small icon of a row, HorizontalAlignedView shows it at sizeMultiplier times the row's icon size. */
class IconSpan(@DrawableRes val res: Int, val sizeMultiplier: Float)
