/*
 * Renders the Pro purchase screen: a header for the feature that opened it, a checklist of the
 * other features' benefits, selectable plan cards, and a purchase button whose state depends on
 * ownership and on the chosen plan. The chosen plan is held as an id string in remembered state,
 * starting at "yearly". Each card's click writes its own id back, and `Plans.byId` looks the plan
 * up again on every recomposition, so the button label, price and renewal note follow the
 * selection. Buying builds a checkout URL with `Pro.checkoutUrl` and passes it to `openCheckout`,
 * which tries a Custom Tab and falls back to `openUrl`. A license dialog is drawn on top while
 * `showLicense` is true.
 */
package com.dralevan.app.ui.pro

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.dralevan.app.data.Plan
import com.dralevan.app.data.Plans
import com.dralevan.app.data.Pro
import com.dralevan.app.data.rememberIsPro
import com.dralevan.app.ui.common.Invite
import com.dralevan.app.ui.common.LicenseDialog
import com.dralevan.app.ui.components.IconAction
import com.dralevan.app.ui.components.OutlineButton
import com.dralevan.app.ui.components.PrimaryButton
import com.dralevan.app.ui.components.QuietButton
import com.dralevan.app.ui.components.SelectableCard
import com.dralevan.app.ui.components.Tag
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space
import com.dralevan.app.util.openUrl

/**
 * La página Pro.
 *
 * [feature] dice desde dónde se abrió: la página arranca con su título y su texto, y debajo se
 * listan los beneficios de las demás funciones.
 */
