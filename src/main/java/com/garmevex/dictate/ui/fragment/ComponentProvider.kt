package com.garmevex.dictate.ui.fragment

import androidx.fragment.app.Fragment
import com.garmevex.dictate.TproApplication
import com.garmevex.dictate.tproApplication

fun dictateApp(fragment: Fragment): TproApplication = fragment.tproApplication()
