/*
 * Builds the app's navigation shell. A NavHost starts at onboarding, a bottom tab bar is shown
 * only on the three tab routes, and a watcher opens the accept route when a shared pact arrives.
 * The current route is read from the back stack as state. It decides both whether the redirect
 * fires and whether the bar is drawn. Tab taps go through switchTab, which keeps home at the base
 * of the stack.
 */
package com.dralevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController

import com.dralevan.app.ui.friends.IncomingPact
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

import androidx.compose.runtime.collectAsState

/**
 * The list order sets the left-to-right order of the bar. Each route string is compared with the
 * current destination route, so the bar appears only when a string equals the route its composable
 * is registered under.
 */
private val tabs = listOf(
    Tab("home", "Hoy", Icons.Default.Schedule),
    Tab("friends", "Juntos", Icons.Default.People),
    Tab("limits", "Límites", Icons.AutoMirrored.Filled.List),
)

/**
 * Shell principal: tabs. El onboarding vive en su propia ruta SIN tabs y al terminarse
 * navega a Hoy. La barra solo se muestra en las rutas de los tabs.
 */
@Composable
fun MainNav() {
    val nav = rememberNavController()
    // This is null until the NavHost has a destination, and a null route both hides the bar and
    // suppresses the redirect.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route

    // Pacto compartido por enlace: si llega durante el primer uso (onboard) no se
    // interrumpe; en cualquier otra ruta conocida se abre el flujo de aceptar.
    val incoming by IncomingPact.text.collectAsState()
    // Keying on both values reruns the effect when a pact arrives and again on every route change.
    // For example, a pact that arrives during onboarding stays pending, and the move from onboard
    // to home then opens accept.
    LaunchedEffect(incoming, current) {
        // Excluding "accept" matters because reaching accept changes current and reruns this
        // effect, which would otherwise push accept again.
        if (incoming != null && current != null && current !in listOf("onboard", "accept")) {
            nav.navigate("accept")
        }
    }

    val inShell = current != null && tabs.any { it.route == current }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // weight(1f) gives the host all the height the bar leaves, which keeps the bar pinned at
        // the bottom.
        NavHost(
            nav,
            startDestination = Routes.ONBOARD,
            enterTransition = EnterFadeIn,
            exitTransition = ExitFadeOut,
            popEnterTransition = PopEnterFadeIn,
            popExitTransition = PopExitFadeOut,
            modifier = Modifier.weight(1f),
        ) {
            // Onboarding leaves "onboard" inclusively (HomeNavOptions), so back from Hoy exits
            // instead of returning to onboarding.
            composable(Routes.ONBOARD, content = OnboardingDestination(nav))
            composable(Routes.HOME, content = HomeDestination(nav))
            composable(Routes.LIMITS) { MainNavAppLimitsRoute(nav)(this, it) }
            composable(Routes.FRIENDS) { MainNavFriendsRoute(nav)(this, it) }
            composable(Routes.PAIR) { MainNavAddFriendRoute(nav)(this, it) }
            composable(Routes.GENERATE_CODE) { MainNavGenerateFriendRoute(nav)(this, it) }
            composable(Routes.GROUP_KEY) { MainNavGenerateGroupRoute(nav)(this, it) }
            composable(Routes.SETTINGS) { MainNavSettingsRoute(nav)(this, it) }
            composable(Routes.ACCEPT) { AcceptPactRoute(nav) }
            composable(Routes.HISTORY, content = HistoryDestination(nav))
            composable(Routes.PRO, content = ProDestination(nav))
        }
        // The non-null assertion holds because inShell is true only when current is non-null.
        if (inShell) BottomTabs(current!!) { switchTab(nav, it) }
    }
}

// Cambia de tab sin apilar copias del mismo destino.
private fun NavHostController.switchTab(route: String) {
    // Tapping the tab already shown makes no new entry, because launchSingleTop reuses the top
    // destination.
    navigate(route) {
        // Non-inclusive popping clears everything above home before pushing, so back from any tab
        // returns to home.
        popUpTo("home") { inclusive = false }
        launchSingleTop = true
    }
}

@Composable
private fun BottomTabs(current: String, onSelect: (String) -> Unit) {
    HorizontalDivider(color = Sb.Linea)
    Row(
        Modifier.fillMaxWidth().height(Sizes.bottomBar),
        horizontalArrangement = Arrangement.Start,
    ) {
        tabs.forEach { t ->
            val on = t.route == current
            // One tint is shared by the icon and the label, so selection shows on both.
            val tint = if (on) Sb.Llave else Sb.TextoSuave
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .selectable(selected = on, role = Role.Tab, onClick = { onSelect(t.route) }),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description because the label below already names the
                // tab.
                Icon(t.icon, null, Modifier.size(Sizes.iconL), tint = tint)
                Text(t.label, Modifier.padding(top = Space.xxs), color = tint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
