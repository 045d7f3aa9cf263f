/*
 * Runs a small HTTP/1.1 server on a plain ServerSocket so a browser on the same network can view
 * and replace the app's JSON config. start launches an accept thread that hands each connection to
 * a pool. There, handle parses one request, checks the token on /api/ routes, dispatches on method
 * and route, writes one response through respond and closes the socket. currentConfig and
 * saveConfig share localFile: a saved file overrides the bundled asset until /api/reset deletes
 * it. The page in ADMIN_HTML drives these routes.
 */
package com.norsaro.app.data.admin

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors

/**
 * 本地管理后台 HTTP 服务器
 *
 *   App => 开启后在 8964 端口起一个 HTTP 服务
 *   浏览器 http://<手机局域网IP>:8964/?token=<token> => 在线编辑 config.json
 *   /api/ 请求须带 X-Admin-Token 头，值为 App 里显示的 token
 *   保存 => 写入应用私有目录 files/config.json
 *   读取配置时优先使用这个文件，否则使用内置 assets/config.json
 *
 * 全程只用 JDK 标准库，不引入 NanoHTTPD/Ktor。
 */
class AdminServer(
    private val context: Context,
    private val port: Int = 8964,
) {
    private val TAG = "NorsaroAdmin"
    /**
     * Written by the accept thread and by stop, and read by start; a non-null value is what makes
     * start return early.
     */
    private var server: ServerSocket? = null
    private var thread: Thread? = null
    /**
     * Four workers, so at most four connections are handled at once and further accepted sockets
     * wait in the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(4)

    /** 本次进程的访问口令，随开启地址一起显示 */
    val token: String = ByteArray(6).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** 后台写入和读取的本地持久化文件 */
    val localFile: File get() = File(context.filesDir, "config.json")

    fun start() {
        // Only one running server per instance.
        if (server != null) return
        thread = Thread({
            try {
                // Binding happens on the background thread, so a failure such as the port being
                // taken is only logged by the catch below, and start still returns normally.
                server = ServerSocket(port)
                Log.i(TAG, "管理后台已启动: http://${localIp()}:$port")
                while (true) {
                    // accept blocks until a client connects; if server is already null the loop
                    // ends instead of waiting.
                    val client = server?.accept() ?: break
                    pool.submit { handle(client) }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "服务退出: ${t.message}")
            }
        }, "admin-server").apply { isDaemon = true }.also { it.start() }
    }

    fun stop() {
        // Closing the socket makes the blocked accept throw, which ends the loop through the catch
        // in start.
        try { server?.close() } catch (_: Throwable) {}
        server = null
        thread = null
    }

    fun localIp(): String = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress ?: "127.0.0.1"
    }.getOrDefault("127.0.0.1")

    // ── 请求处理 ─────────────────────────────────────────────

    private fun handle(client: Socket) {
        try {
            // Any read that blocks for 10 seconds throws SocketTimeoutException, which the outer
            // catch logs, and the finally block closes the socket.
            client.soTimeout = 10_000
            val ins = BufferedInputStream(client.getInputStream())
            val out = client.getOutputStream()

            val first = readLine(ins) ?: return
            // For the request line "GET /api/config?x=1 HTTP/1.1", this gives method GET and path
            // "/api/config?x=1". A line with no space gives one part and the request is dropped
            // without a reply.
            val parts = first.split(" ")
            if (parts.size < 2) return
            val method = parts[0].uppercase()
            val path = parts[1]

            // 读 headers，抽 Content-Length 和 X-Admin-Token
            var contentLength = 0
            // Stays empty when the header is absent, so the token check below fails and an /api/
            // request gets 403.
            var given = ""
            while (true) {
                val line = readLine(ins) ?: break
                // The blank line ends the headers; what follows is the body.
                if (line.isEmpty()) break
                val lower = line.lowercase()
                if (lower.startsWith("content-length:")) {
                    // A missing or non-numeric value leaves the length at 0, so no body is read.
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
                if (lower.startsWith("x-admin-token:")) given = line.substringAfter(":").trim()
            }
            val body = if (contentLength > 0) {
                val buf = ByteArray(contentLength)
                var read = 0
                // The loop is needed because one read may return fewer bytes than asked. If the
                // stream ends early, only the bytes actually received are decoded.
                while (read < contentLength) {
                    val n = ins.read(buf, read, contentLength - read)
                    if (n <= 0) break
                    read += n
                }
                String(buf, 0, read, Charsets.UTF_8)
            } else ""

            // Drops the query string, so the ?token= parameter used by the page never affects
            // routing.
            val route = path.substringBefore("?")
            when {
                // Checked first, so every /api/ path, known or not and with any method, needs the
                // token before routing. MessageDigest.isEqual compares the whole arrays without
                // stopping at the first differing byte.
                route.startsWith("/api/") && !MessageDigest.isEqual(given.toByteArray(), token.toByteArray()) ->
                    respond(out, 403, "application/json; charset=utf-8", "{\"ok\":false,\"msg\":\"token 错误\"}")

                // The page itself needs no token; its script reads the token from the URL and
                // sends it as a header.
                method == "GET" && (route == "/" || route == "/index.html") ->
                    respond(out, 200, "text/html; charset=utf-8", ADMIN_HTML)

                method == "GET" && route == "/api/config" ->
                    respond(out, 200, "application/json; charset=utf-8", currentConfig())

                method == "POST" && route == "/api/config" -> {
                    val ok = saveConfig(body)
                    respond(out, 200, "application/json; charset=utf-8",
                        if (ok) "{\"ok\":true}" else "{\"ok\":false,\"msg\":\"JSON 格式错误\"}")
                }

                method == "POST" && route == "/api/reset" -> {
                    // Deleting the override makes currentConfig fall back to the bundled asset.
                    // The reply is ok even when no file existed.
                    runCatching { localFile.delete() }
                    respond(out, 200, "application/json; charset=utf-8", "{\"ok\":true}")
                }

                method == "GET" && route == "/api/info" ->
                    respond(out, 200, "application/json; charset=utf-8", infoJson())

                else -> respond(out, 404, "text/plain; charset=utf-8", "Not Found")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "处理请求失败: ${t.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    /** 读单行 (跳过 \r，遇 \n 结束) —— 简化版，不做大小校验 */
    private fun readLine(ins: InputStream): String? {
        // Each byte becomes one char, so this suits the ASCII request line and headers only. The
        // body is read separately as raw bytes.
        val sb = StringBuilder()
        while (true) {
            val c = ins.read()
            // Returns null only when the stream ends before any byte, which handle treats as no
            // more input.
            if (c == -1) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString()
            if (c != '\r'.code) sb.append(c.toChar())
        }
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: String) {
        // Content-Length must count UTF-8 bytes, not chars; one Chinese character in the body
        // takes 3 bytes.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val status = "HTTP/1.1 $code OK\r\n"
        val headers = "Content-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n"
        out.write((status + headers).toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    // ── 配置读写 ─────────────────────────────────────────────

    /** 优先本地覆盖，否则内置 */
    private fun currentConfig(): String {
        val local = if (localFile.exists())
            runCatching { localFile.readText() }.getOrNull()
        else null
        // A blank or unreadable local file is treated like a missing one and falls back to the
        // asset.
        if (!local.isNullOrBlank()) return local
        return runCatching {
            // When the asset cannot be read either, the response is an empty JSON object.
            context.assets.open("config.json").bufferedReader().use { it.readText() }
        }.getOrDefault("{}")
    }

    private fun saveConfig(body: String): Boolean {
        return try {
            // The parse only validates: malformed JSON throws and returns false before anything is
            // written. The stored text is the body exactly as sent.
            JsonParser.parseString(body)           // ensure it's valid
            localFile.writeText(body)
            Log.i(TAG, "配置已保存 (${body.length} 字节)")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "保存失败: ${t.message}")
            false
        }
    }

    private fun infoJson(): String {
        return try {
            // Version fields need the package lookup; if it throws, the reply carries only ip and
            // port.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "{\"ip\":\"${localIp()}\",\"port\":$port" +
                ",\"version\":\"${pi.versionName}\",\"code\":${pi.versionCode}" +
                ",\"fromLocal\":${localFile.exists()}}"
        } catch (t: Throwable) {
            "{\"ip\":\"${localIp()}\",\"port\":$port}"
        }
    }

    // ── 内置管理后台 HTML (单页手写) ─────────────

    companion object {
        /**
         * The single page takes the token from the ?token= query parameter and sends it as the
         * X-Admin-Token header on every fetch. load calls /api/info and /api/config, fills the
         * textarea and lists the sites array in the table. It labels type 3 and 0 specially and
         * every other type as the third kind. save posts the textarea text and reloads on success,
         * while reset deletes the override after a confirm dialog. esc escapes &, < and > before
         * names and addresses go into innerHTML.
         */
        private const val ADMIN_HTML = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>视界 · 管理后台</title>
<style>
  *{box-sizing:border-box;margin:0;padding:0}
  body{font-family:-apple-system,"Segoe UI","PingFang SC","Microsoft YaHei",sans-serif;
       background:#0f1115;color:#e6e8eb;padding:20px;line-height:1.6}
  .wrap{max-width:1100px;margin:0 auto}
  h1{font-size:22px;margin-bottom:4px}
  .sub{color:#8b93a1;font-size:13px;margin-bottom:20px}
  .card{background:#171a21;border:1px solid #232936;border-radius:12px;padding:18px;margin-bottom:16px}
  .card h2{font-size:15px;margin-bottom:12px;color:#5b9dff}
  textarea{width:100%;height:420px;background:#0b0d12;color:#c8d0dc;border:1px solid #232936;
           border-radius:8px;padding:12px;font-family:Consolas,Monaco,monospace;font-size:13px;resize:vertical}
  .row{display:flex;gap:10px;flex-wrap:wrap;margin-top:12px}
  button{background:#2f6fed;color:#fff;border:0;border-radius:8px;padding:9px 18px;
         font-size:14px;cursor:pointer}
  button.ghost{background:#232936;color:#c8d0dc}
  button.warn{background:#a33}
  button:hover{opacity:.88}
  .tag{display:inline-block;background:#1c2230;color:#8b93a1;border-radius:6px;
       padding:2px 8px;font-size:12px;margin-left:8px}
  #msg{margin-top:12px;font-size:13px;min-height:20px}
  .ok{color:#4ade80}.err{color:#f87171}
  table{width:100%;border-collapse:collapse;font-size:13px;margin-top:8px}
  th,td{text-align:left;padding:7px 8px;border-bottom:1px solid #232936}
  th{color:#8b93a1;font-weight:500}
</style>
</head>
<body>
<div class="wrap">
  <h1>视界 · 管理后台</h1>
  <div class="sub">本机 <b id="ip">-</b> · 版本 <b id="ver">-</b> · 配置来源 <b id="src">-</b></div>

  <div class="card">
    <h2>源列表</h2>
    <table id="tbl"><thead><tr><th>名称</th><th>类型</th><th>地址</th></tr></thead><tbody></tbody></table>
  </div>

  <div class="card">
    <h2>配置 JSON <span class="tag">改完点保存，App 重启生效</span></h2>
    <textarea id="cfg" spellcheck="false"></textarea>
    <div class="row">
      <button onclick="save()">保存配置</button>
      <button class="ghost" onclick="load()">重新读取</button>
      <button class="warn" onclick="reset()">恢复内置</button>
    </div>
    <div id="msg"></div>
  </div>
</div>
<script>
const H = {'X-Admin-Token': new URLSearchParams(location.search).get('token') || ''};
async function load(){
  const info = await (await fetch('/api/info',{headers:H})).json();
  ip.textContent = info.ip + ':' + info.port;
  ver.textContent = info.version + ' (' + info.code + ')';
  src.textContent = info.fromLocal ? '本地(后台修改过)' : '内置';
  const raw = await (await fetch('/api/config',{headers:H})).text();
  cfg.value = raw;
  try{
    const j = JSON.parse(raw);
    const tb = tbl.querySelector('tbody');
    tb.innerHTML = '';
    (j.sites||[]).forEach(s=>{
      const tr = document.createElement('tr');
      const t = s.type===3 ? '官方源' : (s.type===0 ? '直播' : '采集站');
      tr.innerHTML = '<td>'+esc(s.name||s.key)+'</td><td>'+t+'</td><td style="color:#8b93a1">'
        +esc(s.ext||s.api||'')+'</td>';
      tb.appendChild(tr);
    });
  }catch(e){}
}
function esc(s){return String(s).replace(/[&<>]/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;'}[c]))}
async function save(){
  msg.className=''; msg.textContent='保存中…';
  const r = await fetch('/api/config',{method:'POST',body:cfg.value,headers:H});
  const j = await r.json();
  if(j.ok){ msg.className='ok'; msg.textContent='✓ 已保存，重启 App 生效'; load(); }
  else { msg.className='err'; msg.textContent='✗ '+(j.msg||'保存失败'); }
}
async function reset(){
  if(!confirm('确定恢复内置配置？后台的修改会丢失')) return;
  await fetch('/api/reset',{method:'POST',headers:H});
  msg.className='ok'; msg.textContent='✓ 已恢复内置配置';
  load();
}
load();
</script>
</body>
</html>"""
    }
}
