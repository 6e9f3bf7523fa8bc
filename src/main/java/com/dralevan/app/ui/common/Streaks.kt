package com.dralevan.app.ui.common

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/** Icono de la app como ImageBitmap de 128×128. Null si no se puede cargar. */
internal fun appIconBitmap(context: Context, packageName: String): ImageBitmap? = try {
    // Any failure, such as an uninstalled package, gives null instead of crashing the caller.
    context.packageManager.getApplicationIcon(packageName)
        .toBitmap(128, 128).asImageBitmap()
} catch (e: Throwable) {
    null
}
