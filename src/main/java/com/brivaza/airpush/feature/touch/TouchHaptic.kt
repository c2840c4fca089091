/*
 * Pairs a view haptic constant with a one-shot on the optional vibrator. click uses CONFIRM with
 * 28, and tick uses CLOCK_TICK with 16.
 */
package com.brivaza.airpush.feature.touch

import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

internal class TouchHaptic(
    private val view: View,
    private val vibrator: Vibrator?,
) {
    fun click() {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        vibrator.vibrateOneShot(28L)
    }

    fun tick() {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        vibrator.vibrateOneShot(16L)
    }
}
