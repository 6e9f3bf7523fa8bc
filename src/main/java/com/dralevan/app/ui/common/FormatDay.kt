package com.dralevan.app.ui.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A moment in epoch milliseconds as its day, e.g. "5/3/2025", in the default time zone. */
fun formatDay(millis: Long): String = SimpleDateFormat("d/M/yyyy", Locale("es", "ES")).format(Date(millis))
