package com.lorvevo.strideup.ui.theme

import androidx.compose.ui.graphics.Color

/** App background; the same value as R.color.night. */
val night = Color(0xFF0B0D10)
/** Cards, panels and bars. */
val carbon = Color(0xFF15181D)
/** Raised surfaces: chips, other people's bubbles, snackbars. */
val carbonHigh = Color(0xFF1F232A)
/** Hairlines, borders and progress tracks. */
val edge = Color(0xFF2C323B)
/** Secondary text and icons. */
val silver = Color(0xFFA3ACB7)
/** Primary text. */
val snow = Color(0xFFF4F6F8)
/** Muted text. */
val slate = Color(0xFF66707C)
/** The neon accent; the same value as R.color.volt. */
val volt = Color(0xFFC8FF2E)
/** A darker accent line. */
val VoltDeep = Color(0xFF8DB81C)
/** Warnings and errors. */
val alert = Color(0xFFFF5A5F)
