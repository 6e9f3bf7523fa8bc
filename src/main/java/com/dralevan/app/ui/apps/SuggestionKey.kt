package com.dralevan.app.ui.apps

import com.dralevan.app.util.Suggestion

internal object SuggestionKey : (Suggestion) -> String {
    override fun invoke(it: Suggestion): String {
        // The "s-" prefix keeps these keys apart from bare package-name keys.
        return "s-" + it.app.packageName
    }
}
