/*
 * Shows a card with a switch that turns anonymous daily statistics on or off, and keeps a Compose
 * state in step with the stored Stats setting. On first composition, when onByDefault is true and
 * Stats reports the user was never asked, it enables statistics before reading the value, so the
 * switch starts on. Each toggle then updates the local state and writes the choice through
 * Stats.setEnabled.
 */
package com.dralevan.app.ui.common

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevan.app.data.Stats
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.components.SbSwitch
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space

@Composable
fun StatsConsentCard(onByDefault: Boolean = false) {
    val context = LocalContext.current
    // remember runs this block once while the card stays in composition, so the default is applied
    // at most once. The write has to happen before isEnabled is read, or the switch would start
    // off.
    val on = remember {
        if (onByDefault && !Stats.wasAsked(context)) Stats.setEnabled(context, true)
        mutableStateOf(Stats.isEnabled(context))
    }

    SbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text("Estadísticas anónimas", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(Space.xxs))
                Text(
                    "Ayúdame a mejorar DraleVan: una vez al día manda cuántos pactos y límites tienes y qué apps limitas. Nunca nombres, llaves ni minutos de uso. Puedes apagarlas cuando quieras.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Sb.TextoSuave,
                )
            }
            Spacer(Modifier.width(Space.s))
            // The toggle changes both the local state and the stored setting, so the switch
            // redraws at once without reading Stats again.
            SbSwitch(on.value, {
                on.value = it
                Stats.setEnabled(context, it)
            })
        }
    }
}
