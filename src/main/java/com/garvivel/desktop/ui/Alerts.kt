/*
 * Builds styled JavaFX alerts whose body is a pane loaded from FXML with an icon, a title label
 * and a message label; create binds those labels to the dialog's header and content text and keeps
 * the icon tied to the alert type.
 */
package com.garvivel.desktop.ui

import com.garvivel.desktop.c.OSBridge
import com.garvivel.desktop.dashboard.RSRC
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Pane
import proguard.annotation.KeepName

object Alerts {
  /**
   * NONE yields no icon, and CONFIRMATION uses the application icon from OSBridge instead of a
   * bundled image.
   */
  private fun getIconForStyle(type : Alert.AlertType) : Image? {
    return when(type) {
      Alert.AlertType.NONE -> null
      Alert.AlertType.ERROR -> Image(Alerts::class.java.getResourceAsStream("error.png"))
      Alert.AlertType.WARNING -> Image(Alerts::class.java.getResourceAsStream("warning.png"))
      Alert.AlertType.INFORMATION -> Image(Alerts::class.java.getResourceAsStream("information.png"))
      Alert.AlertType.CONFIRMATION -> OSBridge.current().applicationIcon
    }
  }

  fun create(type: Alert.AlertType, title: String, message: String?, vararg types: ButtonType): Alert {
    val alert = Alert(type, message, *types)
    alert.title = ""
    alert.dialogPane.stylesheets.add(stylesheet(Alerts::class.java, "alert.css"))
    // An empty header pane hides the default header, since the title is shown by titleLabel
    // instead.
    alert.dialogPane.header = Pane()
    val pane = DialogPane.create()
    alert.dialogPane.content = pane.root
    val iconView = pane.iconView
    // Keep the icon in sync when the alert type changes
    alert.alertTypeProperty().addListener { _, _, type1 ->
      iconView.image = getIconForStyle(type1!!)
    }
    // The listener only fires on later type changes, so the first icon is set here.
    iconView.image = getIconForStyle(type)
    pane.titleLabel.textProperty().bind(alert.dialogPane.headerTextProperty())
    pane.messageLabel.textProperty().bind(alert.dialogPane.contentTextProperty())
    // Set after binding, the title reaches titleLabel through headerText.
    alert.headerText = title
    return alert
  }

  private class DialogPane private constructor() : FXMLController() {
    @get:KeepName
    val iconView: ImageView by fxid()
    @get:KeepName
    val titleLabel: Label by fxid()
    @get:KeepName
    val messageLabel: Label by fxid()

    companion object {
      fun create(): DialogPane {
        return FXMLController.fromFxml(DialogPane::class, "DialogPane", RSRC, ::DialogPane)
      }
    }
  }
}
