/*
 * Builds the two home screen layouts, a scrolling phone page and a TV page. Neither holds its own
 * data: both render a caller-supplied list of Vod items plus loading and status values, and report
 * taps back through callbacks. Each screen slices the same list several ways, such as the first
 * few items for a banner or carousel and type-name filters for rows, so one item can appear in
 * several sections. Both read ad and notice settings from SourceManager during composition. The TV
 * screen also starts two coroutines: a clock ticker built on currentClockText and a one-off
 * weather load.
 */
package com.norsaro.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsaro.app.data.model.SourceKind
import com.norsaro.app.data.model.Vod
import com.norsaro.app.data.report.WeatherClient
import com.norsaro.app.data.source.SourceManager
import com.norsaro.app.ui.BannerPager
import com.norsaro.app.ui.CategoryEntry
import com.norsaro.app.ui.Chip
import com.norsaro.app.ui.EmptyView
import com.norsaro.app.ui.FocusableBox
import com.norsaro.app.ui.HeroCard
import com.norsaro.app.ui.LoadingView
import com.norsaro.app.ui.SectionHeader
import com.norsaro.app.ui.VSpacer
import com.norsaro.app.ui.PosterCard
import com.norsaro.app.ui.VodRow
import com.norsaro.app.ui.borderColor
import com.norsaro.app.ui.mutedColor
import com.norsaro.app.ui.primaryColor
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor
import com.norsaro.app.ui.textSubColor
import java.util.Calendar
import kotlinx.coroutines.delay

/**
 * Default category entries for the phone screen, each built from a name only; a tap forwards the
 * entry's typeId, not its name, to onCategory.
 */
val defaultCates = listOf(
    CateEntry("电影"),
    CateEntry("剧集"),
    CateEntry("综艺"),
    CateEntry("短剧"),
    CateEntry("动漫"),
    CateEntry("更多"),
)

/**
 * 首页：搜索栏 + 轮播 BannerPager + 分类入口 + 正在热播 LazyRow + 猜你喜欢网格
 */
