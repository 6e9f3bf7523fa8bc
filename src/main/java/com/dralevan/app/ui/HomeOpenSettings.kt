/*
 * Makes the callback that pushes the "settings" route onto nav.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

internal fun HomeOpenSettings(nav: NavHostController): () -> Unit = { nav.navigate("settings") }
