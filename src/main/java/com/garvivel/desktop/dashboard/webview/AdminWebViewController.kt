/*
 * Lets pages loaded in this web view call back into the dashboard through a `dashboard` member set
 * on their `window`. That member is a `DashboardObject` created once per controller. It is
 * installed both while a page is loading and after it has loaded, and only when `window` does not
 * already hold it. After load, pages on one particular host also get their body font forced to
 * Arial.
 */
package com.garvivel.desktop.dashboard.webview

import com.garvivel.net.report.model.LicenseCategory
import com.garvivel.desktop.dashboard.Dashboard

import javafx.scene.web.WebView

import netscape.javascript.JSObject

import proguard.annotation.Keep
import proguard.annotation.KeepName

class AdminWebViewController(dashboard : Dashboard,
                             onParameters: (WebViewController.WebViewParameters) -> Unit,
                             url : String?,
                             hasBackButton : Boolean) : WebViewController(onParameters, url, hasBackButton) {

    /**
     * Script-facing bridge object whose methods are kept under their names so pages can call them
     * by name.
     */
    class DashboardObject(dashboard: Dashboard) {
        private val _dashboard = dashboard

        @Keep
        @KeepName
        @Suppress("Unused", "UNUSED_PARAMETER")
        fun notifyChange() {}

        @Keep
        @KeepName
        @Suppress("Unused")
        fun isPremium(): Boolean {
            // Premium means the dashboard license kind equals `PREMIUM`; a license must be set
            // when a page calls this.
            return _dashboard.license!!.kind == LicenseCategory.PREMIUM
        }
    }

    private val _jsobject = DashboardObject(dashboard)

    private fun exportObject(view: WebView) {
        val window = view.engine.executeScript("window") as JSObject?
        if (window != null && window.getMember("dashboard") != _jsobject) {
            window.setMember("dashboard", _jsobject)
        }
    }

    override final fun onPageLoading(view: WebView) {
        super.onPageLoading(view)
        exportObject(view)
    }

    override final fun onPageLoad(view: WebView) {
        super.onPageLoad(view)
        exportObject(view)

        if (view.engine.location.contains("portal.partner.example")) {
            view.engine.executeScript("document.body.style.fontFamily = 'Arial'")
        }
    }
}
