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

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.norsaro.app.ui.EmptyView
import com.norsaro.app.data.local.FavoriteItem
import androidx.compose.foundation.lazy.LazyItemScope
import com.norsaro.app.data.model.Zone
import com.norsaro.app.data.source.SourceManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.input.pointer.pointerInput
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
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.surfaceElevated
import com.norsaro.app.ui.surfaceHi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.window.Dialog
import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.admin.AdminServer
import com.norsaro.app.data.admin.SiteStore
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.report.WeatherClient
import com.norsaro.app.data.source.SourceHealth
import com.norsaro.app.ui.bgColor
import com.norsaro.app.ui.dangerColor
import com.norsaro.app.ui.successColor
import com.norsaro.app.ui.textSubColor
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableState
import com.norsaro.app.data.local.FavoriteStore
import com.norsaro.app.data.local.HistoryStore
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.local.HistoryItem
import com.norsaro.app.ui.borderColor
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import com.norsaro.app.data.local.StoredVod
import com.norsaro.app.ui.RankItem

internal val VIP_TYPE_NAMES = setOf(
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
                .clip(shape).background(surfaceColor)
                .pointerInput(Unit) { detectTapGestures {} }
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

/*
 * Private building blocks for a profile or settings screen, each drawn inside a FocusableBox so it
 * reacts to focus as well as clicks. StatCard shows a large value above a small label, MenuItem
 * shows a title row with a trailing chevron, and Toggle shows a title row with a switch. None of
 * them hold state: clicks go straight to the caller's lambdas. MenuItem and Toggle add their own
 * spacer after themselves, but StatCard does not.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier sets the width and the 56dp height is added to it, so a row of cards
    // can share space by weight.
    FocusableBox(onClick, modifier.height(56.dp), RoundedCornerShape(10.dp),
        focusBg = surfaceColor, base = surfaceHi) {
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
        shape = RoundedCornerShape(10.dp), scale = 1.01f, base = surfaceHi) {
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
        shape = RoundedCornerShape(10.dp), scale = 1.0f, base = surfaceHi,
        border = if (checked) primaryColor else Color.Transparent) {
        Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = textColor, fontSize = 14.sp)
                Text(subtitle, color = mutedColor, fontSize = 10.sp)
            }
            // The 20dp knob plus 3dp padding on each side makes 26dp, which fills the track's
            // height exactly. The content alignment moves the knob to the end when checked and to
            // the start when unchecked.
            Box(Modifier.size(46.dp, 26.dp).clip(RoundedCornerShape(50))
                .background(if (checked) primaryColor else surfaceElevated),
                contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart) {
                Box(Modifier.padding(3.dp).size(20.dp)
                    .clip(RoundedCornerShape(50)).background(Color.White))
            }
        }
    }
    VSpacer(4)
}

/*
 * Renders the scrollable settings page as one composable. Every control's value lives in
 * remembered Compose state, and changes go out to shared singletons only at the moment a button is
 * pressed. Playback choices such as quality, decoder and auto-next stay inside this composition.
 * The weather city, subscription URL, forced TV mode and admin server are written to
 * WeatherClient, AppConfig and App.instance. Source list edits, adding a source, weather refresh
 * and speed probing run as suspend calls on this composition's coroutine scope, and each assigns a
 * fresh state value when it finishes so the page recomposes.
 */
/**
 * Settings page composable; the opt-in covers the FlowRow used by the city picker. onBack and
 * onClearCache are actions owned by the caller. cacheInfo is shown exactly as given, so the size
 * text changes only when the caller passes a new string.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onClearCache: () -> Unit, cacheInfo: String) {
    var quality by remember { mutableStateOf(0) } // 0 自动 1 1080p 2 720p 3 流畅
    var decode by remember { mutableStateOf(0) } // 0 硬解 1 软解 2 自动
    var autoNext by remember { mutableStateOf(true) }
    // Empty until the clear-cache button is pressed; while it is blank, the label next to the
    // cache info is not drawn.
    var cacheMsg by remember { mutableStateOf("") }
    // 后台服务
    var adminOn by remember { mutableStateOf(App.instance.admin != null) }
    var adminMsg by remember { mutableStateOf("") }
    // 订阅对接服务器
    var subUrl by remember { mutableStateOf(AppConfig.subUrl) }
    var serverMsg by remember { mutableStateOf("") }
    // 源检测（测速排名）
    var healthList by remember { mutableStateOf<List<SourceHealth.Health>>(emptyList()) }
    // While true, the probe button ignores taps, so only one probe runs from this screen at a
    // time.
    var probing by remember { mutableStateOf(false) }
    // rememberCoroutineScope cancels this scope when the composable leaves composition, so store
    // calls, weather refresh or probing launched from here stop with the page.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // 源管理
    var siteList by remember { mutableStateOf<List<ConfigSite>>(emptyList()) }
    var siteMsg by remember { mutableStateOf("") }
    var showAddDialog by remember { mutableStateOf(false) }
    var addName by remember { mutableStateOf("") }
    var addApi by remember { mutableStateOf("") }
    // Holds one of the two strings the dialog chips set, "video" or "vip"; the list rows below
    // treat "vip" as a member source.
    var addZone by remember { mutableStateOf("video") }
    // 天气城市
    var weatherCity by remember { mutableStateOf(WeatherClient.city.ifBlank { "北京" }) }
    var showCityPicker by remember { mutableStateOf(false) }
    // Fixed city choices, remembered so the list is built once for this composition.
    val cities = remember {
        listOf(
            "北京", "上海", "天津", "重庆", "广州", "深圳", "杭州", "南京", "武汉", "成都",
            "西安", "苏州", "郑州", "长沙", "东莞", "沈阳", "青岛", "合肥", "佛山", "福州",
            "厦门", "哈尔滨", "济南", "温州", "长春", "石家庄", "常州", "泉州", "南宁", "贵阳",
            "南昌", "南通", "金华", "徐州", "太原", "嘉兴", "烟台", "惠州", "保定", "台州",
            "兰州", "绍兴", "海口", "呼和浩特", "乌鲁木齐", "西宁", "银川", "拉萨",
            "大连", "宁波", "无锡", "昆山", "香港", "澳门", "台北"
        )
    }
    // 加源对话框
    var addProxy by remember { mutableStateOf(0) }   // 0=不走代理 1=走代理
    // Error slot for the add dialog: it is drawn in the danger color when non-blank and cleared
    // both when the dialog opens and after a save.
    var addMsg by remember { mutableStateOf("") }
    // 调试：强制电视 UI
    var forceTv by remember { mutableStateOf(AppConfig.forceTv) }

    // A chip's index in these lists is the stored code, so quality 0..3 and decode 0..2 line up
    // with the codes noted on the state above.
    val qualityOpts = listOf("自动", "1080P", "720P", "流畅")
    val decodeOpts = listOf("硬解优先", "软解优先", "自动")

    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it rather than framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip(text = "← 返回", selected = false, onClick = onBack)
            Spacer(Modifier.width(16.dp))
            Text("设置", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        VSpacer(20)

        SectionHeader("播放设置")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("默认清晰度", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Selecting a chip stores its index; for example, tapping 720P sets quality to 2 and
            // redraws that chip as selected.
            qualityOpts.forEachIndexed { i, l -> Chip(text = l, selected = i == quality, modifier = Modifier.padding(end = 8.dp), onClick = { quality = i }) }
        }
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("解码方式", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            decodeOpts.forEachIndexed { i, l -> Chip(text = l, selected = i == decode, modifier = Modifier.padding(end = 8.dp), onClick = { decode = i }) }
        }
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自动下一集", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // The two chips form one toggle: exactly one is always selected, because they show
            // autoNext and its negation.
            Chip(text = "开", selected = autoNext, onClick = { autoNext = true })
            Spacer(Modifier.width(8.dp))
            Chip(text = "关", selected = !autoNext, onClick = { autoNext = false })
        }

        VSpacer(20)
        SectionHeader("首页显示")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("天气城市", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Tapping the current city chip opens or closes the picker below it.
            Chip(text = weatherCity, selected = true, onClick = { showCityPicker = !showCityPicker })
            Spacer(Modifier.width(12.dp))
            // A WeatherClient.temp of "--" is treated as no reading yet and shows 未获取. Otherwise
            // the text is the temperature plus the weather type, e.g. "23°C" followed by
            // WeatherClient.type.
            Text(if (WeatherClient.temp == "--") "未获取" else "${WeatherClient.temp}°C ${WeatherClient.type}",
                color = mutedColor, fontSize = 11.sp)
        }
        if (showCityPicker) {
            VSpacer(10)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each city becomes a focusable pill; the current city gets a tinted background so
                // it stands out even without focus.
                cities.forEach { c ->
                    val sel = c == weatherCity
                    // On pick, the code updates local state, closes the picker and persists the
                    // city with WeatherClient.saveCity. It then launches WeatherClient.refresh on
                    // the page scope, so the tap returns before the refresh completes.
                    FocusableBox(
                        { weatherCity = c; showCityPicker = false; WeatherClient.saveCity(context, c); scope.launch { WeatherClient.refresh() } },
                        Modifier.height(28.dp),
                        RoundedCornerShape(8.dp),
                        1.04f,
                        primaryColor,
                        if (sel) primaryColor.copy(alpha = 0.22f) else surfaceColor,
                        primaryColor.copy(alpha = 0.35f)
                    ) { focused ->
                        Box(modifier = Modifier.padding(horizontal = 11.dp), contentAlignment = Alignment.Center) {
                            // Text is white when the city is the selected one or the pill has
                            // focus, and textSubColor otherwise.
                            Text(c, color = if (sel || focused) Color.White else textSubColor, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
        }

        VSpacer(20)
        SectionHeader("缓存")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Runs the caller's clear action first and then shows 已清除; nothing in this screen
            // clears the message afterwards.
            Chip(text = "清除缓存", selected = false, onClick = { onClearCache(); cacheMsg = "已清除" })
            Spacer(Modifier.width(14.dp))
            Text(cacheInfo, color = mutedColor, fontSize = 11.sp)
            if (cacheMsg.isNotBlank()) { Spacer(Modifier.width(10.dp)); Text(cacheMsg, color = accentColor, fontSize = 11.sp) }
        }

        VSpacer(20)
        SectionHeader("服务器")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订阅地址", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // The example address is drawn only while the field is blank, and weight lets the
            // field take the row width left over beside the label and button.
            BasicTextField(
                value = subUrl, onValueChange = { subUrl = it },
                modifier = Modifier.weight(1f).background(surfaceColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = textColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(accentColor),
                decorationBox = { inner ->
                    if (subUrl.isBlank()) Text("http://你的IP:8080/api/v1/config", color = mutedColor, fontSize = 13.sp)
                    inner()
                }
            )
            Spacer(Modifier.width(10.dp))
            // The value is trimmed before saving, so spaces around a pasted URL are not stored. A
            // blank field saves an empty URL, which the hint below describes as using the built-in
            // or local config.
            Chip(text = "保存", selected = false, onClick = { AppConfig.subUrl = subUrl.trim(); serverMsg = "已保存，重启 App 生效" })
        }
        VSpacer(6)
        Text(
            if (serverMsg.isBlank()) "留空 = 用内置/本地配置。填了服务器地址后，源列表由服务器下发（优先级：服务器 > 本地后台 > 内置）" else serverMsg,
            color = mutedColor, fontSize = 11.sp, lineHeight = 16.sp
        )

        VSpacer(20)
        SectionHeader("源管理")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reloads from SiteStore, replaces the whole list with the result and clears any site
            // message.
            Chip(text = "刷新列表", selected = false, onClick = {
                scope.launch { siteList = SiteStore.list(context); siteMsg = "" }
            })
            Spacer(Modifier.width(10.dp))
            Chip(text = "+ 添加源", selected = false, onClick = {
                showAddDialog = true; addName = ""; addApi = ""; addZone = "video"; addMsg = ""
            })
            Spacer(Modifier.width(10.dp))
            // Replaces the list with whatever SiteStore.restore returns and clears any site
            // message.
            Chip(text = "恢复服务器配置", selected = false, onClick = {
                scope.launch { siteList = SiteStore.restore(context); siteMsg = "" }
            })
        }
        if (siteMsg.isNotBlank()) { VSpacer(6); Text(siteMsg, color = accentColor, fontSize = 11.sp) }
        if (siteList.isNotEmpty()) {
            VSpacer(10)
            // Rows carry their list index so toggle and delete can update just that entry without
            // reloading from the store.
            siteList.forEachIndexed { idx, s ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                    // A blank name falls back to the site key.
                    Text(s.name.ifBlank { s.key }, color = textColor, fontSize = 13.sp, modifier = Modifier.width(150.dp))
                    // Label priority: type 3 shows 官方 even in the vip zone; otherwise zone "vip"
                    // shows 会员 and any other zone shows 采集. The color depends only on the zone.
                    Text(if (s.type == 3) "官方" else if (s.zone == "vip") "会员" else "采集", color = if (s.zone == "vip") accentColor else mutedColor, fontSize = 11.sp, modifier = Modifier.width(46.dp))
                    // proxy 1 is shown as 代理 in the primary color; every other value is shown as
                    // 直连.
                    Text(if (s.proxy == 1) "代理" else "直连", color = if (s.proxy == 1) primaryColor else mutedColor, fontSize = 11.sp, modifier = Modifier.width(46.dp))
                    // The button names the action: a site with enabled 0 offers 启用, and any other
                    // value offers 停用. A copied list holding the site SiteStore.toggle returns at
                    // idx is then assigned. Changing the existing list in place would not replace
                    // the state value, so the page would not recompose.
                    Chip(text = if (s.enabled == 0) "启用" else "停用", selected = false, onClick = {
                        scope.launch { siteList = siteList.toMutableList().also { it[idx] = SiteStore.toggle(context, s) }; siteMsg = "" }
                    })
                    Spacer(Modifier.width(6.dp))
                    // Waits for SiteStore.delete to return before removing the row at idx from a
                    // copied list, so the row disappears only after the store call finishes.
                    Chip(text = "删除", selected = false, onClick = {
                        scope.launch { SiteStore.delete(context, s); siteList = siteList.toMutableList().also { it.removeAt(idx) }; siteMsg = "" }
                    })
                }
            }
        } else {
            VSpacer(6)
            Text("点「刷新列表」加载当前源", color = mutedColor, fontSize = 12.sp)
        }

        // 添加源对话框
        if (showAddDialog) {
            // Dismissing with back or an outside tap only hides the dialog. Typed values stay in
            // state until the next + 添加源 resets name, API, zone and message.
            Dialog(onDismissRequest = { showAddDialog = false }) {
                Column(modifier = Modifier.fillMaxWidth(0.9f).background(surfaceColor, RoundedCornerShape(12.dp)).padding(20.dp)) {
                    Text("添加源", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    VSpacer(14)
                    Text("名称", color = mutedColor, fontSize = 12.sp)
                    VSpacer(4)
                    BasicTextField(
                        value = addName, onValueChange = { addName = it },
                        modifier = Modifier.fillMaxWidth().background(bgColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                        textStyle = TextStyle(color = textColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(accentColor),
                        decorationBox = { inner ->
                            if (addName.isBlank()) Text("名称", color = mutedColor, fontSize = 13.sp)
                            inner()
                        }
                    )
                    VSpacer(12)
                    Text("API 地址", color = mutedColor, fontSize = 12.sp)
                    VSpacer(4)
                    BasicTextField(
                        value = addApi, onValueChange = { addApi = it },
                        modifier = Modifier.fillMaxWidth().background(bgColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                        textStyle = TextStyle(color = textColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(accentColor),
                        decorationBox = { inner ->
                            if (addApi.isBlank()) Text("API 地址", color = mutedColor, fontSize = 13.sp)
                            inner()
                        }
                    )
                    VSpacer(12)
                    Text("归属", color = mutedColor, fontSize = 12.sp)
                    VSpacer(4)
                    Row(verticalAlignment = Alignment.Top) {
                        // These chips set addZone to "video" or "vip", and exactly one of them is
                        // selected at any time.
                        Chip(text = "影视区", selected = addZone == "video", onClick = { addZone = "video" })
                        Spacer(Modifier.width(8.dp))
                        Chip(text = "会员区", selected = addZone == "vip", onClick = { addZone = "vip" })
                    }
                    VSpacer(12)
                    // 代理开关：0=直连 1=走服务器代理
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("走服务器代理", color = mutedColor, fontSize = 12.sp)
                        Spacer(Modifier.width(10.dp))
                        // Whatever addProxy holds is passed to SiteStore.add; in the list, a value
                        // of 1 later shows as 代理.
                        Chip(text = "是", selected = addProxy == 1, onClick = { addProxy = 1 })
                        Spacer(Modifier.width(6.dp))
                        Chip(text = "否", selected = addProxy == 0, onClick = { addProxy = 0 })
                    }
                    if (addMsg.isNotBlank()) { VSpacer(8); Text(addMsg, color = dangerColor, fontSize = 11.sp) }
                    VSpacer(16)
                    Row(verticalAlignment = Alignment.Top) {
                        Chip(text = "取消", selected = false, onClick = { showAddDialog = false })
                        Spacer(Modifier.width(10.dp))
                        Chip(text = "保存", selected = true, onClick = {
                            scope.launch {
                                // Name and API are trimmed before the add. Afterwards the whole
                                // list is reloaded from the store rather than appended to, so the
                                // new entry appears as the store recorded it. Only then are the
                                // messages cleared and the dialog closed.
                                SiteStore.add(context, addName.trim(), addApi.trim(), addZone, addProxy)
                                siteList = SiteStore.list(context)
                                siteMsg = ""
                                addMsg = ""
                                showAddDialog = false
                            }
                        })
                    }
                }
            }
        }

        VSpacer(20)
        SectionHeader("源检测")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap while probing is ignored. Otherwise the code clears old results first so a
            // stale ranking disappears, probes all sources on the page scope and treats a null
            // result as an empty list. probing is reset after the results are assigned.
            Chip(
                text = if (probing) "检测中…" else "开始检测", selected = false,
                onClick = { if (probing) return@Chip; probing = true; healthList = emptyList(); scope.launch { healthList = SourceHealth.probeAll(SourceManager.providers(Zone.VIDEO)); probing = false } }
            )
            Spacer(Modifier.width(14.dp))
            // Once results exist, this shows their count and names the first entry as the
            // recommendation, e.g. 共 5 个源 followed by that entry's siteName.
            Text(
                if (healthList.isEmpty()) "测你本机到各源的延迟，结合服务器评级算出最优源" else "共 ${healthList.size} 个源 · 推荐 ${healthList.firstOrNull()?.siteName ?: "-"}",
                color = mutedColor, fontSize = 11.sp
            )
        }
        // 测速结果
        if (healthList.isNotEmpty()) {
            VSpacer(10)
            healthList.forEachIndexed { idx, h ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                    // First place shows the circled ① in the accent color; the others show their
                    // 1-based rank, so idx 2 shows 3.
                    Text(if (idx == 0) "①" else "${idx + 1}", color = if (idx == 0) accentColor else mutedColor, fontSize = 12.sp, modifier = Modifier.width(24.dp))
                    Text(h.siteName, color = textColor, fontSize = 13.sp, modifier = Modifier.width(120.dp))
                    // Grade colors: A uses the success color, B primary, C accent, and any other
                    // grade the danger color.
                    Text(
                        h.grade, color = when (h.grade) { "A" -> successColor; "B" -> primaryColor; "C" -> accentColor; else -> dangerColor },
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp)
                    )
                    // A negative latency means the probe failed and is shown as 失败 instead of
                    // milliseconds.
                    Text(if (h.latencyMs >= 0) "${h.latencyMs}ms" else "失败", color = mutedColor, fontSize = 12.sp, modifier = Modifier.width(80.dp))
                    // The server score is appended only when it is non-negative, so a negative
                    // value hides the part in brackets.
                    Text("综合 ${h.combined}分" + (if (h.serverScore >= 0) "（服务器 ${h.serverScore}）" else ""), color = mutedColor, fontSize = 11.sp)
                }
            }
            VSpacer(6)
            Text("综合分 = 服务器评级 60% + 本机延迟 40%。排名第一的源最适合你现在用。", color = mutedColor, fontSize = 11.sp)
        }

        VSpacer(20)
        SectionHeader("管理后台")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("后台服务", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Reuses the server held in App.instance.admin, or creates one and stores it there so
            // that 关闭 stops the same instance. start is called on every press, and the message
            // shows the device IP returned by localIp with port 8964 and the server's token.
            Chip(text = "开启", selected = adminOn, onClick = {
                adminOn = true
                val s = App.instance.admin ?: AdminServer(App.instance).also { App.instance.admin = it }
                s.start()
                adminMsg = "已开启：http://${s.localIp()}:8964/?token=${s.token}"
            })
            Spacer(Modifier.width(8.dp))
            // Stops the stored server if one exists; the instance stays in App.instance, so a
            // later 开启 reuses it.
            Chip(text = "关闭", selected = !adminOn, onClick = {
                adminOn = false
                App.instance.admin?.stop()
                adminMsg = "已关闭"
            })
        }
        VSpacer(6)
        Text(
            if (adminMsg.isBlank()) "开启后用同局域网的手机/电脑浏览器访问 http://本机IP:8964\n可在线管理源列表与配置。小米电视可能因端口监听把 App 切后台，用完建议关掉。" else adminMsg,
            color = mutedColor, fontSize = 11.sp, lineHeight = 16.sp
        )

        VSpacer(20)
        SectionHeader("关于")
        VSpacer(10)
        Text("视界 v1.0.0", color = textColor, fontSize = 13.sp)
        VSpacer(4)
        Text("一期范围：影视区全开、采集站通道、L1/L2/L3 解析\n二期：卡密（影视卡/会员卡）、服务器聚合、广告", color = mutedColor, fontSize = 11.sp, lineHeight = 18.sp)

        VSpacer(16)
        SectionHeader("调试")
        VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("界面模式", color = textColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Writes AppConfig.forceTv and the local state together; the note below says the
            // layout switch takes effect after an app restart.
            Chip(text = "手机版", selected = !forceTv, onClick = { AppConfig.forceTv = false; forceTv = false })
            Spacer(Modifier.width(8.dp))
            Chip(text = "电视版", selected = forceTv, onClick = { AppConfig.forceTv = true; forceTv = true })
        }
        VSpacer(6)
        Text("切换后需重启 App 生效（电视版为大屏横向 Row 布局）", color = mutedColor, fontSize = 10.sp)

        VSpacer(20)
        Text(
            "免责声明：本应用不提供任何视频内容，所有内容来自用户自行配置的第三方源。",
            color = mutedColor, fontSize = 10.sp, lineHeight = 16.sp
        )
    }
}

/*
 * Builds the history screen as a vertical lazy list from the stored watch history and favorites,
 * and declares small private helpers that read or write a Compose MutableState. HistoryScreen
 * reads both stores, splits each into VIP and non-VIP lists, then hands those lists to header,
 * empty-state, video and VIP sections in a fixed order. The helpers hold no state of their own;
 * every value lives in the MutableState the caller passes in.
 */
/**
 * Each getter returns state.value. When it is called during composition, that read subscribes the
 * calling composable, so a later write through a setter to the same state schedules that
 * composable to recompose.
 */
private fun settingsIntState14(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState15(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsIntState17(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState18(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsBoolState20(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState21(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState23(state: MutableState<String>): String = state.value
private fun settingsBoolState27(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState28(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState30(state: MutableState<String>): String = state.value
private fun settingsStringState33(state: MutableState<String>): String = state.value
private fun settingsStringState36(state: MutableState<String>): String = state.value
/**
 * Returns the list held in the state as it is, so the caller sees whichever list was last
 * assigned.
 */
private fun settingsHealthList39(state: MutableState<List<SourceHealth.Health>>): List<SourceHealth.Health> = state.value
private fun settingsBoolState42(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState43(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsConfigList45(state: MutableState<List<ConfigSite>>): List<ConfigSite> = state.value
private fun settingsStringState48(state: MutableState<String>): String = state.value
private fun settingsBoolState51(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState52(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsStringState54(state: MutableState<String>): String = state.value
private fun settingsStringState57(state: MutableState<String>): String = state.value
private fun settingsStringState60(state: MutableState<String>): String = state.value
private fun settingsStringState64(state: MutableState<String>): String = state.value
private fun settingsBoolState67(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState68(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun settingsIntState71(state: MutableState<Int>): Int = state.value
private fun setSettingsIntState72(state: MutableState<Int>, value: Int) { state.value = value }
private fun settingsStringState74(state: MutableState<String>): String = state.value
private fun settingsBoolState77(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsBoolState78(state: MutableState<Boolean>, value: Boolean) { state.value = value }
@Composable
fun HistoryScreen(
    homeList: List<Vod>,
    onBack: () -> Unit,
    onOpenDetail: (Vod) -> Unit
) {
    // Both stores are read directly during composition with no remember, so every recomposition of
    // this screen reads them again.
    val history = HistoryStore.all()
    val favorites = FavoriteStore.all()
    // Split history and favorites into regular and VIP entries.
    val videoHistory = history.filterNot { isVipHistory(it) }
    // filter and filterNot with the same predicate split the list in two, so each history entry
    // lands in exactly one of videoHistory and vipHistory, and both keep the store's order.
    val vipHistory = history.filter { isVipHistory(it) }
    val videoFavorites = favorites.filterNot { isVipStored(it.vod) }
    // Favorites are tested through their vod rather than the entry itself, using a different
    // predicate from the history split.
    val vipFavorites = favorites.filter { isVipStored(it.vod) }
    // spacedBy(0.dp) adds no gap between items, so any spacing must come from the sections
    // themselves.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        item {
            // The header is always the first item, even when both stores are empty, and receives
            // the two history halves but no favorites.
            HistoryHeaderSection(onBack, videoHistory, vipHistory)
        }
        // Emptiness is judged on the unsplit lists. With three VIP history entries and nothing
        // else, this is false, the video section still gets two empty lists, and the VIP section
        // is added because vipHistory is non-empty.
        if (history.isEmpty() && favorites.isEmpty()) {
            item {
                HistoryEmptyState()
            }
        } else {
            item {
                HistoryVideoSection(videoHistory, videoFavorites, onOpenDetail)
            }
            // Unlike the video section, which appears whenever any entry exists, the VIP section
            // is added only when at least one VIP history entry or favorite exists.
            if (vipHistory.isNotEmpty() || vipFavorites.isNotEmpty()) {
                item {
                    HistoryVipSection(vipHistory, vipFavorites, onOpenDetail)
                }
            }
        }
    }
}

/*
 * Draws grouped history cards. The private ZoneBox builds a rounded, translucent card with an
 * accent bar, a title and a count, then runs its content inside the card's Column. SubHistory is a
 * ColumnScope extension meant to be placed in such a column. It stacks a label, a HistoryRow and
 * spacing, and it is skipped when its list is empty.
 */
/** 分组卡片外框 */
@Composable
internal fun ZoneBox(
    title: String,
    count: Int,
    accent: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // The clip comes before the background so the fill follows the 12dp corners. Padding is
    // applied last, so content sits 14dp inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceColor.copy(alpha = 0.55f))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Draws a 3×13dp vertical bar in the group's accent colour, marking the title.
            Box(Modifier.width(3.dp).height(13.dp).background(accent, RoundedCornerShape(2.dp)))
            Spacer(Modifier.width(9.dp))
            Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(10.dp))
            // The count is shown exactly as passed, so 0 displays as "0 部".
            Text("$count 部", color = mutedColor, fontSize = 10.sp)
        }
        VSpacer(12)
        // Content runs in this Column's scope, so items stack vertically below the header.
        content()
    }
}

/** 分组内的一组历史，标签 + HistoryRow，空则不渲染 */
@Composable
fun ColumnScope.SubHistory(
    title: String,
    list: List<HistoryItem>,
    withProgress: Boolean,
    onOpenDetail: (Vod) -> Unit
) {
    // Returning early emits nothing, so an empty group leaves no label or gap.
    if (list.isEmpty()) return
    Text(title, color = textSubColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    VSpacer(7)
    HistoryRow(list, withProgress, onOpenDetail)
    // This trailing 13dp gap is added after every non-empty group, including the last.
    VSpacer(13)
}

/*
 * Draws horizontal card rows for saved videos and watch history, with each row item passed to
 * FavCard. A stored favorite or a history entry counts as VIP when its zone is "VIP" or its
 * trimmed typeName is in VIP_TYPE_NAMES. SubFav adds a header and spacing around its row, but
 * HistoryRow draws only the row itself.
 */
/** VIP 判定：除 zone=='VIP' 外，去掉首尾空白后的 typeName 属于 VIP_TYPE_NAMES 的也视为 VIP。 */
internal fun isVipHistory(h: HistoryItem): Boolean =
    h.vod.zone == "VIP" || h.vod.typeName.trim() in VIP_TYPE_NAMES
/**
 * This is the same rule as isVipHistory, but it reads zone and typeName straight from the stored
 * row.
 */
internal fun isVipStored(v: StoredVod): Boolean =
    v.zone == "VIP" || v.typeName.trim() in VIP_TYPE_NAMES

/* ---------------- Sub ---------------- */
@Composable internal fun ColumnScope.SubFav(title: String, list: List<StoredVod>, withProgress: Boolean, onOpenDetail: (Vod) -> Unit) {
    // An empty list returns before the title and spacers are drawn, so the section takes no
    // vertical space.
    if (list.isEmpty()) return
    Text(title, color = textSubColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    VSpacer(7)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        // LazyRow keys must be unique, so two rows sharing a vodId make Compose throw.
        items(list, key = { it.key }) { row ->
            FavCard(row.toVod(), title = row.name, prog = "", isVip = isVipStored(row), progress = 0f, showProgress = false, onOpenDetail = onOpenDetail)
        }
    }
    VSpacer(13)
}

@Composable internal fun HistoryRow(list: List<HistoryItem>, withProgress: Boolean, onOpenDetail: (Vod) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        items(list, key = { it.vod.key }) { h ->
            val prog = if (h.durationMs > 0) h.positionMs.toFloat() / h.durationMs else 0f
            // The progress fraction is position/duration, so 300 of 1200 gives 0.25. A duration of
            // zero or less gives 0 instead of dividing.
            FavCard(h.vod.toVod(), title = h.epName.ifBlank { h.vod.name }, prog = h.progressText(), isVip = isVipHistory(h), progress = prog, showProgress = withProgress, onOpenDetail = onOpenDetail)
        }
    }
}

/*
 * Shows a ranked list of caller-supplied Vod items under a back chip and title, with three tab
 * chips that choose the sort order. The selected tab is local state, and taps go out through the
 * onBack and onOpenDetail callbacks.
 */
@Composable
fun RankScreen(homeList: List<Vod>, onBack: () -> Unit, onOpenDetail: (Vod) -> Unit) {
    // Index into tabs, starting at 0. It is held by remember, so it is lost on configuration
    // change.
    var tab by remember { mutableStateOf(0) }
    val tabs = listOf("热播榜", "新剧榜", "好评榜")
    // Tab 1 orders by year; every other tab orders by remarks length, both descending.
    val list = remember(tab, homeList) {
        // The sort copies homeList and leaves the caller's order untouched. Equal keys keep their
        // input order.
        if (tab == 1) homeList.sortedByDescending { it.year }
        else homeList.sortedByDescending { it.remarks.length }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Chip("← 返回", false, onClick = onBack)
            Spacer(Modifier.width(16.dp))
            Text("榜单", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        VSpacer(14)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Storing the tapped index changes a remember key, so the list is re-sorted.
            tabs.forEachIndexed { i, t -> Chip(t, i == tab, onClick = { tab = i }) }
        }
        VSpacer(14)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Only the first 30 sorted items show, and i is zero-based. An empty homeList leaves
            // the column blank.
            list.take(30).forEachIndexed { i, v -> RankItem(i, v, onClick = { onOpenDetail(v) }); VSpacer(2) }
        }
    }
}

/*
 * Gives MutableState holders named properties whose getter returns the state's value and whose
 * setter assigns it, so state.rank = 3 means state.value = 3. Each is a private top-level
 * extension visible only in this source file, with no storage of its own; every read and write
 * goes straight to the one MutableState instance.
 */

private var MutableState<Int>.rank: Int get() = value; set(v) { value = v }
/**
 * Every String-typed property here shares the receiver type MutableState<String>, so any such
 * state exposes all of them, and the chosen name does not limit which state is read or written.
 */
private var MutableState<String>.siteType: String get() = value; set(v) { value = v }
private var MutableState<String>.scanPath: String get() = value; set(v) { value = v }
private var MutableState<String>.fontLevel: String get() = value; set(v) { value = v }
private var MutableState<String>.timeFormat: String get() = value; set(v) { value = v }
/**
 * The setter swaps in the whole list reference in a single write.
 */
private var MutableState<List<SourceHealth.Health>>.healthList: List<SourceHealth.Health> get() = value; set(v) { value = v }
private var MutableState<List<ConfigSite>>.configSites: List<ConfigSite> get() = value; set(v) { value = v }
private var MutableState<String>.settingsField49: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField55: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField58: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField61: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField65: String get() = value; set(v) { value = v }
private var MutableState<String>.settingsField75: String get() = value; set(v) { value = v }

// ── 历史页的分区 ─────────────────────────────────────

@Composable
private fun HistoryHeaderSection(onBack: () -> Unit, videoHistory: List<HistoryItem>, vipHistory: List<HistoryItem>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Chip("← 返回", false, onClick = onBack)
        Spacer(Modifier.width(16.dp))
        Text("历史与收藏", color = textColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Text("观看 ${videoHistory.size + vipHistory.size} 部", color = mutedColor, fontSize = 11.sp)
    }
    VSpacer(16)
}

@Composable
private fun HistoryEmptyState() = EmptyView("还没有观看记录", "去首页挑一部开始看吧")

@Composable
private fun LazyItemScope.HistoryVideoSection(videoHistory: List<HistoryItem>, videoFavorites: List<FavoriteItem>, onOpenDetail: (Vod) -> Unit) =
    with(HistoryVideoZoneItem(videoHistory, videoFavorites, onOpenDetail)) { invoke() }

@Composable
private fun LazyItemScope.HistoryVipSection(vipHistory: List<HistoryItem>, vipFavorites: List<FavoriteItem>, onOpenDetail: (Vod) -> Unit) =
    with(HistoryVipZoneItem(vipHistory, vipFavorites, onOpenDetail)) { invoke() }

/** The video zone's groups: what to resume, then the favourites. */
@Composable
internal fun ColumnScope.HistoryVideoZoneContent(videoHis: List<HistoryItem>, onOpenDetail: (Vod) -> Unit, videoFav: List<FavoriteItem>) {
    SubHistory("继续观看", videoHis, true, onOpenDetail)
    SubFav("收藏", videoFav.map { it.vod }, false, onOpenDetail)
    if (videoHis.isEmpty() && videoFav.isEmpty()) Text("暂无记录", color = mutedColor, fontSize = 11.sp)
}

/** A poster with its title, a resume label and, for history, a progress bar; VIP titles are marked. */
@Composable
private fun FavCard(vod: Vod, title: String, prog: String, isVip: Boolean, progress: Float, showProgress: Boolean, onOpenDetail: (Vod) -> Unit) {
    FocusableBox({ onOpenDetail(vod) }, Modifier.width(96.dp), RoundedCornerShape(8.dp), 1.06f) { _ ->
        Column {
            Box(Modifier.fillMaxWidth().height(132.dp).clip(RoundedCornerShape(8.dp)).background(surfaceColor)) {
                AsyncImage(AppConfig.imageUrl(vod.pic), vod.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                if (isVip) Text("VIP", Modifier.align(Alignment.TopEnd).background(accentColor).padding(horizontal = 4.dp), color = Color.Black, fontSize = 9.sp)
                if (showProgress) Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(primaryColor))
            }
            Text(title, color = textColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (prog.isNotBlank()) Text(prog, color = mutedColor, fontSize = 10.sp, maxLines = 1)
        }
    }
}
