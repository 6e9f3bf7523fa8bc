/*
 * Loads app suggestions from AppCatalog, passing the package names of apps that already have a
 * limit.
 */
package com.dralevan.app.ui.apps

import android.content.Context

import androidx.compose.runtime.State

import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.util.AppCatalog
import com.dralevan.app.util.Suggestion

private class SuggestionLoader(
    private val context: Context,
    private val limits: State<List<AppLimit>>
) : () -> List<Suggestion> {
    override fun invoke(): List<Suggestion> {
        // limits.value is read on each call, not at construction. The set holds each limited
        // package once, even if several limits share it.
        return AppCatalog.suggestions(context, limits.value.map { it.packageName }.toSet())
    }
}
