/*
 * Draws the app's advertising surfaces: a full-screen splash overlay with a countdown, a home
 * banner, a pause strip, a QR-code card and a side poster. Each public composable first checks its
 * config's enabled flags and image, and draws nothing when they fail. Media goes through AdMedia,
 * which picks between a looping muted ExoPlayer view and an AsyncImage by looking at the URL's
 * extension. Taps go through openAdUrl, and only surfaces with a non-blank clickUrl get a click
 * handler, attached by clickableNoRipple.
 */
package com.norsaro.app.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.norsaro.app.R
import com.norsaro.app.core.AppConfig
import com.norsaro.app.data.model.AdsConfig
import com.norsaro.app.data.model.QrcodeAd
import com.norsaro.app.data.model.SidePosterAd
import com.norsaro.app.ui.surfaceColor
import com.norsaro.app.ui.textColor
import com.norsaro.app.ui.textSubColor
import kotlinx.coroutines.delay


/**
 * Opens an ad link in whatever app handles ACTION_VIEW for it. A blank URL is ignored silently.
 * Any exception from startActivity, such as no app being able to handle the link, is caught and
 * shown to the user as a short Toast.
 */
internal fun openAdUrl(ctx: Context, url: String) {
    if (url.isBlank()) return
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }.onFailure {
        Toast.makeText(ctx, "当前设备没有可以打开链接的应用", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Decides from the path suffix alone, without any network probe, whether AdMedia should play the
 * URL as video.
 */
private fun isVideoUrl(url: String): Boolean {
    val u = url.substringBefore('?').substringBefore('#').lowercase()
    return u.endsWith(".mp4") || u.endsWith(".webm") || u.endsWith(".m3u8") || u.endsWith(".mov") || u.endsWith(".m4v")
}

/** 广告媒体：视频链接用 ExoPlayer 循环静音播放，其余按图片渲染。 */
@Composable
fun AdMedia(url: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    if (url.isBlank()) return
    // Only the image branch passes the URL through AppConfig.imageUrl; video URLs reach ExoPlayer
    // unchanged. contentScale applies only to images, because video always uses zoom resize mode.
    if (isVideoUrl(url)) AdVideo(url, modifier) else AsyncImage(AppConfig.imageUrl(url), null, modifier, contentScale = contentScale)
}

/**
 * Plays one URL with no controls, no buffering spinner and no sound, looping for as long as the
 * composable stays on screen.
 */
@Composable
private fun AdVideo(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url, so a different URL builds a new player. The old player is released by the
    // DisposableEffect below.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            // REPEAT_MODE_ONE loops the single item. volume 0 mutes it, and playWhenReady starts
            // playback as soon as prepare() has buffered enough.
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
            playWhenReady = true
            prepare()
        }
    }
    // Releases the player's decoder and network resources when the composable leaves composition
    // or the url key changes. Without this, every splash or banner shown would leak a player.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { c ->
            PlayerView(c).apply {
                // PlayerView only renders the player and does not own it; update attaches the
                // new one when the url changes.
                this.player = player
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                // RESIZE_MODE_ZOOM fills the box and crops overflow, which matches the
                // ContentScale.Crop default used for images.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        },
        update = { it.player = player },
        modifier = modifier,
    )
}

/** Full-screen splash ad with a countdown; onDismiss fires when the countdown ends or the user skips. */
@Composable
fun SplashAdOverlay(ad: AdsConfig, onDismiss: () -> Unit) {
    val cfg = ad.splash
    // When the ad is disabled or has no media, nothing is drawn and onDismiss is never called from
    // here. The caller must not wait on it in that case.
    if (!ad.enabled || !cfg.enabled || cfg.image.isBlank()) return

    val context = LocalContext.current
    // Clamps the configured duration to 1..10 seconds. For example, 0 becomes 1 and 30 becomes 10.
    var remain by remember { mutableIntStateOf(cfg.durationSec.coerceIn(1, 10)) }
    // Keyed on Unit, so the countdown starts once per entry into composition. With remain = 3, the
    // label shows 3s, 2s, 1s, and after about three seconds remain hits 0, the loop exits and
    // onDismiss fires.
    LaunchedEffect(Unit) {
        while (remain > 0) {
            delay(1000)
            remain -= 1
        }
        onDismiss()
    }

    // Back press and the dialog's dismiss request only end the ad when it is skippable. Outside
    // taps never dismiss it. Dropping the platform default width lets the content fill the screen.
    Dialog(
        onDismissRequest = { if (cfg.skippable) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = cfg.skippable, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AdMedia(cfg.image, Modifier.fillMaxSize().background(Color.Black))

            // A dark top gradient keeps the white countdown text readable over bright media.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(140.dp)
                    .background(Brush.verticalGradient(listOf(Color(0xB3000000), Color.Transparent))),
            )

            Row(Modifier.align(Alignment.TopEnd).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x99000000))
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${remain}s", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // The divider and the skip button appear only for skippable ads. Tapping the
                    // button calls onDismiss straight away, without waiting for the countdown.
                    if (cfg.skippable) {
                        Spacer(Modifier.width(10.dp))
                        Box(Modifier.width(1.dp).height(13.dp).background(Color(0x4DFFFFFF)))
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "跳过",
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0x33FFFFFF))
                                .padding(horizontal = 10.dp, vertical = 2.dp)
                                .clickableNoRipple { onDismiss() },
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            // The bottom gradient carries the app logo and name. The whole row becomes the click
            // target when clickUrl is set, not just the detail label.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(120.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))),
            ) {
                Row(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 28.dp, bottom = 24.dp)
                        .let { if (cfg.clickUrl.isNotBlank()) it.clickableNoRipple { openAdUrl(context, cfg.clickUrl) } else it },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painterResource(R.drawable.logo_qm_ui), null, Modifier.size(24.dp))
                    Spacer(Modifier.width(9.dp))
                    Text("视界", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
                    // The detail label is drawn only in the case where the row above is clickable,
                    // so it never invites a tap that does nothing.
                    if (cfg.clickUrl.isNotBlank()) {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "查看详情",
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0x33FFFFFF))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color(0xCCFFFFFF),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows only the first banner item that has a non-blank image; later items are ignored. Returns
 * nothing if no item qualifies.
 */
