/*
 * Shows one permission row inside an SbCard. The caller checks whether the permission is granted
 * and supplies onOpenSettings. The card only switches between a check icon and an action chip on
 * that flag, and it adds the hint line beneath while the permission is missing.
 */
package com.dralevan.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

/**
 * One permission: what it is for, and either a teal check when granted or a chip that opens its
 * settings page, with [extraHint] below while it is missing.
 */
@Composable
fun PermissionCard(
    title: String,
    description: String,
    granted: Boolean,
    onOpenSettings: () -> Unit,
    actionLabel: String = "Dar",
    extraHint: String? = null,
) {
    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the space the trailing icon or chip leaves, so
            // long descriptions wrap instead of pushing the action off screen.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(description, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(Space.s))
            if (granted) {
                Icon(Icons.Default.CheckCircle, "Concedido", Modifier.size(Sizes.iconL), tint = Sb.Pacto)
            } else {
                ChipButton(actionLabel, onOpenSettings)
            }
        }
        // The hint appears only when the permission is missing and a hint was given. Once the
        // permission is granted, the hint disappears even if extraHint is still set.
        if (!granted && extraHint != null) {
            Spacer(Modifier.height(Space.xs))
            Text(extraHint, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
        }
    }
}
