package com.dralevan.app.ui.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralevan.app.ui.components.SlotCard
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.theme.Sb

// Tarjeta de Pro en la lista: muestra el bloqueo y abre Pro en la feature
// "Más apps" al tocar.
internal class AppsProCardItem(private val onOpenPro: (ProFeature) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The action is keyed on onOpenPro. A new callback rebuilds it; otherwise recomposition
        // reuses the same instance.
        SlotCard(
            title = "Más apps con Pro",
            icon = Icons.Default.Lock,
            action = remember(onOpenPro) { AppsProCardAction(onOpenPro) },
            tint = Sb.Llave,
        )
    }
}
