/*
 * Builds and shows a non-resizable About window with the application icon and a version label. The
 * constructor creates the stage and works out the version. initialize fills in the icon and label
 * when the FXML is loaded. show attaches the scene only once, then either raises an open window or
 * centres and shows a hidden one.
 */
package com.garvivel.desktop.dashboard.about

import com.garvivel.cache.NamedCount
import com.garvivel.desktop.c.OSBridge
import com.garvivel.desktop.dashboard.LOG
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.ui.FXMLController
import com.garvivel.desktop.ui.fxid
import com.garvivel.expiry.ManifestReader
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.Initializable
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.stage.Stage
import proguard.annotation.KeepName

class AboutController(parentWindow: Stage?, version: NamedCount?) : FXMLController(), Initializable {

  override val root: Parent by fxml("About", RSRC, Parent::class)

  @get:KeepName
  private val version: Label by fxid()
  @get:KeepName
  private val icon: ImageView by fxid()
  private val _srvVersion: NamedCount?
  private val _window: Stage

  init {

    _window = OSBridge.current().init(Stage())
    if (parentWindow != null) _window.initOwner(parentWindow)

    // Here `version` is the constructor parameter, not the Label. When it is null, the manifest
    // must supply Version, and Build falls back to 0 if missing or non-numeric. Any IOException is
    // logged and leaves no version.
    _srvVersion = version ?: try { ManifestReader.readManifestAttributes("Version", "Build").first.let { NamedCount(it["Version"] ?: throw IOException("no version"), it["Build"]?.toIntOrNull() ?: 0) } } catch (e: IOException) { LOG.warn("Error reading file version", e);  null }
  }

  override fun initialize(url: URL, rb: ResourceBundle) {

    // Set the icon
    icon.imageProperty().set(OSBridge.current().applicationIcon)

    // Version info
    if (_srvVersion != null) version.text = _srvVersion.toString()
    else version.text = ""
  }

  fun show() {

    if (_window.scene == null) {
      _window.scene = Scene(root)
      _window.isResizable = false
    }

    // Calling show again brings an open window forward instead of re-centring it.
    if (_window.isShowing) {
      _window.toFront()
    } else {
      _window.centerOnScreen()
      _window.show()
    }
  }
}