@Composable
fun ProScreen(feature: ProFeature, onClose: () -> Unit) {
    val context = LocalContext.current
    val isPro = rememberIsPro()

    // Holds a plan id rather than a `Plan`. Because it uses `remember` and not `rememberSaveable`,
    // the choice resets to "yearly" when the activity is recreated.
    var selected by remember { mutableStateOf("yearly") }
    var showLicense by remember { mutableStateOf(false) }
    // Can be null when the id does not resolve; the purchase button then shows "Muy pronto" and
    // the renewal note is hidden.
    val plan = Plans.byId(selected)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.screen)
            .padding(top = Space.xs, bottom = Space.xl),
    ) {
        Box(Modifier.fillMaxWidth()) {
            IconAction(Icons.Default.Close, "Cerrar", onClose, Modifier.align(Alignment.CenterEnd))
        }

        // El icono de la función, en un círculo con el color de la llave.
        Box(
            modifier = Modifier
                .size(Sizes.button)
                .clip(Shapes.pill)
                .background(Sb.Superficie),
            contentAlignment = Alignment.Center,
        ) { Icon(feature.icon, null, Modifier.size(Sizes.iconL), tint = Sb.Llave) }

        Spacer(Modifier.height(Space.m))
        // `removeSuffix` returns the title unchanged when it does not end in "Pro", so comparing
        // `base` with the title detects the suffix. For example, "Rutas Pro" gives "Rutas " plus
        // "Pro" in the `Llave` colour, while "Rutas" is drawn as is.
        val base = feature.title.removeSuffix("Pro")
        Text(
            text = buildAnnotatedString {
                append(base)
                if (base != feature.title) withStyle(SpanStyle(color = Sb.Llave)) { append("Pro") }
            },
            style = MaterialTheme.typography.headlineLarge,
        )
        Spacer(Modifier.height(Space.s))
        Text(feature.body, color = Sb.TextoSuave, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(Space.xl))
        // Keeps enum declaration order and skips the current feature and any feature with an empty
        // benefit. For `GENERAL` these benefits still appear, just without the "Y además:"
        // heading.
        val also = ProFeature.entries.filter { it != feature && it.benefit.isNotEmpty() }
        if (feature != ProFeature.GENERAL) {
            Text("Y además:", color = Sb.TextoSuave, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(Space.xxs))
        }
        also.forEach { Benefit(it.benefit) }

        Spacer(Modifier.height(Space.xxl))

        // El anual destaca; el resto queda en una fila pequeña debajo.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            // The featured card is drawn only if "yearly" resolves. If it does not, the default
            // selection has no visible card and the button falls to "Muy pronto".
            val year = Plans.byId("yearly")
            if (year != null) {
                SelectableCard(
                    selected = selected == year.id,
                    onClick = { selected = year.id },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(year.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Tag("Recomendado")
                    }
                    Spacer(Modifier.height(Space.xs))
                    Text(year.price, style = MaterialTheme.typography.headlineMedium)
                    Text(year.subtitle, color = Sb.Pacto, style = MaterialTheme.typography.bodySmall)
                }
            }

            // `IntrinsicSize.Min` on the row, combined with `fillMaxHeight` on each card, gives
            // the alternative cards equal height, set by the tallest content. `weight(1f)` splits
            // the width evenly between them.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.Top,
            ) {
                // `mapNotNull` drops any id in `ALTERNATIVES` that does not resolve, so the row
                // may hold fewer cards than ids.
                Plans.ALTERNATIVES.mapNotNull { Plans.byId(it) }.forEach { alt ->
                    SmallPlan(
                        plan = alt,
                        selected = selected == alt.id,
                        onSelect = { selected = alt.id },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }

            // El pack va en una fila propia, a todo el ancho, con su etiqueta encima.
            Spacer(Modifier.height(Space.xs))
            // This heading is shown even when the pack plan does not resolve and no card follows
            // it.
            Text("¿Hacéis el pacto juntos?", color = Sb.TextoSuave, style = MaterialTheme.typography.labelMedium)
            Plans.byId("pack")?.let { pack ->
                SmallPlan(
                    plan = pack,
                    selected = selected == pack.id,
                    onSelect = { selected = pack.id },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        Spacer(Modifier.height(Space.xl))

        // Branch order matters: ownership is checked first, so a Pro user sees a disabled button
        // even when the selected plan has a link. A plan with an empty link cannot be bought.
        when {
            isPro -> PrimaryButton("Ya tienes Pro", onClick = {}, enabled = false)
            plan == null || plan.link.isEmpty() -> PrimaryButton("Muy pronto", onClick = {}, enabled = false)
            else -> PrimaryButton(
                text = "Hazte Pro · ${plan.price}",
                onClick = { openCheckout(context, Pro.checkoutUrl(context, plan.link)) },
            )
        }

        // Si hay una licencia de regalo pendiente, se ofrece mandarla.
        if (isPro) {
            // Only the first pending gift code is offered. The shared message embeds the raw code
            // after a blank line.
            Pro.gifts(context).firstOrNull()?.let { code ->
                Spacer(Modifier.height(Space.m))
                Text(
                    "La licencia de tu amigo está lista. Mándasela y que la pegue en Pro, \"Tengo un código de licencia\".",
                    color = Sb.TextoSuave,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Space.xs))
                OutlineButton(
                    text = "Mandar su licencia",
                    onClick = {
                        Invite.shareText(
                            context,
                            "Aquí tienes tu licencia de DraleVan Pro (Pack Pacto). En DraleVan, ve a Pro, pulsa \"Tengo un código de licencia\" y pega esto:\n\n$code",
                            "Mandar su licencia",
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The renewal and refund note applies to every resolved plan except "lifetime", and only
        // to users without Pro.
        if (plan != null && plan.id != "lifetime" && !isPro) {
            Spacer(Modifier.height(Space.xs))
            Text(
                "Se renueva sola. Cancela cuando quieras y, si no te convence, te devuelvo el dinero en 14 días.",
                modifier = Modifier.fillMaxWidth(),
                color = Sb.TextoSuave,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // This button only raises the flag; the dialog itself is composed after the scrolling
        // column.
        QuietButton("Tengo un código de licencia", onClick = { showLicense = true }, modifier = Modifier.align(Alignment.CenterHorizontally))
        QuietButton("Ahora no", onClick = onClose, modifier = Modifier.align(Alignment.CenterHorizontally))
    }

    // Placed outside the `Column` so the dialog is not part of the scrolled content. Dismissing
    // and activating both just clear the flag.
    if (showLicense) {
        LicenseDialog(onDismiss = { showLicense = false }, onActivated = { showLicense = false })
    }
}

/**
 * Abre el pago en una pestaña personalizada de Chrome dentro de la app. Si no se puede abrir,
 * se abre el enlace con [openUrl].
 */
private fun openCheckout(context: Context, url: String) {
    // The parsed `Uri` is used for the Custom Tab, while the original string goes to the fallback.
    val uri = Uri.parse(url)
    // `runCatching` wraps both building and launching. Any exception, such as `launchUrl` failing
    // to start an activity, sends the same URL to `openUrl` instead.
    runCatching {
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Sb.Tinta.toArgb())
                    .setNavigationBarColor(Sb.Tinta.toArgb())
                    .build(),
            )
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setUrlBarHidingEnabled(true)
            .build()
            .launchUrl(context, uri)
    }.onFailure { openUrl(context, url) }
}

/**
 * Draws one benefit line: a check icon tinted with `Sb.Pacto`, a small gap, then the text.
 */
@Composable
private fun Benefit(text: String) {
    Row(modifier = Modifier.padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Check, null, Modifier.size(Sizes.iconM), tint = Sb.Pacto)
        Spacer(Modifier.width(Space.s))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Draws the compact plan card used for the alternatives and the pack. The caller's modifier sets
 * its width and height, and unlike the yearly card its subtitle uses the muted text colour.
 */
@Composable
private fun SmallPlan(plan: Plan, selected: Boolean, onSelect: () -> Unit, modifier: Modifier) {
    SelectableCard(selected = selected, onClick = onSelect, modifier = modifier) {
        Text(plan.title, style = MaterialTheme.typography.titleMedium)
        Text(plan.price, style = MaterialTheme.typography.titleLarge)
        Text(plan.subtitle, color = Sb.TextoSuave, style = MaterialTheme.typography.bodySmall)
    }
}
