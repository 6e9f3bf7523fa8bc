package com.dralevan.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Core palette. */
object Sb {
    /**
     * Tinta is also every on-accent colour in SbColors (onPrimary, onSecondary, onError), so
     * changing it recolours text on amber, teal and error fills.
     */
    val Tinta = Color(0xFF171A33)           // background
    val Superficie = Color(0xFF22264A)      // surfaceVariant / surface containers
    val Linea = Color(0xFF2C3160)           // outlineVariant
    val Borde = Color(0xFF3A3F6E)           // outlines
    val Niebla = Color(0xFFF4F5FA)          // onBackground
    val TextoSuave = Color(0xFFA9AEC9)      // dim label / body text
    val Llave = Color(0xFFFFC23D)           // primary amber accent
    val Pacto = Color(0xFF6FD9B8)           // secondary teal accent
    val Aviso = Color(0xFFFF7A6B)           // error / destructive
}
