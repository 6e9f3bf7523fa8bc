/*
 * Reads today's foreground time per package off the main thread and keeps it as Compose state for
 * screens that show usage.
 */
package com.dralevan.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.util.UsageStatsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Today's foreground ms per package, read again every 10 s while the caller is shown. */
@Composable
fun rememberTodayUsage(): Map<String, Long> {
    val context = LocalContext.current
    var usage by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Keyed on Unit, the loop starts once when the caller enters composition and is cancelled when
    // it leaves. Until the first read returns, the map is empty.
    LaunchedEffect(Unit) {
        while (true) {
            usage = withContext(Dispatchers.IO) { UsageStatsHelper.foregroundTimeTodayMs(context) }
            delay(10_000)
        }
    }
    return usage
}
