package com.dralevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralevan.app.ui.common.dayLetter
import com.dralevan.app.ui.theme.Sb
import com.dralevan.app.ui.theme.Shapes
import com.dralevan.app.ui.theme.Sizes
import com.dralevan.app.ui.theme.Space

/**
 * One bar a day, scaled to the largest value or the limit, with the day's weekday letter below
 * (its key is "yyyy-MM-dd"). A day at or over a set limit is amber, one below it teal.
 */
@Composable
fun WeekBars(values: List<Long>, limitMs: Long, days: List<String>) {
    val top = maxOf(values.maxOrNull() ?: 0L, limitMs, 1L).toFloat()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
        values.forEachIndexed { i, v ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.fillMaxWidth().height(Sizes.weekChart), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier.fillMaxWidth().fillMaxHeight(v / top)
                            .background(if (limitMs > 0 && v >= limitMs) Sb.Llave else Sb.Pacto, Shapes.field),
                    )
                }
                Spacer(Modifier.height(Space.xxs))
                Text(dayLetter(days.getOrElse(i) { "" }), color = Sb.TextoSuave, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
