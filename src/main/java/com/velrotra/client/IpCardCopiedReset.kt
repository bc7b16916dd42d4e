package com.velrotra.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the "copied" indicator 1.5 s after it was shown
internal suspend fun resetCopiedAfterDelay(showCopied: MutableState<Boolean>) {
    // Returns at once when the indicator is already hidden.
    if (showCopied.value) {
        delay(1500)
        showCopied.value = false
    }
}
