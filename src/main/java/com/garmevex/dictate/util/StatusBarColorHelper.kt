/*
 * Chooses a status bar color resource and icon brightness for the current screen and applies them
 * to an activity window. The extension function takes its config from the navigation destination
 * when there is one, otherwise from an explicit color and icon pair, and otherwise from a
 * product-based default. Many branches test whether a list of products' siteKey values contains
 * "cappagh". It then sets or clears the light-status-bar flag and either paints the bar color or
 * clears it.
 */
package com.garmevex.dictate.util

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.navigation.NavDestination
import com.garmevex.cappagh.dictate.R
import com.garmevex.dictate.ui.activity.BaseActivity

/**
 * Configuration for each navigation destination
 */
private fun configForDestination(destination: NavDestination): StatusBarConfig {
    // Known destinations get fixed or product-dependent configs, and any other id falls back to
    // defaultConfig. A non-null destination therefore always yields a config, and the explicit
    // color pair is never consulted for it.
    return when (destination.id) {
        R.id.authFragment -> {
            val isDarkGradient =
                listOf(Product.DICTATE, Product.STAT, Product.ASDON, Product.CAPPAGH).map { it.siteKey() }.contains("cappagh")
            if (isDarkGradient)
                StatusBarConfig(color = R.color.colorAuthBottomGradient, isLight = false)
            else
                StatusBarConfig(color = android.R.color.white, isLight = true)
        }
        R.id.contactMailFragment -> {
            StatusBarConfig(
                color = R.color.white,
                isLight = true
            )
        }
        R.id.recorderFragment -> {
            // Branches are tested in order and the first match wins, so SSC is checked before
            // BEACON, SPEECH_WRITE and CAPPAGH.
            when {
                listOf(Product.SSC).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.recoveryButtonTextColor, isLight = false)
                listOf(Product.BEACON).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.timelineGridColor, isLight = false)
                listOf(Product.SPEECH_WRITE).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.timelineBackground, isLight = false)
                listOf(Product.CAPPAGH).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.recorderBackground, isLight = false)
                else ->
                    StatusBarConfig(color = R.color.colorPrimaryDark, isLight = false)
            }
        }
        R.id.registerSecurityPinFragment -> {
            when {
                listOf(Product.BEACON).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.playAccentDarkColor, isLight = false)
                listOf(Product.GALWAY_CLINIC).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.colorPrimaryDark, isLight = false)
                listOf(Product.SPEECH_WRITE).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.timelineBackground, isLight = false)
                listOf(Product.CAPPAGH).map { it.siteKey() }.contains("cappagh") ->
                    StatusBarConfig(color = R.color.timelineBackground, isLight = false)
                else ->
                    StatusBarConfig(color = R.color.colorAuthTopGradient, isLight = false)
            }
        }
        R.id.signatureFragment -> {
            StatusBarConfig(
                color = R.color.colorBackgroundSecondary,
                isLight = true
            )
        }
        else -> defaultConfig()
    }
}

/**
 * Configuration from explicit color resource
 */
private fun configForColors(@ColorRes color: Int?, isLight: Boolean?): StatusBarConfig? {
    // Both values must be given; if only one is, this returns null and defaultConfig takes over.
    if (color == null || isLight == null) return null

    val isDarkIcons =
        listOf(Product.BEACON, Product.SPEECH_WRITE, Product.CAPPAGH).map { it.siteKey() }.contains("cappagh")

    // When the product check matches, icons are forced dark, so isLight=false becomes true.
    return StatusBarConfig(color = color, isLight = isDarkIcons || isLight)
}

/**
 * Default/fallback configuration
 */
private fun defaultConfig(): StatusBarConfig {
    val useDarkIcons =
        listOf(Product.BEACON, Product.SPEECH_WRITE, Product.CAPPAGH).map { it.siteKey() }.contains("cappagh")

    return if (useDarkIcons) {
        StatusBarConfig(color = R.color.colorBackgroundSecondary, isLight = true)
    } else {
        // This is reached only when the product check above fails. ASDON then gets its own dark
        // color, and all other products get colorPrimaryDark.
        val color =
            if (listOf(Product.ASDON).map { it.siteKey() }.contains("cappagh"))
                R.color.playAccentDarkColor
            else
                R.color.colorPrimaryDark
        StatusBarConfig(color = color, isLight = false)
    }
}

object StatusBarColorHelper {
    /**
     * No explicit color is passed, so a null destination always ends up on defaultConfig.
     */
    fun applyStatusBarStyle(activity: BaseActivity, destination: NavDestination?) =
        activity.updateStatusBarColorIfNeeded(destination)
}

/**
 * Extension function to apply status bar styling to BaseActivity
 *
 * @param destination The navigation destination to style for
 * @param colorRes Optional explicit color override
 * @param isLightIcons Optional explicit icon color override
 */
fun BaseActivity.updateStatusBarColorIfNeeded(
    destination: NavDestination?,
    @ColorRes colorRes: Int? = null,
    isLightIcons: Boolean? = null
) {
    // Get configuration
    val config = destination?.let { configForDestination(it) }
        ?: configForColors(colorRes, isLightIcons)
        ?: defaultConfig()

    // Apply icon colors
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decorView = window.decorView
        // Starts from the current flags so that other system UI bits stay as they are. The
        // light-status-bar flag needs API 23, hence the M check.
        var flags = decorView.systemUiVisibility

        if (config.isLight) {
            // Dark icons for light backgrounds
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Light icons for dark backgrounds
            if (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) {
                // xor flips the bit, so the check above ensures it only clears a flag that is set.
                // Without the check, xor would turn dark icons on.
                flags = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        decorView.systemUiVisibility = flags
    }

    // Apply status bar color
    config.color?.let { color ->
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // An explicit colorRes wins for the bar color even when the destination chose the config,
        // while icon brightness still comes from that config.
        if (colorRes != null) {
            // Resolve the explicit color resource
            window.statusBarColor = ContextCompat.getColor(this, colorRes)
        } else {
            // Resolve color from resources
            window.statusBarColor = ContextCompat.getColor(this, color)
        }
    } ?: run {
        // A null color means no painted bar: both flags are cleared and the bar is made
        // transparent.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        )
        window.statusBarColor = Color.TRANSPARENT
    }
}
