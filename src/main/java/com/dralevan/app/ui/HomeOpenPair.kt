/*
 * Makes the callback that pushes the "pair" route onto nav.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

internal fun HomeOpenPair(nav: NavHostController): () -> Unit = { nav.navigate("pair") }
