/*
 * Loads JavaFX views from FXML and wires each one to an FXMLController. fromFxml builds the
 * loader, attaches the controller directly or through a controller factory, loads the file and
 * returns the controller; fxml gives a lazy property that loads a root on first access or reuses
 * one already loaded, then clears _loader.
 */
package com.garvivel.desktop.ui

import java.io.IOException
import java.util.ResourceBundle
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.stage.Stage
import javafx.util.Callback
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.safeCast

/**
 * A powerful base class to build easily multiple independant JavaFX widgets/nodes from FXML files.
 *
 * Allows multiple instantiations from the same FXML file,
 * and independant root element therefore
 * (as the javafx.fxml classes only allow one root element per FXML file).
 */
open class FXMLController {
  /**
   * Stays null until a load sets it; the loader getter throws a NullPointerException while it is
   * null.
   */
  var _loader: FXMLLoader? = null

  val loader: FXMLLoader
    get() = _loader!!

  open val root: Node
    get() = loader.getRoot<Node>()

  /**
   * Null when no loader is held or the root is not yet in a scene.
   */
  val stage: Stage?
    get() = _loader?.getRoot<Node>()?.scene?.window as Stage?

  companion object {
    fun <T : Node> fxml(filename: String?, resources: ResourceBundle, type: KClass<T>): ReadOnlyProperty<FXMLController, T> {
      @Suppress("UNCHECKED_CAST")
      return object : ReadOnlyProperty<FXMLController, Node> {
        private var _value: Node? = null

        override fun getValue(thisRef: FXMLController, property: KProperty<*>): Node {
          if (_value == null) {
            if (thisRef._loader != null) {
              // Reuse the root already loaded, then release the loader
              _value = thisRef._loader!!.getRoot<Node>()!!
              thisRef._loader = null
            } else {
              // Without a filename the class's simple name is used, e.g. a class DialogPane loads
              // DialogPane.fxml next to that class.
              val name = filename ?: thisRef.javaClass.simpleName
              val fxmlname = "$name.fxml"
              require(fxmlname.isNotEmpty()) { "The used class must have a valid simple name" }
              thisRef._loader = FXMLLoader(thisRef.javaClass.getResource(fxmlname) ?: throw IllegalArgumentException("resource file not found: '$fxmlname'"), resources)
              assert(thisRef._loader!!.resources != null)
              thisRef._loader!!.setController(thisRef)

              try {
                val node = thisRef._loader!!.load<Node>()
                // safeCast returns null for a root of the wrong type, which is turned into an
                // IllegalArgumentException naming both types.
                _value = type.safeCast(node) ?: throw IllegalArgumentException("invalid FXML root element. Expect $type but found ${node.javaClass}")
              } catch (e: IOException) {
                throw AssertionError("Corrupted FXML file", e)
              }
            }
          }
          return _value!!
        }
      } as ReadOnlyProperty<FXMLController, T>
    }

    // Same as the overload below with controllerAsFactory false, so fchild runs once before
    // loading.
    fun <T : FXMLController> fromFxml(type: KClass<T>, filename: String, bundle: ResourceBundle, fchild: () -> T): T {
      return fromFxml(type, filename, bundle, false, fchild)
    }

    fun <T : FXMLController> fromFxml(type: KClass<T>, filename: String, bundle: ResourceBundle, controllerAsFactory: Boolean, fchild: () -> T): T {
      val loader = FXMLLoader(type.java.getResource("$filename.fxml") ?: throw IllegalArgumentException("resource file not found: '$filename.fxml'"), bundle)
      if (controllerAsFactory) {
        // In factory mode fchild runs each time the loader asks for a controller, and each new
        // controller gets this loader.
        loader.controllerFactory = Callback { _ ->
          fchild().also {
            it._loader = loader
          }
        }
      } else {
        fchild().also {
          it._loader = loader
          loader.setController(it)
        }
      }
      val rtype = Node::class
      assert(loader.resources != null)

      try {
        val node = loader.load<Node>()
        rtype.safeCast(node) ?: throw IllegalArgumentException("invalid FXML root element. Expect $rtype but found ${node.javaClass}")
      } catch (e: IOException) {
        throw AssertionError("Corrupted FXML file", e)
      }
      // Returns the controller the loader ended up with, which in direct mode is the instance made
      // by fchild.
      return loader.getController()
    }
  }
}
