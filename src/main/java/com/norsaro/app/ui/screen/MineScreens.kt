/*
 * Builds the "我的" profile screen as one vertically scrolling column: a title row, a user card, two
 * count cards, a menu of entries and an about text, followed by private building blocks and fixed
 * settings option lists. All data comes in as parameters and every action leaves through a
 * callback, so the screen keeps no state of its own apart from its scroll position. The self-test
 * entry is driven by the caller's testing and testMsg values. DialogShell draws a dimmed overlay
 * with a centered card, and FeaturePlaceholder fills that card with a message, a confirm button
 * and a tappable tag line.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.accentColor
import com.norsaro.app.ui.cardColor
import com.norsaro.app.ui.dividerColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor

private val VIP_TYPE_NAMES = setOf(
    "国产精品", "日韩无码", "欧美精品", "人妻熟女", "巨乳美乳",
    "制服诱惑", "中文字幕", "动漫精品", "伦理影片", "主播自拍",
    "福利写真", "重口SM", "伦理三级片", "亚洲情色", "会员专区",
)

/**
 * Stateless screen that renders only what the caller passes in. favCount and hisCount are shown as
 * plain numbers, and navigation happens only through onBack, onHistory, onSettings and onRunTest.
 */
@Composable
fun ProfileScreen(
    deviceId: String, favCount: Int, hisCount: Int,
    onBack: () -> Unit, onHistory: () -> Unit, onSettings: () -> Unit,
    onRunTest: () -> Unit, testing: Boolean, testMsg: String,
) {
    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport, and the margins scroll together with the items.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // title
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", false, onClick = { onBack() })
            Spacer(Modifier.width(16.dp))
            Text("我的", color = textColor, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        VSpacer(14)

        // user card
        Row(
            Modifier.fillMaxWidth().background(surfaceColor, RoundedCornerShape(10.dp)).padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(44.dp).background(primaryColor.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("视", color = primaryColor, fontWeight = FontWeight.Medium, fontSize = 18.sp) }
            Spacer(Modifier.width(13.dp))
            Column {
                Text("视界用户", color = textColor, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                VSpacer(3)
                Text("一期全功能开放 · 未启用卡密", color = accentColor, fontSize = 10.sp)
                VSpacer(1)
                // take(8) shows at most the first eight characters. A shorter id is shown whole,
                // and an empty id leaves only the label.
                Text("设备码 ${deviceId.take(8)}", color = mutedColor, fontSize = 10.sp)
            }
        }
        VSpacer(12)

        // 收藏 / 历史
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both cards use weight(1f), so they split the row width equally after the 12dp gap.
            // Only the history card forwards its tap.
            StatCard("收藏", favCount.toString(), Modifier.weight(1f), {})
            StatCard("历史", hisCount.toString(), Modifier.weight(1f), { onHistory() })
        }
        VSpacer(14)

        // functions
        SectionHeader("功能")
        VSpacer(8)
        MenuItem("观看历史", "继续上次的进度", onClick = { onHistory() })
        MenuItem("设置", "播放 / 网络 / 缓存", onClick = { onSettings() })
        // Passing false gives these two entries the divider-colored border and the hollow star,
        // and their click handlers do nothing.
        MenuItem("卡密激活", "二期开放", false, {})
        MenuItem("会员购买", "二期开放", false, {})
        // 全链路自测：运行中不重复触发
        MenuItem(
            title = if (testing) "自测运行中…" else "运行全链路自测",
            subtitle = testMsg.takeIf { it.isNotBlank() } ?: "验证采集/解析/播放链路",
            onClick = { if (!testing) onRunTest() },
        )
        VSpacer(14)

        // about
        Text(
            "视界 v1.0.0 · 一期\n影视区全开 · 采集站 · L1/L2/L3 解析 · 多线路降级",
            color = mutedColor, fontSize = 11.sp, lineHeight = 18.sp,
        )
        VSpacer(20)
    }
}

// ── 公共组件 ─────────────────────────────────────────

/** 未构建的功能：给出明确说明，不是空按钮 */
@Composable
private fun FeaturePlaceholder(
    title: String, text: String, tag: String,
    onDetail: () -> Unit, onDismiss: () -> Unit,
) {
    // The whole placeholder lives inside DialogShell. A tap on the scrim or on the "知道了" button
    // closes it through onDismiss, while only the small tag line calls onDetail.
    DialogShell(title = title, onDismiss = onDismiss) {
        Text(text, color = textColor, fontSize = 12.sp, lineHeight = 20.sp)
        VSpacer(12)
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(primaryColor)
                .clickable { onDismiss() }.padding(vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) { Text("知道了", color = Color.White, fontWeight = FontWeight.SemiBold) }
        VSpacer(8)
        Text(tag, color = mutedColor, fontSize = 10.sp, modifier = Modifier.clickable { onDetail() })
    }
}

/** 弹窗外壳：固定在内容区（底栏之上、弹窗宽 84%）、内容居中 */
@Composable
private fun DialogShell(title: String, height: Dp? = null, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The bottom padding is applied before the background, so the 50% black scrim stops 60dp above
    // the bottom edge. Taps on the scrim call onDismiss.
    Box(
        Modifier.fillMaxSize().padding(bottom = 60.dp)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.fillMaxWidth(0.84f).then(if (height != null) Modifier.height(height) else Modifier)
                .clip(shape).background(surfaceColor).clickable(enabled = false) {}
        ) {
            Column(Modifier.fillMaxSize().padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = textColor, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Chip("关闭", false, onClick = onDismiss)
                }
                VSpacer(10)
                // weight(1f) gives the content area whatever height remains below the title row,
                // and verticalScroll lets longer content scroll inside it.
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    content()
                }
            }
        }
    }
}

@Composable
private fun StatCard(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before the background and clickable, so both the fill and the ripple follow
    // the rounded corners. Because the padding comes after clickable, the whole padded card
    // responds to taps.
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(surfaceColor)
            .clickable { onClick() }
            .padding(11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = textColor, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            VSpacer(3)
            Text(label, color = mutedColor, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MenuItem(title: String, subtitle: String, highlighted: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // The highlighted flag picks both the border color here and the filled or hollow star below.
    // With true, the border is the primary color at 42% alpha.
    val border = if (highlighted) primaryColor.copy(alpha = 0.42f) else dividerColor
    // The bottom padding is applied before clip and background, so the 8dp gap under each item
    // sits outside the card. That gap is neither painted nor tappable.
    Box(
        Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .clip(shape).background(surfaceColor)
            .border(1.dp, border, shape)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(cardColor),
                contentAlignment = Alignment.Center,
            ) { Text(if (highlighted) "★" else "☆", color = primaryColor, fontWeight = FontWeight.Bold, fontSize = 15.sp) }
            Spacer(Modifier.width(18.dp))
            Column {
                Text(title, color = textColor, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                VSpacer(3)
                Text(subtitle, color = mutedColor, fontSize = 12.sp)
            }
        }
    }
}

// ── 设置 ────────────────────────────────────────────

private val bufferSizeOptions = listOf(3, 5, 10, 20, 30)
/**
 * The first entry is a text label while the rest are numeric strings, which is why the whole list
 * is typed as String.
 */
private val bitrateOptions = listOf("自动", "1200", "2500", "4000", "6000")
/**
 * Source labels are plain strings, and their list order is fixed here.
 */
private val allSources = listOf("日友", "淫蜜", "kuangbi", "91kuangbi", "H6168", "441CC", "56dm", "741", "狂野影视", "优享影视", "9617消音")
