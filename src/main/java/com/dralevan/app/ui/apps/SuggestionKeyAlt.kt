package com.dralevan.app.ui.apps

import com.dralevan.app.util.Suggestion

/**
 * Gives the same keys as SuggestionKey: "s-" plus the suggestion's package name, which keeps them
 * apart from keys that are a bare package name.
 */
private object SuggestionKeyAlt : (Suggestion) -> String {
    override fun invoke(suggestion: Suggestion): String {
        return "s-" + suggestion.app.packageName
    }
}
