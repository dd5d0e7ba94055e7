/*
 * Looks up an ImageView by id in the controller loader's FXML namespace on first read, then caches
 * it for every later read.
 */
package com.garvivel.desktop.dashboard.about

import com.garvivel.desktop.ui.FXMLController
import javafx.scene.image.ImageView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FxidImageViewDelegate(private val propName: String?) : ReadOnlyProperty<FXMLController, ImageView> {

  private var value: ImageView? = null

  override fun getValue(thisRef: FXMLController, property: KProperty<*>): ImageView {
    if (value == null) {
      // A null propName falls back to the Kotlin property name. A missing id or a wrong-typed node
      // throws IllegalArgumentException and caches nothing, so the next read tries again.
      val name = propName ?: property.name
      val uncast = thisRef.loader.namespace[name]
          ?: throw IllegalArgumentException("Property $name of $thisRef was not resolved because there is no matching fx:id in ${thisRef.loader.location}")
      value = uncast as? ImageView
          ?: throw IllegalArgumentException("Property $name of $thisRef did not resolve to the correct type. Check declaration in ${thisRef.loader.location}")
    }
    return value!!
  }
}
