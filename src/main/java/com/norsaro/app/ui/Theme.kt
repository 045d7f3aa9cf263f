/*
 * The app's colour roles, one declaration each. bg, primary and surface match res/values/colors.xml;
 * accent marks the second rank and SLOW, danger errors and DOWN, success OK.
 */
package com.norsaro.app.ui

import androidx.compose.ui.graphics.Color

val bgColor = Color(0xFF0B0E14)
val primaryColor = Color(0xFF5B9BFF)
val surfaceColor = Color(0xFF171B24)
val surfaceHi = Color(0xFF232A38)
val surfaceElevated = Color(0xFF2C3446)
val cardColor = Color(0xFF1C2230)
val textColor = Color(0xFFE6E8EB)
val textSubColor = Color(0xFFB4BAC6)
val mutedColor = Color(0xFF8B93A1)
val borderColor = Color(0xFF2A3140)
val dividerColor = Color(0xFF323A4A)
val accentColor = Color(0xFFF5A623)
val dangerColor = Color(0xFFF87171)
val successColor = Color(0xFF4ADE80)
