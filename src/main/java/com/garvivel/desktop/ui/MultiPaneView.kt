/*
 * Swaps child panes inside one StackPane by sliding views, using one running transition held in
 * _transition. Moving forward, the old view slides off to the left and the new one comes in from
 * the right; moving back does the mirror image. setContent runs the hooks and hands every swap
 * after the first to setPanel, which either starts a new slide or reverses the running one. The
 * transition's cycleCount records its direction (1 forward, 2 backward), and its onFinished
 * handler removes the hidden view.
 */
package com.garvivel.desktop.ui

import java.net.URL
import java.util.ResourceBundle

import javafx.animation.Interpolator
import javafx.animation.ParallelTransition
import javafx.animation.Transition
import javafx.animation.TranslateTransition
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.Node
import javafx.scene.layout.StackPane
import javafx.util.Duration

private val DEFAULT_TRANSITION_DURATION = Duration.millis(300.0)

open class MultiPaneView<PaneTy : ViewController<*>, N : Node>(location: String? = null)
    : ViewController<N>(location), Initializable {

    @Suppress("UNUSED_PARAMETER")
    override fun initialize(location: URL, resources: ResourceBundle) { }

    @FXML
    private lateinit var _content: StackPane

    protected val transitionDuration: Duration
        get() = DEFAULT_TRANSITION_DURATION

    // Both nodes move by the current width of _content, so at 800 px the old view goes from 0 to
    // -800 while the new one comes from 800 to 0.
    protected open fun getTransition(previous: Node, next: Node, pane: StackPane): Transition {
        val animationLength = _content.width
        val duration = transitionDuration

        val t1 = TranslateTransition(duration, previous)
        t1.fromX = 0.0
        t1.toX = -animationLength

        val t2 = TranslateTransition(duration, next)
        t2.fromX = animationLength
        t2.toX = 0.0

        return ParallelTransition(t1, t2).apply {
            interpolator = Interpolator.EASE_BOTH
        }
    }

    private var _pane: PaneTy? = null

    private var _transition: Transition? = null

    protected val isForwardTransitionRunning: Boolean
        get() = (_transition?.cycleCount?.equals(1) ?: false)

    protected val isBackwardTransitionRunning: Boolean
        get() = (_transition?.cycleCount?.equals(1)?.not() ?: false)

    private fun setPanel(pane: PaneTy, goingForward: Boolean) {

        // Needs a current pane, and only the incoming pane ends up owning the default and cancel
        // buttons.
        content.setKeyPane(false)

        // A running transition is reversed only back to the pane it comes from; for any other
        // pane it is ended at once, and a new one starts from the current pane.
        if (_transition != null && pane.view !in _content.children) {
            // Calling the finish handler directly removes its node and clears _transition, so the
            // else branch below starts a fresh slide.
            _transition!!.stop()
            _transition!!.onFinished.handle(null)
        }

        if (_transition != null) {
            val cycleCount = _transition!!.cycleCount
            val isForwardTransition = (cycleCount == 1)
            val currentTime = _transition!!.currentTime
            _transition!!.stop()

            // Reverse the running transition from its current position
            assert(isForwardTransition != goingForward)
            if (isForwardTransition)
                _transition!!.cycleCount = 2
            else
                _transition!!.cycleCount = 1

            val cycleTime = _transition!!.cycleDuration
            // Mirrors the play head about the end of the first cycle so the reversed run resumes
            // at the same visual position: with a 300 ms cycle, a forward slide at 100 ms restarts
            // at 500 ms, inside the auto-reversed second cycle.
            val startAt = cycleTime
                    .multiply(2.0)
                    .subtract(currentTime)
            _transition!!.playFrom(startAt)

        } else {
            _content.children.add(pane.view)

            val node1 = if (goingForward) content.view else pane.view
            val node2 = if (goingForward) pane.view else content.view
            _transition = getTransition(node1, node2, _content)
            _transition!!.isAutoReverse = true

            _transition!!.onFinished = EventHandler {
                // A finished forward run hides node1 and a backward run hides node2, so a forward
                // slide reversed midway removes the newly added view.
                val deleteNode = if (_transition!!.cycleCount == 1) node1 else node2
                _content.children.remove(deleteNode)
                _transition = null
            }

            if (goingForward) {
                _transition!!.cycleCount = 1
                _transition!!.playFromStart()
            } else {
                _transition!!.cycleCount = 2
                // Starting one cycle in plays only the reversed cycle, so node1 enters from the
                // left.
                _transition!!.playFrom(_transition!!.cycleDuration)
            }
        }

        _pane = pane

        pane.setKeyPane(true)
    }

    val content: PaneTy
        get() = _pane!!

    protected val hasContent: Boolean
        @JvmName("hasContent") get() = _pane != null

    protected open fun setContent(pane: PaneTy, goingForward: Boolean) {

        if (_pane == pane) {
            return
        }

        val previous = _pane
        onStartTransition(previous, pane)
        if (hasContent)
            setPanel(pane, goingForward)
        else {
            _pane = pane
            _content.children.add(pane.view)
            pane.setKeyPane(true)
        }
        // This runs as soon as the animation has started, not when it ends.
        onEndTransition(previous, pane)

    }

    protected open fun onStartTransition(from: PaneTy?, to: PaneTy) {
        // Nothing to do.
    }

    protected open fun onEndTransition(from: PaneTy?, to: PaneTy) {
        // Nothing to do.
    }
}