@Composable
fun PhoneHomeScreen(
    homeList: List<Vod>,
    loading: Boolean,
    status: String,
    onSearch: () -> Unit,
    onCategory: (typeId: String) -> Unit,
    onOpenDetail: (Vod) -> Unit,
    onProfile: () -> Unit,
    onLive: () -> Unit,
    cates: List<CateEntry> = defaultCates,
) {
    // The whole phone page scrolls as one column, so every section below is laid out eagerly
    // except the horizontal LazyRow.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 搜索栏
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The search field is a tappable box rather than a text input and only calls onSearch.
            // focusedScale of 1 keeps it from growing when focused, and weight(1f) gives it the
            // width left over after the two chips.
            FocusableBox(
                onClick = onSearch,
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp),
                shape = RoundedCornerShape(20.dp),
                scale = 1f,
                border = primaryColor,
                focusBg = surfaceColor,
                base = surfaceColor,
            ) {
                Text("搜索播放内容", color = mutedColor, fontSize = 14.sp)
            }
            Spacer(Modifier.width(12.dp))
            Chip("直播", selected = false, onClick = { onLive() })
            Spacer(Modifier.width(8.dp))
            Chip("我的", selected = false, onClick = { onProfile() })
        }
        VSpacer(14)

        // 广告 Banner
        val ads = SourceManager.ads
        // Both the global ad switch and the home-banner switch must be on. On the phone the banner
        // is shown even while the list is still loading.
        if (ads.enabled && ads.homeBanner.enabled) {
            HomeBannerAd(ads)
            VSpacer(14)
        }

        // 轮播 BannerPager
        if (homeList.isNotEmpty()) {
            // At most the first five items go into the banner; a shorter list is passed as it is.
            BannerPager(
                banners = homeList.take(5),
                onClick = onOpenDetail,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(surfaceColor, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The same fixed-height slot stands in for the banner, and its text tells loading
                // apart from an empty result.
                Text(if (loading) "加载中…" else "暂无推荐", color = mutedColor, fontSize = 13.sp)
            }
        }
        VSpacer(18)

        // 分类入口
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            cates.forEach { c ->
                CategoryEntry(label = c.name, onClick = { onCategory(c.typeId) })
            }
        }
        VSpacer(20)

        // 正在热播
        if (homeList.isNotEmpty()) {
            SectionHeader("正在热播", action = "每小时更新")
            VSpacer(10)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys are vodId values, and Compose rejects duplicate keys in a lazy list, so the
                // first twelve items need distinct vodIds.
                items(homeList.take(12), key = { it.key }) { vod ->
                    PosterCard(
                        vod = vod,
                        width = 80,
                        onClick = { onOpenDetail(vod) },
                    )
                }
            }
            VSpacer(20)
        }

        // 猜你喜欢
        SectionHeader("猜你喜欢", action = status)
        VSpacer(10)
        // Loading takes precedence: the grid shows the spinner even when a non-empty list is
        // passed in at the same time.
        if (loading) {
            Box(modifier = Modifier.fillMaxWidth().height(120.dp)) { LoadingView() }
        } else if (homeList.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(120.dp)) {
                EmptyView("暂无内容", "检查网络或稍后重试")
            }
        } else {
            val col = 4
            // The grid is built from chunked Rows because a vertically lazy grid cannot sit inside
            // the verticalScroll column. For example, 10 items give rows of 4, 4 and 2, and the
            // short last row stays left-aligned.
            homeList.chunked(col).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    rowItems.forEach { vod ->
                        PosterCard(vod = vod, width = 80, onClick = { onOpenDetail(vod) })
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * TV home screen: a fixed top bar with the notice, weather and clock, then a vertically scrolling
 * stack of hero cards and rows grouped by source kind and by type name.
 */
@Composable
fun TvHomeScreen(
    homeList: List<Vod>,
    loading: Boolean,
    status: String,
    selectedTab: Int,
    onTabChange: (Int) -> Unit,
    onSearch: () -> Unit,
    onOpenDetail: (Vod) -> Unit,
    tabs: List<String> = listOf("精选", "电影", "剧集", "综艺", "动漫"),
) {
    // TV 公告 + 天气行
    val tvCtx = LocalContext.current
    val tvNoticeText = SourceManager.notice
    val tvNoticeOn = SourceManager.noticeEnabled
    // 动态时间：每 20 秒刷新一次
    var nowText by remember { mutableStateOf(currentClockText()) }
    // Ticks while the screen is in composition and is cancelled when it leaves. Because the period
    // is 20 seconds, the minute shown can lag the real time by up to 20 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            nowText = currentClockText()
            delay(20_000)
        }
    }
    // 天气：加载城市后刷新
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition; loadCity finishes before refresh
        // starts because both run in order in this one coroutine.
        WeatherClient.loadCity(tvCtx)
        WeatherClient.refresh()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 公告 + 天气 + 时间
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 公告 rail 左侧
            if (tvNoticeOn && tvNoticeText.isNotBlank()) {
                // Shown only when the notice is enabled and not blank; the thin bar marks the
                // start of the one-line, ellipsized notice text.
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 14.dp)
                        .background(primaryColor, RoundedCornerShape(2.dp)),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    tvNoticeText,
                    color = textSubColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Without a notice, this weighted spacer still pushes the weather and clock to the
                // right edge.
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.width(20.dp))
            val w = WeatherClient
            // The weather type is left out when it is blank: city A, temp 21 and a blank type give
            // "A 21°C", while type T gives "A 21°C T".
            Text(
                "${w.city} ${w.temp}°C${if (w.type.isNotBlank()) " ${w.type}" else ""}",
                color = textColor,
                fontSize = 12.sp,
                maxLines = 1,
            )
            Spacer(Modifier.width(14.dp))
            Box(Modifier.width(1.dp).height(12.dp).background(borderColor))
            Spacer(Modifier.width(14.dp))
            Text(nowText, color = mutedColor, fontSize = 12.sp, maxLines = 1)
        }
        VSpacer(14)

        // Loading and empty states replace the whole content area, including the ad banner, unlike
        // the phone layout.
        when {
            loading -> LoadingView("正在加载首页…")
            homeList.isEmpty() -> EmptyView("暂无内容", "检查网络或订阅配置")
            else -> {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // 首页广告 Banner
                    val ads = SourceManager.ads
                    if (ads.enabled && ads.homeBanner.enabled) {
                        HomeBannerAd(ads)
                    }
                    // Hero（2 列）
                    val hero = homeList.take(2)
                    // Two or more items give two equal-width hero cards, exactly one item gives a
                    // single full-width card, and an empty list gives no hero.
                    if (hero.size >= 2) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            hero.forEach { v ->
                                HeroCard(v, Modifier.weight(1f)) { onOpenDetail(v) }
                            }
                        }
                    } else if (hero.isNotEmpty()) {
                        HeroCard(hero[0], Modifier.fillMaxWidth()) { onOpenDetail(hero[0]) }
                    }
                    // 按来源分组：CMS / PLATFORM
                    val cmsVods = homeList.filter { it.sourceKind == SourceKind.CMS }
                    val platformVods = homeList.filter { it.sourceKind == SourceKind.PLATFORM }
                    if (cmsVods.isNotEmpty()) {
                        VodRow("今日热播", cmsVods.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    }
                    if (platformVods.isNotEmpty()) {
                        VodRow("官方直连", platformVods.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    }
                    // 行：按类型聚合
                    val byTv = homeList.filter { it.typeName.contains("剧") && !it.typeName.contains("短剧") }
                    val byMv = homeList.filter { it.typeName.contains("电影") || it.typeName.endsWith("片") }
                    val byVa = homeList.filter { it.typeName.contains("综艺") || it.typeName.contains("秀") }
                    val byAn = homeList.filter { it.typeName.contains("动漫") || it.typeName.contains("动画") }
                    val byShort = homeList.filter { it.typeName.contains("短剧") }
                    if (byTv.isNotEmpty()) VodRow("电视剧", byTv.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    if (byMv.isNotEmpty()) VodRow("电影", byMv.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    if (byVa.isNotEmpty()) VodRow("综艺", byVa.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    if (byAn.isNotEmpty()) VodRow("动漫", byAn.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    if (byShort.isNotEmpty()) VodRow("短剧", byShort.take(14), cardWidth = 116, onItemClick = onOpenDetail)
                    // Recommendations skip the first eight items and take the next 14, that is
                    // list positions 9 to 22. With eight or fewer items, this row receives an
                    // empty list.
                    VodRow("为你推荐", homeList.drop(8).take(14), cardWidth = 116, onItemClick = onOpenDetail)
                }
            }
        }
    }
}

/**
 * Formats the current local time as month, day, weekday and a zero-padded 24-hour time.
 */
private fun currentClockText(): String {
    val c = Calendar.getInstance()
    val weekDays = arrayOf("星期日","星期一","星期二","星期三","星期四","星期五","星期六")
    // Calendar.MONTH is zero-based, so January comes back as 0 and becomes 1.
    val m = c.get(Calendar.MONTH) + 1
    val d = c.get(Calendar.DAY_OF_MONTH)
    val hh = c.get(Calendar.HOUR_OF_DAY)
    val mm = c.get(Calendar.MINUTE)
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
    // Sunday-first array; a Tuesday gives 3, which is index 2.
    val w = weekDays[c.get(Calendar.DAY_OF_WEEK) - 1]
    // Hours and minutes are padded to two digits while month and day are not: March 5 at 9:07
    // gives 3 and 5 followed by 09:07.
    return "%d月%d日 %s %02d:%02d".format(m, d, w, hh, mm)
}
