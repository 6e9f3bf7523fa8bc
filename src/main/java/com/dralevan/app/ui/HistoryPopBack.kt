/*
 * Wraps popBackStack in a no-argument callback for screens that need a back action.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

/**
 * The Boolean that popBackStack returns is dropped to fit the () -> Unit type.
 */
internal fun HistoryPopBack(nav: NavHostController): () -> Unit = { nav.popBackStack() }
