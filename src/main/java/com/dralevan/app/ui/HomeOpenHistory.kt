/*
 * Makes the callback that pushes the "history" route onto nav.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

internal fun HomeOpenHistory(nav: NavHostController): () -> Unit = { nav.navigate("history") }
