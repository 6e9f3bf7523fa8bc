/*
 * Builds the settings card for DraleVan Pro as one lazy list item. On each composition it reads
 * the stored license with Pro.license, and when isPro is true it describes that license: a null
 * license is the trial, an exp of 0 means no expiry, and any other exp becomes a renewal date.
 * When isPro is false it shows a short pitch and a chip that passes ProFeature.GENERAL to
 * onOpenPro. Both branches end with a button that only sets the shared showLicense flag to true.
 */
package com.dralevan.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralevan.app.data.Plans
import com.dralevan.app.data.Pro
import com.dralevan.app.ui.components.ChipButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SbCard
import com.dralevan.app.ui.pro.ProFeature
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tarjeta de DraleVan Pro: estado de la licencia si ya es Pro, si no acceso a la pantalla de Pro;
 *  siempre ofrece introducir un código de licencia. */
internal class SettingsProItem(
    private val context: Context,
    private val isPro: Boolean,
    private val onOpenPro: (ProFeature) -> Unit,
    private val showLicense: MutableState<Boolean>
) {

    @Composable
    operator fun LazyItemScope.invoke() =
        SbCard {
            // This is read on every recomposition but used only in the Pro branch, so a non-Pro
            // user never sees license details even if one is stored.
            val licencia = Pro.license(context)
            if (isPro) {
                Text("Tienes DraleVan Pro", color = Sb.Llave,
                    style = MaterialTheme.typography.titleMedium)
                // Sin licencia es el Pro de prueba; con exp == 0 la licencia no caduca.
                Text(
                    when {
                        licencia == null ->
                            "Pro de prueba (solo en la versión de pruebas)."
                        licencia.exp == 0L ->
                            "${Plans.byId(licencia.plan)?.title ?: "Pro"}: para siempre."
                        else -> {
                            // Date takes exp as epoch milliseconds, and the d/M pattern drops
                            // leading zeros, so day 5 of month 3 prints as 5/3 and not 05/03. An
                            // unknown plan id makes Plans.byId return null, and the title falls
                            // back to "Pro".
                            val fechaRenovacion = SimpleDateFormat("d/M/yyyy", Locale("es", "ES"))
                                .format(Date(licencia.exp))
                            "${Plans.byId(licencia.plan)?.title ?: "Pro"}: se renueva el $fechaRenovacion."
                        }
                    },
                    color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the text column all the width the chip does not need, which
                    // keeps the chip at the row's end.
                    Column(Modifier.weight(1f)) {
                        Text("DraleVan Pro", style = MaterialTheme.typography.titleMedium)
                        Text("Todas las apps, horarios, historial y modo estricto.",
                            color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.width(Space.s))
                    // Abre la pantalla de Pro.
                    ChipButton("Ver Pro",      { onOpenPro(ProFeature.GENERAL) })
                }
            }
            Spacer(Modifier.height(Space.xs))
            // This button is outside the if/else, so a user who already has Pro can still enter a
            // code.
            QuietButton("Tengo un código de licencia", onClick = { showLicense.value = true })
        }

}
