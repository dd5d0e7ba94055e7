/*
 * Runs a multi-page wizard whose panes come from a `WizardPaneProvider`. The provider answers
 * through callback objects that hop back to the FX thread. Moving forward goes `next()` →
 * `validate` → `Reply.ok` → `doNext` → provider `next` → `Pages.ok` → `setContent` → `load`;
 * `Pages.done` ends the wizard instead. `_waiting` allows one outstanding provider request at a
 * time. A stack of earlier panes serves `previous()`. The delegate gets `(result, false)` on
 * completion, or `(null, true)` when the wizard is left without a result.
 */
package com.garvivel.desktop.dashboard.wizard

import com.garvivel.cache.TextChecks
import com.garvivel.desktop.c.FxThread
import com.garvivel.desktop.ui.MultiPaneView
import com.garvivel.desktop.ui.ProgressController

import java.net.URL
import java.util.ArrayDeque
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Alert.AlertType

/**
 * A wizard view... Can take back almost any input captured to return to the
 * previous page...
 *
 */
abstract class WizardView<PaneTy : WizardPane, ResultTy, N: Node>
protected constructor(private val _pages: WizardPaneProvider<PaneTy, ResultTy>,
                      private val _delegate: (ResultTy?, Boolean) -> Unit) : MultiPaneView<PaneTy,N>() {

    /**
     * True if we're waiting for pages callbacks
     */
    private var _waiting = false

    /**
     * Created lazily by `wait`; closed and cleared when waiting stops or `wait` gets no text.
     */
    private var _waitDialog : ProgressController? = null

    /**
     * A set of past panes that can be used when 'back' is required
     */
    private val _panes = ArrayDeque<PaneTy>()

    override fun initialize(location: URL, resources: ResourceBundle) {
        super.initialize(location, resources)
        // The first request passes no current pane, so the provider returns the opening page.
        doNext()
    }

    override fun setContent(pane: PaneTy, forward : Boolean) {
        super.setContent(pane, forward)
        // Only forward moves call `load`; going back reshows the stored pane after the provider's
        // `back` has reverted the step.
        if (forward)
            _pages.load(this, pane)
    }

    private fun doNext() {
        _waiting = true
        _pages.next(this, if (hasContent) content else null,
                CallBacks.Pages(this))
    }

    internal fun onPagesOk(pane: PaneTy, resetHistory: Boolean) {
        stopWaiting()

        val contentChange = !hasContent || pane != content
        assert(contentChange)

        // Example: showing A, `ok(B, false)` pushes A and shows B. A later `ok(C, true)` pushes
        // nothing and clears the stack, so `previous()` from C exits through the delegate.
        if (hasContent && !resetHistory)
            _panes.offerFirst(content)

        if (resetHistory)
            _panes.clear()

        setContent(pane, true)
    }

    internal fun onFinish(result: ResultTy) {
        stopWaiting()
        _delegate.invoke(result, false)
    }

    internal fun onPageError(title: String?, message: String?, type: AlertType) {
        error(title, message, type)
        // If a page request fails before any pane is shown, there is nothing to display, so the
        // wizard ends with `(null, true)`.
        if (!hasContent) _delegate.invoke(null, true)
    }

    internal fun onReplyOk() {
        assert(Platform.isFxApplicationThread())
        stopWaiting()
        doNext()
    }

    internal fun error(title: String?, message: String?, type: AlertType) {
        assert(Platform.isFxApplicationThread())
        stopWaiting()

        // `cancel()` passes a null title, so it only stops waiting, without an alert.
        if (title != null && TextChecks.isNotEmpty(title)) showAlert(type, title, message)
    }

    private fun stopWaiting() {
        // A second reply to one request, such as a provider calling `ok` twice, throws here.
        if (!_waiting) throw IllegalStateException("Not waiting a reply")

        _waitDialog?.close()
        _waitDialog = null

        _waiting = false
    }

    internal fun wait(title: String?, message : String?,
                      onCancel : EventHandler<ActionEvent>?)
    {
        assert(Platform.isFxApplicationThread())
        // Missing text hides the progress dialog but leaves `_waiting` unchanged.
        if (title.isNullOrBlank() || message.isNullOrEmpty()) {
            _waitDialog?.close()
            _waitDialog = null
            return
        }

        if (_waitDialog == null) _waitDialog = ProgressController(stage)
        _waitDialog?.let {
            it.setOnCancel(onCancel)
            it.titleProperty().value = title
            it.messageProperty().value = message
            it.open()
        }
    }

    fun hasPrevious() : Boolean = !_panes.isEmpty()

    fun next() {
        if (_waiting) throw IllegalStateException("Please, wait reply before requesting an other action.")
        // A running transition makes the press a no-op before `_waiting` is set, so no request is
        // left pending.
        if (isForwardTransitionRunning) return

        _waiting = true
        _pages.validate(this, content, CallBacks.Reply(this))
    }

    fun previous() {
        if (_waiting) throw IllegalStateException("Please, wait reply before requesting an other action.")
        if (isBackwardTransitionRunning) return

        // The provider reverts the current pane before the previous one is shown. With an empty
        // stack, `previous()` leaves the wizard with `(null, true)`.
        _panes.pollFirst()?.let {
            _pages.back(this, content)
            setContent(it, false)

        } ?: _delegate(null, true)
    }

    /**
     * Every entry point hops to the FX thread before touching `WizardView`, whose handlers assert
     * that thread.
     */
    private sealed class CallBacks : WizardCallBacks {
        protected abstract fun onWait(title: String?, message: String?,
                                      onCancel: EventHandler<ActionEvent>)
        protected abstract fun onError(title: String?, message: String?,
                                       type : AlertType = AlertType.ERROR)

        override fun wait(title: String?, message: String?, onCancel: EventHandler<ActionEvent>) {
            // Marshals provider callbacks through FxThread.run so WizardView state, which asserts the FX
            // thread, is only touched there.
            FxThread.run { onWait(title, message, onCancel) }
        }

        override fun cancel() {
            FxThread.run { onError(null, null) }
        }

        override fun warn(title: String, message: String?) {
            error(title, message, AlertType.WARNING)
        }

        override fun error(title: String, message: String?) {
            error(title, message, AlertType.ERROR)
        }

        fun error(title: String, message: String?, type: AlertType) {
            FxThread.run { onError(title, message, type) }
        }

        /**
         * Answers to a page request: `ok` shows the new pane, `done` finishes, and errors before
         * the first pane close the wizard.
         */
        class Pages<Ty : WizardPane, ResultTy>(private val wizardView:WizardView<Ty, ResultTy, *>)
            : CallBacks(), WizardPageCallbacks<Ty, ResultTy> {

            override fun onWait(title: String?, message: String?, onCancel: EventHandler<ActionEvent>) {
                wizardView.wait(title, message, onCancel)
            }

            override fun onError(title: String?, message: String?, type: AlertType) {
                wizardView.onPageError(title, message, type)
            }

            override fun ok(pane: Ty, resetHistory: Boolean) {
                FxThread.run { wizardView.onPagesOk(pane, resetHistory) }
            }

            override fun done(result: ResultTy) {
                FxThread.run { wizardView.onFinish(result) }
            }
        }

        /**
         * Answers to validation: errors keep the current pane, while `ok` goes on to request the
         * next pane.
         */
        class Reply(private val wizardView: WizardView<*, *, *>) : CallBacks(), WizardReplyCallBacks {
            override fun onWait(title: String?, message: String?, onCancel: EventHandler<ActionEvent>) {
                wizardView.wait(title, message, onCancel)
            }

            override fun onError(title: String?, message: String?, type: AlertType) {
                wizardView.error(title, message, type)
            }

            override fun ok() {
                FxThread.run { wizardView.onReplyOk() }
            }
        }
    }
}
