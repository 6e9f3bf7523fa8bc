package com.dralevan.app.ui.pro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Una función concreta que el plan gratis no incluye: el recorte a 3 apps, los horarios,
 * el historial, el modo estricto y el ícono.
 *
 * [benefit] es el resumen corto de lo que la función aporta.
 *
 * [GENERAL] es la puerta que no corresponde a ninguna función concreta.
 */
enum class ProFeature(
    val id: String,
    val icon: ImageVector,
    val title: String,
    val body: String,
    val benefit: String,
) {
    /**
     * The figure 3 is written into both title and body, so both must change together.
     */
    APPS(
        "apps", Icons.Default.Apps,
        title = "Más de 3 apps es de Pro",
        body = "En el plan gratis vigilas 3 apps. Con Pro, todas las que te roben tiempo.",
        benefit = "Todas las apps que quieras",
    ),
    /**
     * Body and benefit both quote the 0 to 8 h example, so editing one means editing the other.
     */
    SCHEDULE(
        "schedule", Icons.Default.Bedtime,
        title = "Los horarios son de Pro",
        body = "Cierra una app a ciertas horas, aunque te queden minutos. " +
            "Por ejemplo, Instagram de 0:00 a 8:00.",
        benefit = "Horarios: Instagram cerrado de 0 a 8 h",
    ),
    HISTORY(
        "history", Icons.Default.Whatshot,
        title = "El historial es de Pro",
        body = "Tus últimas 4 semanas día a día, tus récords y tus insignias por cada " +
            "meta de días sin pedir llave.",
        benefit = "Historial, récords e insignias",
    ),
    STRICT(
        "strict", Icons.Default.Lock,
        title = "El modo estricto es de Pro",
        body = "Con el modo estricto, para desinstalar DraleVan primero hay que quitarlo, " +
            "y quitarlo pide la llave de un amigo.",
        benefit = "Modo estricto: desinstalar pide llave",
    ),
    ICONS(
        "icons", Icons.Default.Palette,
        title = "Cambiar el icono es de Pro",
        body = "Elige el icono de DraleVan en tu escritorio: amarillo, noche o menta.",
        benefit = "Iconos de la app a elegir",
    ),
    /**
     * GENERAL is also the fallback of byId, so its texts show for any unmatched id.
     */
    GENERAL(
        "general", Icons.Default.Star,
        title = "Llévalo más lejos con Pro",
        body = "Mensual, anual o de por vida. Tú eliges.",
        benefit = "",
    );

    /**
     * byId maps an id back to its entry. Any id that matches no entry, including one whose entry
     * was renamed, opens the GENERAL gate, so ids must stay unique and unchanged.
     */
    companion object {
        /** Por id. Lo desconocido cae en general. */
        fun byId(id: String?): ProFeature = entries.firstOrNull { it.id == id } ?: GENERAL
    }
}
