/*
 * Gives every activity the same window setup before its layout is inflated. FLAG_SECURE blocks
 * screenshots and display on non-secure screens, portrait is forced when the portrait_only
 * resource is true, and an RGBA_8888 surface format is requested.
 */
package com.garmevex.dictate.ui.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.garmevex.cappagh.dictate.R

/**
 * Subclasses supply getLayoutResId(). It is inflated at the end of onCreate, after the window is set
 * up.
 */
abstract class BaseActivity : AppCompatActivity() {

    @LayoutRes
    abstract fun getLayoutResId(): Int

    /**
     * The configuration is read on each call, so the result follows the current orientation after
     * a rotation.
     */
    fun isLandscape(): Boolean = resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE

    val isPortraitOnly: Boolean
        get() = resources.getBoolean(R.bool.portrait_only)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        with(window) {
            setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
            // portrait_only is a resource boolean, so it can vary by resource qualifier. When it
            // is false, the requested orientation is left unchanged.
            if(isPortraitOnly)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            setFormat(PixelFormat.RGBA_8888)
        }

        setContentView(getLayoutResId())
    }
}
