/*
 * Renders the scrollable settings page as one composable. Every control's value lives in
 * remembered Compose state, and changes go out to shared singletons only at the moment a button is
 * pressed. Playback choices such as quality, decoder and auto-next stay inside this composition.
 * The weather city, subscription URL, forced TV mode and admin server are written to
 * WeatherClient, AppConfig and App.instance. Source list edits, adding a source, weather refresh
 * and speed probing run as suspend calls on this composition's coroutine scope, and each assigns a
 * fresh state value when it finishes so the page recomposes.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.norsaro.app.App
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.admin.AdminServer
import com.norsaro.app.data.admin.SiteStore
import com.norsaro.app.data.model.ConfigSite
import com.norsaro.app.data.report.WeatherClient
import com.norsaro.app.data.source.SourceHealth
import com.norsaro.app.ui.AccentColor
import com.norsaro.app.ui.BgColor
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.DangerColor
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.MutedColor
import com.norsaro.app.ui.PrimaryColor
import com.norsaro.app.ui.SuccessColor
import com.norsaro.app.ui.SurfaceColor
import com.norsaro.app.ui.TextColor
import com.norsaro.app.ui.TextSubColor
import kotlinx.coroutines.launch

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
    var weatherCity by remember { mutableStateOf(com.norsaro.app.data.report.WeatherClient.city.ifBlank { "北京" }) }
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
            com.norsaro.app.ui.Chip(text = "← 返回", selected = false, onClick = onBack)
            Spacer(Modifier.width(16.dp))
            Text("设置", color = TextColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        com.norsaro.app.ui.VSpacer(20)

        com.norsaro.app.ui.SectionHeader("播放设置")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("默认清晰度", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Selecting a chip stores its index; for example, tapping 720P sets quality to 2 and
            // redraws that chip as selected.
            qualityOpts.forEachIndexed { i, l -> Chip(text = l, selected = i == quality, modifier = Modifier.padding(end = 8.dp), onClick = { quality = i }) }
        }
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("解码方式", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            decodeOpts.forEachIndexed { i, l -> Chip(text = l, selected = i == decode, modifier = Modifier.padding(end = 8.dp), onClick = { decode = i }) }
        }
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自动下一集", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // The two chips form one toggle: exactly one is always selected, because they show
            // autoNext and its negation.
            Chip(text = "开", selected = autoNext, onClick = { autoNext = true })
            Spacer(Modifier.width(8.dp))
            Chip(text = "关", selected = !autoNext, onClick = { autoNext = false })
        }

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("首页显示")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("天气城市", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Tapping the current city chip opens or closes the picker below it.
            Chip(text = weatherCity, selected = true, onClick = { showCityPicker = !showCityPicker })
            Spacer(Modifier.width(12.dp))
            // A WeatherClient.temp of "--" is treated as no reading yet and shows 未获取. Otherwise
            // the text is the temperature plus the weather type, e.g. "23°C" followed by
            // WeatherClient.type.
            Text(if (com.norsaro.app.data.report.WeatherClient.temp == "--") "未获取" else "${com.norsaro.app.data.report.WeatherClient.temp}°C ${com.norsaro.app.data.report.WeatherClient.type}",
                color = MutedColor, fontSize = 11.sp)
        }
        if (showCityPicker) {
            com.norsaro.app.ui.VSpacer(10)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each city becomes a focusable pill; the current city gets a tinted background so
                // it stands out even without focus.
                cities.forEach { c ->
                    val sel = c == weatherCity
                    val ctx = context
                    // On pick, the code updates local state, closes the picker and persists the
                    // city with WeatherClient.saveCity. It then launches WeatherClient.refresh on
                    // the page scope, so the tap returns before the refresh completes.
                    com.norsaro.app.ui.FocusableBox(
                        { weatherCity = c; showCityPicker = false; WeatherClient.saveCity(ctx, c); scope.launch { WeatherClient.refresh() } },
                        Modifier.height(28.dp),
                        RoundedCornerShape(8.dp),
                        1.04f,
                        PrimaryColor,
                        if (sel) PrimaryColor.copy(alpha = 0.22f) else SurfaceColor,
                        PrimaryColor.copy(alpha = 0.35f)
                    ) { focused ->
                        Box(modifier = Modifier.padding(horizontal = 11.dp), contentAlignment = Alignment.Center) {
                            // Text is white when the city is the selected one or the pill has
                            // focus, and TextSubColor otherwise.
                            Text(c, color = if (sel || focused) Color.White else TextSubColor, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
        }

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("缓存")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Runs the caller's clear action first and then shows 已清除; nothing in this screen
            // clears the message afterwards.
            com.norsaro.app.ui.Chip(text = "清除缓存", selected = false, onClick = { onClearCache(); cacheMsg = "已清除" })
            Spacer(Modifier.width(14.dp))
            Text(cacheInfo, color = MutedColor, fontSize = 11.sp)
            if (cacheMsg.isNotBlank()) { Spacer(Modifier.width(10.dp)); Text(cacheMsg, color = AccentColor, fontSize = 11.sp) }
        }

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("服务器")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("订阅地址", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // The example address is drawn only while the field is blank, and weight lets the
            // field take the row width left over beside the label and button.
            BasicTextField(
                value = subUrl, onValueChange = { subUrl = it },
                modifier = Modifier.weight(1f).background(SurfaceColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = TextColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(AccentColor),
                decorationBox = { inner ->
                    if (subUrl.isBlank()) Text("http://你的IP:8080/api/v1/config", color = MutedColor, fontSize = 13.sp)
                    inner()
                }
            )
            Spacer(Modifier.width(10.dp))
            // The value is trimmed before saving, so spaces around a pasted URL are not stored. A
            // blank field saves an empty URL, which the hint below describes as using the built-in
            // or local config.
            com.norsaro.app.ui.Chip(text = "保存", selected = false, onClick = { AppConfig.subUrl = subUrl.trim(); serverMsg = "已保存，重启 App 生效" })
        }
        com.norsaro.app.ui.VSpacer(6)
        Text(
            if (serverMsg.isBlank()) "留空 = 用内置/本地配置。填了服务器地址后，源列表由服务器下发（优先级：服务器 > 本地后台 > 内置）" else serverMsg,
            color = MutedColor, fontSize = 11.sp, lineHeight = 16.sp
        )

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("源管理")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reloads from SiteStore, replaces the whole list with the result and clears any site
            // message.
            com.norsaro.app.ui.Chip(text = "刷新列表", selected = false, onClick = {
                scope.launch { siteList = SiteStore.list(context); siteMsg = "" }
            })
            Spacer(Modifier.width(10.dp))
            com.norsaro.app.ui.Chip(text = "+ 添加源", selected = false, onClick = {
                showAddDialog = true; addName = ""; addApi = ""; addZone = "video"; addMsg = ""
            })
            Spacer(Modifier.width(10.dp))
            // Replaces the list with whatever SiteStore.restore returns and clears any site
            // message.
            com.norsaro.app.ui.Chip(text = "恢复服务器配置", selected = false, onClick = {
                scope.launch { siteList = SiteStore.restore(context); siteMsg = "" }
            })
        }
        if (siteMsg.isNotBlank()) { com.norsaro.app.ui.VSpacer(6); Text(siteMsg, color = AccentColor, fontSize = 11.sp) }
        if (siteList.isNotEmpty()) {
            com.norsaro.app.ui.VSpacer(10)
            // Rows carry their list index so toggle and delete can update just that entry without
            // reloading from the store.
            siteList.forEachIndexed { idx, s ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                    // A blank name falls back to the site key.
                    Text(s.name.ifBlank { s.key }, color = TextColor, fontSize = 13.sp, modifier = Modifier.width(150.dp))
                    // Label priority: type 3 shows 官方 even in the vip zone; otherwise zone "vip"
                    // shows 会员 and any other zone shows 采集. The color depends only on the zone.
                    Text(if (s.type == 3) "官方" else if (s.zone == "vip") "会员" else "采集", color = if (s.zone == "vip") AccentColor else MutedColor, fontSize = 11.sp, modifier = Modifier.width(46.dp))
                    // proxy 1 is shown as 代理 in the primary color; every other value is shown as
                    // 直连.
                    Text(if (s.proxy == 1) "代理" else "直连", color = if (s.proxy == 1) PrimaryColor else MutedColor, fontSize = 11.sp, modifier = Modifier.width(46.dp))
                    // The button names the action: a site with enabled 0 offers 启用, and any other
                    // value offers 停用. A copied list holding the site SiteStore.toggle returns at
                    // idx is then assigned. Changing the existing list in place would not replace
                    // the state value, so the page would not recompose.
                    com.norsaro.app.ui.Chip(text = if (s.enabled == 0) "启用" else "停用", selected = false, onClick = {
                        scope.launch { siteList = siteList.toMutableList().also { it[idx] = SiteStore.toggle(context, s) }; siteMsg = "" }
                    })
                    Spacer(Modifier.width(6.dp))
                    // Waits for SiteStore.delete to return before removing the row at idx from a
                    // copied list, so the row disappears only after the store call finishes.
                    com.norsaro.app.ui.Chip(text = "删除", selected = false, onClick = {
                        scope.launch { SiteStore.delete(context, s); siteList = siteList.toMutableList().also { it.removeAt(idx) }; siteMsg = "" }
                    })
                }
            }
        } else {
            com.norsaro.app.ui.VSpacer(6)
            Text("点「刷新列表」加载当前源", color = MutedColor, fontSize = 12.sp)
        }

        // 添加源对话框
        if (showAddDialog) {
            // Dismissing with back or an outside tap only hides the dialog. Typed values stay in
            // state until the next + 添加源 resets name, API, zone and message.
            Dialog(onDismissRequest = { showAddDialog = false }) {
                Column(modifier = Modifier.fillMaxWidth(0.9f).background(SurfaceColor, RoundedCornerShape(12.dp)).padding(20.dp)) {
                    Text("添加源", color = TextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    com.norsaro.app.ui.VSpacer(14)
                    Text("名称", color = MutedColor, fontSize = 12.sp)
                    com.norsaro.app.ui.VSpacer(4)
                    BasicTextField(
                        value = addName, onValueChange = { addName = it },
                        modifier = Modifier.fillMaxWidth().background(BgColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                        textStyle = TextStyle(color = TextColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(AccentColor),
                        decorationBox = { inner ->
                            if (addName.isBlank()) Text("名称", color = MutedColor, fontSize = 13.sp)
                            inner()
                        }
                    )
                    com.norsaro.app.ui.VSpacer(12)
                    Text("API 地址", color = MutedColor, fontSize = 12.sp)
                    com.norsaro.app.ui.VSpacer(4)
                    BasicTextField(
                        value = addApi, onValueChange = { addApi = it },
                        modifier = Modifier.fillMaxWidth().background(BgColor, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
                        textStyle = TextStyle(color = TextColor, fontSize = 13.sp), singleLine = true, cursorBrush = SolidColor(AccentColor),
                        decorationBox = { inner ->
                            if (addApi.isBlank()) Text("API 地址", color = MutedColor, fontSize = 13.sp)
                            inner()
                        }
                    )
                    com.norsaro.app.ui.VSpacer(12)
                    Text("归属", color = MutedColor, fontSize = 12.sp)
                    com.norsaro.app.ui.VSpacer(4)
                    Row(verticalAlignment = Alignment.Top) {
                        // These chips set addZone to "video" or "vip", and exactly one of them is
                        // selected at any time.
                        com.norsaro.app.ui.Chip(text = "影视区", selected = addZone == "video", onClick = { addZone = "video" })
                        Spacer(Modifier.width(8.dp))
                        com.norsaro.app.ui.Chip(text = "会员区", selected = addZone == "vip", onClick = { addZone = "vip" })
                    }
                    com.norsaro.app.ui.VSpacer(12)
                    // 代理开关：0=直连 1=走服务器代理
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("走服务器代理", color = MutedColor, fontSize = 12.sp)
                        Spacer(Modifier.width(10.dp))
                        // Whatever addProxy holds is passed to SiteStore.add; in the list, a value
                        // of 1 later shows as 代理.
                        com.norsaro.app.ui.Chip(text = "是", selected = addProxy == 1, onClick = { addProxy = 1 })
                        Spacer(Modifier.width(6.dp))
                        com.norsaro.app.ui.Chip(text = "否", selected = addProxy == 0, onClick = { addProxy = 0 })
                    }
                    if (addMsg.isNotBlank()) { com.norsaro.app.ui.VSpacer(8); Text(addMsg, color = DangerColor, fontSize = 11.sp) }
                    com.norsaro.app.ui.VSpacer(16)
                    Row(verticalAlignment = Alignment.Top) {
                        com.norsaro.app.ui.Chip(text = "取消", selected = false, onClick = { showAddDialog = false })
                        Spacer(Modifier.width(10.dp))
                        com.norsaro.app.ui.Chip(text = "保存", selected = true, onClick = {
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

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("源检测")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap while probing is ignored. Otherwise the code clears old results first so a
            // stale ranking disappears, probes all sources on the page scope and treats a null
            // result as an empty list. probing is reset after the results are assigned.
            com.norsaro.app.ui.Chip(
                text = if (probing) "检测中…" else "开始检测", selected = false,
                onClick = { if (probing) return@Chip; probing = true; healthList = emptyList(); scope.launch { healthList = SourceHealth.probeAll() ?: emptyList(); probing = false } }
            )
            Spacer(Modifier.width(14.dp))
            // Once results exist, this shows their count and names the first entry as the
            // recommendation, e.g. 共 5 个源 followed by that entry's siteName.
            Text(
                if (healthList.isEmpty()) "测你本机到各源的延迟，结合服务器评级算出最优源" else "共 ${healthList.size} 个源 · 推荐 ${healthList.firstOrNull()?.siteName ?: "-"}",
                color = MutedColor, fontSize = 11.sp
            )
        }
        // 测速结果
        if (healthList.isNotEmpty()) {
            com.norsaro.app.ui.VSpacer(10)
            healthList.forEachIndexed { idx, h ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                    // First place shows the circled ① in the accent color; the others show their
                    // 1-based rank, so idx 2 shows 3.
                    Text(if (idx == 0) "①" else "${idx + 1}", color = if (idx == 0) AccentColor else MutedColor, fontSize = 12.sp, modifier = Modifier.width(24.dp))
                    Text(h.siteName, color = TextColor, fontSize = 13.sp, modifier = Modifier.width(120.dp))
                    // Grade colors: A uses the success color, B primary, C accent, and any other
                    // grade the danger color.
                    Text(
                        h.grade, color = when (h.grade) { "A" -> SuccessColor; "B" -> PrimaryColor; "C" -> AccentColor; else -> DangerColor },
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp)
                    )
                    // A negative latency means the probe failed and is shown as 失败 instead of
                    // milliseconds.
                    Text(if (h.latencyMs >= 0) "${h.latencyMs}ms" else "失败", color = MutedColor, fontSize = 12.sp, modifier = Modifier.width(80.dp))
                    // The server score is appended only when it is non-negative, so a negative
                    // value hides the part in brackets.
                    Text("综合 ${h.combined}分" + (if (h.serverScore >= 0) "（服务器 ${h.serverScore}）" else ""), color = MutedColor, fontSize = 11.sp)
                }
            }
            com.norsaro.app.ui.VSpacer(6)
            Text("综合分 = 服务器评级 60% + 本机延迟 40%。排名第一的源最适合你现在用。", color = MutedColor, fontSize = 11.sp)
        }

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("管理后台")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("后台服务", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Reuses the server held in App.instance.admin, or creates one and stores it there so
            // that 关闭 stops the same instance. start is called on every press, and the message
            // shows the device IP returned by localIp with port 8964.
            Chip(text = "开启", selected = adminOn, onClick = {
                adminOn = true
                val s = App.instance.admin ?: AdminServer(App.instance).also { App.instance.admin = it }
                s.start()
                adminMsg = "已开启：http://${s.localIp()}:8964"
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
        com.norsaro.app.ui.VSpacer(6)
        Text(
            if (adminMsg.isBlank()) "开启后用同局域网的手机/电脑浏览器访问 http://本机IP:8964\n可在线管理源列表与配置。小米电视可能因端口监听把 App 切后台，用完建议关掉。" else adminMsg,
            color = MutedColor, fontSize = 11.sp, lineHeight = 16.sp
        )

        com.norsaro.app.ui.VSpacer(20)
        com.norsaro.app.ui.SectionHeader("关于")
        com.norsaro.app.ui.VSpacer(10)
        Text("视界 v1.0.0", color = TextColor, fontSize = 13.sp)
        com.norsaro.app.ui.VSpacer(4)
        Text("一期范围：影视区全开、采集站通道、L1/L2/L3 解析\n二期：卡密（影视卡/会员卡）、服务器聚合、广告", color = MutedColor, fontSize = 11.sp, lineHeight = 18.sp)

        com.norsaro.app.ui.VSpacer(16)
        com.norsaro.app.ui.SectionHeader("调试")
        com.norsaro.app.ui.VSpacer(10)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("界面模式", color = TextColor, fontSize = 13.sp, modifier = Modifier.width(110.dp))
            // Writes AppConfig.forceTv and the local state together; the note below says the
            // layout switch takes effect after an app restart.
            Chip(text = "手机版", selected = !forceTv, onClick = { AppConfig.forceTv = false; forceTv = false })
            Spacer(Modifier.width(8.dp))
            Chip(text = "电视版", selected = forceTv, onClick = { AppConfig.forceTv = true; forceTv = true })
        }
        com.norsaro.app.ui.VSpacer(6)
        Text("切换后需重启 App 生效（电视版为大屏横向 Row 布局）", color = MutedColor, fontSize = 10.sp)

        com.norsaro.app.ui.VSpacer(20)
        Text(
            "免责声明：本应用不提供任何视频内容，所有内容来自用户自行配置的第三方源。",
            color = MutedColor, fontSize = 10.sp, lineHeight = 16.sp
        )
    }
}