@Composable
fun HomeBannerAd(ad: AdsConfig, modifier: Modifier = Modifier) {
    if (!ad.enabled || !ad.homeBanner.enabled) return
    val item = ad.homeBanner.items.firstOrNull { it.image.isNotBlank() } ?: return
    val context = LocalContext.current
    Box(
        modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceColor)
            .let { if (item.clickUrl.isNotBlank()) it.clickableNoRipple { openAdUrl(context, item.clickUrl) } else it },
    ) {
        AdMedia(item.image, Modifier.fillMaxSize())
        // The title sits on a bottom gradient, limited to one line with an ellipsis so it fits the
        // 84dp-tall banner.
        if (item.title.isNotBlank()) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000)))),
            ) {
                Text(
                    item.title,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 6.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A fixed 240×68 translucent strip holding the pause ad's media, clickable only when a clickUrl is
 * configured.
 */
@Composable
fun PauseAdStrip(ad: AdsConfig, modifier: Modifier = Modifier) {
    if (!ad.enabled || !ad.pause.enabled || ad.pause.image.isBlank()) return
    val context = LocalContext.current
    Box(
        modifier
            .width(240.dp)
            .height(68.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xCC000000))
            .let { if (ad.pause.clickUrl.isNotBlank()) it.clickableNoRipple { openAdUrl(context, ad.pause.clickUrl) } else it },
    ) {
        AdMedia(ad.pause.image, Modifier.fillMaxSize())
    }
}

/**
 * A fresh MutableInteractionSource with a null indication gives a tap handler that draws no ripple
 * or press highlight.
 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClick = onClick,
    )

/** 二维码广告卡片。仅当 enabled 且 image 非空才显示。 */
@Composable
fun QrAdCard(ad: QrcodeAd, modifier: Modifier = Modifier) {
    if (!ad.enabled || ad.image.isBlank()) return
    val context = LocalContext.current
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x0FFFFFFF))
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
            .padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Falls back to a default heading when the config title is blank.
            Text(ad.title.ifBlank { "联系我们" }, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(20.dp))
        // The white padded box gives the code a light margin against the dark card. Only this box,
        // not the whole card, opens clickUrl.
        Box(
            Modifier
                .size(190.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(12.dp)
                .let { if (ad.clickUrl.isNotBlank()) it.clickableNoRipple { openAdUrl(context, ad.clickUrl) } else it },
        ) {
            // Uses AsyncImage directly rather than AdMedia, so a video URL is never played here.
            // ContentScale.Fit keeps the whole code visible instead of cropping it.
            AsyncImage(AppConfig.imageUrl(ad.image), "二维码", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // The subtitle and the spacer above it are drawn only when the subtitle has text, so an
        // empty config adds no gap below the code.
        if (ad.subtitle.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(ad.subtitle, Modifier.fillMaxWidth(), color = textSubColor, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
        }
    }
}

/** 侧边海报广告。仅当 enabled 且 image 非空才显示。 */
@Composable
fun SidePosterCard(ad: SidePosterAd, modifier: Modifier = Modifier) {
    if (!ad.enabled || ad.image.isBlank()) return
    val context = LocalContext.current
    Box(
        modifier
            .fillMaxWidth()
            .height(210.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceColor)
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
            .let { if (ad.clickUrl.isNotBlank()) it.clickableNoRipple { openAdUrl(context, ad.clickUrl) } else it },
    ) {
        // Media fills the whole 210dp card. A video URL plays muted and looped through AdMedia.
        AdMedia(ad.image, Modifier.fillMaxSize())
        // The title overlay appears only for non-blank titles. It allows two lines before
        // truncating, more than the banner's one.
        if (ad.title.isNotBlank()) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))),
            ) {
                Text(
                    ad.title,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
