/*
 * Shows a line saying how many app limits exist out of the free plan's three, using the observed
 * list of limits.
 */
package com.dralevan.app.ui.apps

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Space

private class LimitsCountItem(
    private val limits: State<List<AppLimit>>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // limits.value is read during composition, so the text updates when the list changes. With
        // two saved limits, it shows "2 de 3 apps del plan gratis".
        Text(
            text = "${limits.value.size} de 3 apps del plan gratis",
            style = MaterialTheme.typography.labelMedium,
            color = Sb.TextoSuave,
            modifier = Modifier.padding(top = Space.xs)
        )
    }
}
