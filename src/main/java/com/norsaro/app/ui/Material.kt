/*
 * Defines the faint white fills and stroke colours behind the frosted glass look. glass clips to a
 * rounded shape, fills it with a tint, adds a one-dp border and can lay a top highlight gradient
 * over the fill. sidebarGlass rounds only the end corners and never adds the highlight.
 * roomAmbientBrush gives a radial background that fades to bgColor.
 */
package com.norsaro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 液态玻璃材质的半透明底色与描边色。
val MaterialUltraThin = Color.White.copy(alpha = .035f)
val MaterialThin = Color.White.copy(alpha = .055f)
val MaterialRegular = Color.White.copy(alpha = .075f)
/**
 * Unlike the white layers, this one starts from surfaceColor at 92 percent opacity, so it is
 * nearly opaque.
 */
val MaterialThick = surfaceColor.copy(alpha = .92f)
val GlassStroke = Color.White.copy(alpha = .07f)
val GlassHighlight = Color.White.copy(alpha = .10f)
val GlassStrokeActive = Color.White.copy(alpha = .14f)

/** 悬浮玻璃面：半透明 + 细描边 + 顶边高光。 */
fun Modifier.glass(
    radius: Dp = 16.dp,
    tint: Color = MaterialRegular,
    stroke: Color = GlassStroke,
    highlight: Boolean = true,
): Modifier {
    val shape = RoundedCornerShape(radius)
    // Clipping comes first, so the tint and the later highlight are cut to the rounded shape, and
    // the border uses the same shape.
    val base = this
        .clip(shape)
        .background(tint)
        .border(1.dp, stroke, shape)
    // The highlight fades from GlassHighlight at the top to transparent at 0.32 of the 220 px
    // span, which is about 70 px; below that only the tint shows.
    return if (highlight) base.background(
        Brush.verticalGradient(
            0f to GlassHighlight,
            0.32f to Color.Transparent,
            startY = 0f,
            endY = 220f,
        ),
    ) else base
}

/** 边栏级玻璃：仅右侧两角圆角。 */
fun Modifier.sidebarGlass(): Modifier {
    // topEnd and bottomEnd follow layout direction, so in right-to-left layouts the rounded
    // corners sit on the left.
    val shape = RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp)
    return this
        .clip(shape)
        .background(MaterialThin)
        .border(1.dp, GlassStroke, shape)
}

/** 柔和的径向晕染背景。 */
fun roomAmbientBrush(): Brush = Brush.radialGradient(
    0f to Color(0xFF161C28),
    0.45f to Color(0xFF0D1118),
    1f to bgColor,
    center = Offset(360f, 180f),
    radius = 1500f,
)
