/*
 * A Material3 Switch in the app's colours. The caller holds [checked] and must update it in
 * onCheckedChange, or the switch will not move.
 */
package com.dralevan.app.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import com.dralevan.app.ui.theme.Sb

/** The app's on/off switch: teal track when on. */
@Composable
fun SbSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // Only the enabled-state colours are set here. A disabled switch keeps SwitchDefaults' own
    // disabled colours.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Sb.Tinta,
            checkedTrackColor = Sb.Pacto,
            uncheckedThumbColor = Sb.TextoSuave,
            uncheckedTrackColor = Sb.Linea,
            uncheckedBorderColor = Sb.Borde,
        ),
    )
}
