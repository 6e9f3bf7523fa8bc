/*
 * Makes the callback that opens "limits" through switchTab, not plain navigate.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController

internal fun HomeOpenLimits(nav: NavHostController): () -> Unit = { switchTab(nav, "limits") }
