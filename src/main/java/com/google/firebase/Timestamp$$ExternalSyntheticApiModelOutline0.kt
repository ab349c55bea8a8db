/*
 * Most methods here wrap a single Android platform call. They create light-state, lights-request
 * and class-loader objects, read window insets or an autofill ID from Material layouts, and write
 * display-mode, keyboard-cluster and autofill settings into the objects passed in. They keep no
 * state, so they can be called in any order.
 */
package com.google.firebase

import android.hardware.lights.LightState
import android.hardware.lights.LightsRequest
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.WindowManager
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import dalvik.system.DelegateLastClassLoader

// Out-of-line calls to newer platform APIs.
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): LightState.Builder {
        return LightState.Builder()
    }

    @JvmStatic
    fun m_2(): LightsRequest.Builder {
        return LightsRequest.Builder()
    }

    /**
     * The suppressions let this public method take SnackbarBaseLayout as a parameter type, which
     * Kotlin would otherwise report as not visible or as exposing a restricted type.
     */
    @Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
    @JvmStatic
    fun m(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // Null when the layout is not attached to a window.
        return layout.rootWindowInsets
    }

    @JvmStatic
    fun m(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    @JvmStatic
    fun m(dexPath: String, parent: ClassLoader?): DelegateLastClassLoader {
        // This loader looks up classes in dexPath before asking the parent, apart from platform
        // classes.
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun m_3() {
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, preferredDisplayModeId: Int) {
        params.preferredDisplayModeId = preferredDisplayModeId
    }

    @JvmStatic
    fun m(layout: AppBarLayout, cluster: Boolean) {
        layout.setKeyboardNavigationCluster(cluster)
    }

    @JvmStatic
    fun m(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        layout.onProvideAutofillStructure(structure, flags)
    }

    @JvmStatic
    fun `m$1`() {
    }

    /**
     * Sits beside the m overload above: that one fills the layout's own autofill structure, this
     * one its virtual structure for child nodes.
     */
    @JvmStatic
    fun `m$1`(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
        layout.onProvideAutofillVirtualStructure(structure, flags)
    }

    @JvmStatic
    fun `m$2`() {
    }
}
