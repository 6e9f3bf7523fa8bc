/*
 * Supplies fixed item lambdas for the settings list, each an extension on LazyItemScope that draws
 * one row: the screen title, the together and statistics-consent cards, or the version line.
 */
package com.dralevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dralevan.app.ui.common.StatsConsentCard
import com.dralevan.app.ui.common.TogetherSettingCard
import com.dralevan.app.ui.components.ScreenTitle
import com.dralevan.app.ui.theme.Sb

// Contenidos fijos de la pantalla de ajustes, creados una sola vez.
internal val settingsTitleItem: @Composable LazyItemScope.() -> Unit = { ScreenTitle("Ajustes") }
internal val togetherSettingItem: @Composable LazyItemScope.() -> Unit = { TogetherSettingCard() }
internal val statsConsentItem: @Composable LazyItemScope.() -> Unit = { StatsConsentCard() }
/**
 * The version text is a literal, so it must be changed here by hand whenever the app's version
 * changes.
 */
internal val versionItem: @Composable LazyItemScope.() -> Unit = { Text("DraleVan 1.0.2", style = MaterialTheme.typography.bodySmall, color = Sb.TextoSuave) }
