package com.garvivel.desktop.dashboard.login

import com.garvivel.desktop.dashboard.Dashboard
import com.garvivel.desktop.dashboard.webview.WebViewController.WebViewParameters

/**
 * The base controller receives the dashboard, an optional email to fill in and the callback that
 * opens a url in the web view.
 */
class LoginController(dashboard: Dashboard, email: String?, browser: (String, (WebViewParameters.() -> Unit)) -> Unit)
  : BaseLoginController(dashboard, email, browser) {

  /**
   * Each action opens a fixed portal page through the base controller's browse helper.
   */
  override fun subscribe() = browse("https://portal.operator.example/webapp/bienvenue")

  override fun lostEmail() = browse("https://portal.operator.example/webapp/mail-oublie")

  override fun lostPassword() = browse("https://portal.operator.example/webapp/motdepasse-oublie")

  override fun privacyPolicy() = browse("https://www.operator.example/politique-de-protection-des-donnees-personnelles.html")
}
