package com.dralevan.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/** Reevalúa Pro cada segundo mientras está en composición, así un cambio se refleja sobre la marcha. */
@Composable
fun rememberIsPro(): Boolean {
    val ctx = LocalContext.current
    val isPro = remember { mutableStateOf(Pro.isPro(ctx)) }
    // Keyed on Unit, so the loop starts once and is cancelled when this leaves composition, which
    // stops the polling.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            isPro.value = Pro.isPro(ctx)
        }
    }
    return isPro.value
}
