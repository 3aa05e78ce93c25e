/*
 * Compose effect result that stops the given call wrap tracker when the effect is disposed.
 */
package lt.fenritro.quick.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import lt.fenritro.quick.call.CallWrapTracker

private class TrackerDisposer(private val tracker: CallWrapTracker) : DisposableEffectResult {
    override fun dispose() { tracker.stop() }
}
