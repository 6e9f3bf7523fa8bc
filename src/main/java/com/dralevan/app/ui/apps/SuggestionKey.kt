/*
 * Makes a suggestion's list key by adding "s-" before its package name, so "com.example.chat"
 * becomes "s-com.example.chat".
 */
package com.dralevan.app.ui.apps

import com.dralevan.app.util.Suggestion

internal object SuggestionKey : (Suggestion) -> String {
    override fun invoke(suggestion: Suggestion): String {
        return "s-" + suggestion.app.packageName
    }
}
