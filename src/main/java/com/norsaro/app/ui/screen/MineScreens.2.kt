/*
 * Private building blocks for a profile or settings screen, each drawn inside a FocusableBox so it
 * reacts to focus as well as clicks. StatCard shows a large value above a small label, MenuItem
 * shows a title row with a trailing chevron, and Toggle shows a title row with a switch. None of
 * them hold state: clicks go straight to the caller's lambdas. MenuItem and Toggle add their own
 * spacer after themselves, but StatCard does not.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primary
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.surfaceElevated
import com.norsaro.app.ui.surfaceHi
import com.norsaro.app.ui.textColor

@Composable
private fun StatCard(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier sets the width and the 56dp height is added to it, so a row of cards
    // can share space by weight.
    FocusableBox(onClick, modifier.height(56.dp), RoundedCornerShape(10.dp),
        focusedColor = surfaceColor, unfocusedColor = surfaceHi) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(value, color = textColor, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(label, color = mutedColor, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MenuItem(title: String, subtitle: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled item still takes focus and is still drawn, but its click is dropped and its title
    // turns muted.
    FocusableBox(onClick = { if (enabled) onClick() }, modifier = Modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(10.dp), scaleFocus = 1.01f, unfocusedColor = surfaceHi) {
        Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = if (enabled) textColor else mutedColor, fontSize = 14.sp)
                Text(subtitle, color = mutedColor, fontSize = 10.sp)
            }
            Text("›", color = mutedColor, fontSize = 18.sp)
        }
    }
    // Each item adds its own 4dp gap below itself, so stacked items are spaced evenly, and there
    // is also a gap after the last one.
    VSpacer(4)
}

@Composable
private fun Toggle(title: String, subtitle: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The switch reports the opposite of checked and then shows whatever value the caller passes
    // back, so nothing moves until the caller updates that state.
    FocusableBox(onClick = { onToggle(!checked) }, modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(10.dp), scaleFocus = 1.0f, unfocusedColor = surfaceHi,
        borderWidth = if (checked) 2.dp else 0.dp, focusedColor = if (checked) primary else Color.Transparent) {
        Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = textColor, fontSize = 14.sp)
                Text(subtitle, color = mutedColor, fontSize = 10.sp)
            }
            // The 20dp knob plus 3dp padding on each side makes 26dp, which fills the track's
            // height exactly. The content alignment moves the knob to the end when checked and to
            // the start when unchecked.
            Box(Modifier.size(46.dp, 26.dp).clip(RoundedCornerShape(50))
                .background(if (checked) primary else surfaceElevated),
                contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart) {
                Box(Modifier.padding(3.dp).size(20.dp)
                    .clip(RoundedCornerShape(50)).background(Color.White))
            }
        }
    }
    VSpacer(4)
}
