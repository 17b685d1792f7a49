/*
 * Downloads signed web-code packages in the background, unpacks them under the app's files
 * directory, and chooses at each launch whether to serve a downloaded version or the one bundled
 * in the apk. check() hands fetch() to a single background thread. fetch() reads the manifest,
 * checks its ECDSA signature and the package SHA-256, unpacks into tmp, renames tmp to w<version>,
 * and only then records "w", "min" and "notes" in the "hotweb" preferences. activate() sets
 * activeW at startup, and serve() returns downloaded files only once activeW is above 0. A crash
 * breaker uses bootW/bootN, and only ok() resets the count.
 */
package com.teldefen.live

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * 网页代码热更新。
 *
 * 静态托管上放一份清单 web.json,写着"最新代码包的版本号 / 地址 / 指纹 / 签名 / 最低壳版本"。
 * 发现新代码包,就下载、校验、解开,放在 app 自己存储区的 web/w{版本号}/,**下次启动才替换上去**。
 * 所以正在跑的代码不换。
 *
 * 安全分两层,缺一不可:
 *   1. 清单本身用 ECDSA 签名,公钥钉死在这里(下面 PUB)。没有私钥造不出来。
 *   2. 清单里写着代码包的 SHA-256 指纹,下的代码包对不上指纹就扔。
 * 版本只进不退:清单里的版本号 ≤ 已经有的版本号就不理,挡回滚。
 * 清单的 minNative 管壳版本:这个壳比它旧就不下。
 */
object HotWeb {
    const val MANIFEST = "https://webcode.example/app/web.json"
    private const val PUB =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEwIwFRjeFOIMbTYUImwpju9EymuRZiC80PPtWth4ghxwFA5QQPV4m9euCv7wIvGR7Zgy3TEDYTM78oeued1Zeg=="
    private const val TAG = "HPLHotWeb"
    /**
     * 30 × 60,000 = 1,800,000 ms. lastCheck lives only in memory, so every new process may check
     * once straight away.
     */
    private const val EVERY_MS = 30L * 60_000L   // 同一次开机内,半小时最多问一次

    /**
     * Only activate() sets this. serve(), info(), hasReady() and fetch's cleanup all compare
     * against it.
     */
    @Volatile var activeW: Int = 0   // 这一次启动真正在用的代码版本(0=这次就是用 apk 自带的)
        private set
    @Volatile var debugManifest: String? = null  // debug 包专用:替换清单地址
    @Volatile private var lastCheck = 0L
    /**
     * Cleared in fetch's finally block, so a failed check does not block later ones.
     */
    @Volatile private var checking = false
    /**
     * A single thread runs one fetch at a time.
     */
    private val io = Executors.newSingleThreadExecutor()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hotweb", Context.MODE_PRIVATE)
    private fun root(ctx: Context) = File(ctx.filesDir, "web")
    fun dir(ctx: Context, w: Int) = File(root(ctx), "w$w")

    /** apk 自带网页的版本号(读不到就是 0)。 */
    fun builtin(ctx: Context): Int = try {
        ctx.assets.open("www/webbuild.json").bufferedReader().use {
            // A missing file, bad JSON or missing "w" all give 0, so any downloaded version of 1
            // or more counts as newer.
            JSONObject(it.readText()).optInt("w", 0)
        }
    } catch (_: Exception) { 0 }

    /** 这个原生壳自己的版本号,拿来和清单里的 minNative 比。 */
    fun nativeCode(ctx: Context): Long = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // From API 28 this is the 64-bit longVersionCode; older systems widen the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /**
     * "min" defaults to Long.MAX_VALUE, so a version with no recorded minimum fails the shell
     * check. With builtin 5, a stored w of 5 is not usable.
     */
    private fun usable(ctx: Context, w: Int): Boolean {
        val p = prefs(ctx)
        return w > 0 && w > builtin(ctx)                           // 比 apk 自带新(否则用自带的就行)
            && p.getLong("min", Long.MAX_VALUE) <= nativeCode(ctx) // 这壳认得它
            && w != p.getInt("bad", 0)                             // 之前崩过、被踢下来的跳过
            && File(dir(ctx, w), "index.html").isFile              // 下载来的没被清掉
    }

    /** 启动时选用哪份代码。 */
    fun activate(ctx: Context): Int {
        val p = prefs(ctx)
        val w = p.getInt("w", 0)
        // Nothing downloaded has been recorded, so the bundled code runs.
        if (w <= 0) { activeW = 0; return 0 }
        if (!usable(ctx, w)) {                     // 壳升级了/文件没了,但记录还在 → 清掉记录
            drop(ctx, w); activeW = 0; return 0
        }
        // 熔断:连着 2 次启动却没报平安(没调到 ok()),就当这版代码有问题 → 这版作废,
        // 下次退回安装包自带的。记的是「哪版、连挂几次」,换了版本计数就从头算。
        val nCrash = if (p.getInt("bootW", 0) == w) p.getInt("bootN", 0) else 0
        // Example for w7: on the first launch bootW is not 7, so nCrash is 0 and bootN becomes 1.
        // Without ok(), the next launch reads 1 and writes 2, and the third launch reads 2 and
        // falls back.
        if (nCrash >= 2) {
            Log.w(TAG, "w$w 连续 $nCrash 次启动没报平安,退回安装包自带的")
            // "bad" holds only one version; fetch() and usable() both skip it.
            p.edit().putInt("bad", w).apply()
            drop(ctx, w); activeW = 0; return 0
        }
        // The count is written before the page runs, so a crash before ok() leaves it raised.
        p.edit().putInt("bootW", w).putInt("bootN", nCrash + 1).apply()
        activeW = w
        return w
    }

    /** 报平安 → 清掉连续崩溃计数。 */
    fun ok(ctx: Context) { prefs(ctx).edit().putInt("bootN", 0).apply() }

    /**
     * Keeps "bad", "bootW" and "bootN", so the breaker state outlives the files it deletes.
     */
    private fun drop(ctx: Context, w: Int) {
        dir(ctx, w).deleteRecursively()
        prefs(ctx).edit().remove("w").remove("min").remove("notes").apply()
    }

    /** 当前跑的版本、apk 自带的版本、下好了等着生效的版本和更新说明,拼成 JSON。 */
    fun info(ctx: Context): String {
        val p = prefs(ctx)
        // Reported only when newer than the running version and still usable; otherwise 0.
        val pending = p.getInt("w", 0).let { if (it > activeW && usable(ctx, it)) it else 0 }
        val s = p.getString("notes", "") ?: ""
        // When activeW is 0, "w" reports the bundled version.
        return JSONObject()
            .put("w", if (activeW > 0) activeW else builtin(ctx))
            .put("builtin", builtin(ctx))
            .put("ready", pending)
            .put("notes", try {
                // Notes are stored as JSON text; an empty or unparsable value becomes an empty
                // object.
                if (s.isEmpty()) JSONObject() else JSONObject(s)
            } catch (_: Exception) { JSONObject() })
            .toString()
    }

    /** 是否有新一版已下完、等着下次重启。 */
    fun hasReady(ctx: Context): Boolean {
        val w = prefs(ctx).getInt("w", 0)
        return w > activeW && usable(ctx, w)
    }

    /** www/ 下的请求如果这次启用了本地下载的一版,就从这里返回对应文件。 */
    fun serve(ctx: Context, path: String): WebResourceResponse? {
        val w = activeW
        // A null return means this method supplies no file for the path.
        if (w <= 0 || !path.startsWith("www/")) return null
        val base = dir(ctx, w)
        val f = File(base, path.removePrefix("www/"))
        return try {
            // The canonical-path test rejects paths that resolve outside w<n>, such as
            // "www/../../shared_prefs/x".
            if (!f.isFile || !f.canonicalPath.startsWith(base.canonicalPath + File.separator)) null
            else WebResourceResponse(mime(f.name), "utf-8", FileInputStream(f))
        } catch (_: Exception) { null }
    }

    /**
     * Matching is case-insensitive, so "APP.JS" maps to JavaScript; a name with no extension gets
     * text/plain.
     */
    fun mime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "html", "htm" -> "text/html"
        "js", "mjs" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        else -> "text/plain"
    }

    /**
     * 检查有没有新代码。已经在检查/没到间隔就不动。回调 (state, 当前版本):
     *   "ready" = 下好了,重启生效 / "none" = 已经是最新 / "busy" = 正检查着 / "fail" = 没问到
     * 回调在后台线程,UI 要动自己切主线程。
     */
    fun check(ctx: Context, ua: String, force: Boolean = false, onDone: (String, Int) -> Unit) {
        val now = System.currentTimeMillis()
        // A skipped call that is not forced never invokes onDone.
        if (checking) { if (force) onDone("busy", 0); return }
        if (!force && lastCheck > 0 && now - lastCheck < EVERY_MS) return
        // lastCheck is set before the attempt, so a failed check still waits out the interval.
        checking = true; lastCheck = now
        // The application context keeps the background task from holding an Activity.
        val app = ctx.applicationContext
        io.execute {
            val state = try { fetch(app, ua) } catch (e: Exception) {
                Log.w(TAG, "检查代码更新失败:$e"); "fail"
            } finally { checking = false }
            val v = prefs(app).getInt("w", 0)
            // hasReady() overrides state, so a version downloaded earlier reports "ready" even
            // when this fetch returned "none" or "fail". v is the stored version, not activeW.
            onDone(if (hasReady(app)) "ready" else state, v)
        }
    }

    private fun manifestUrl(ctx: Context): String {
        val debug = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The override applies only on debuggable builds and only when it is not blank.
        return debugManifest?.takeIf { debug && it.isNotBlank() } ?: MANIFEST
    }

    private fun fetch(ctx: Context, ua: String): String {
        val url = manifestUrl(ctx)
        // 塞一个一直变的 t=,别从 HTTP 缓存里捞到旧清单。
        val body = try {
            get("$url?t=${System.currentTimeMillis()}", ua, 64 * 1024)
        } catch (e: IllegalStateException) {
            // get() reports status codes as "HTTP <code>". Only 404 means no update; any other
            // code propagates and check() reports "fail".
            return if (e.message == "HTTP 404") "none" else throw e  // 404 = 还没发过更新
        }
        // Only text that fails to parse maps to "none". A missing key in the getInt/getString
        // calls below throws and becomes "fail".
        val j = try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: JSONException) { return "none" }
        val w = j.getInt("w")
        val minNative = j.getLong("minNative")
        val sha = j.getString("sha256").lowercase()
        val file = j.getString("file")
        val prefs = prefs(ctx)
        // Example: with builtin 5 and stored 7, a manifest w of 7 returns "none" and 8 continues.
        if (w <= maxOf(builtin(ctx), prefs.getInt("w", 0))) return "none"  // 不会回退到老版本
        if (w == prefs.getInt("bad", 0)) return "none"                     // 这版之前崩过
        if (minNative > nativeCode(ctx)) return "none"                     // 要换壳才能跑
        // The hash format is checked before the hash goes into the signed text.
        if (!Regex("^[0-9a-f]{64}\$").matches(sha)) throw IllegalStateException("清单格式不对")
        if (!Regex("^web/w\\d+\\.json\$").matches(file)) throw IllegalStateException("清单格式不对")

        // The signed text is a fixed first line followed by w, minNative and sha, joined by
        // newlines. file is held only by the pattern above, and the package bytes by the hash
        // below.
        if (!verify("hpl-web\n$w\n$minNative\n$sha", j.getString("sig")))
            throw SecurityException("清单签名不对")

        // file resolves against the manifest's directory: a manifest at <dir>/web.json with file
        // web/w8.json fetches <dir>/web/w8.json.
        val manifestDir = url.substringBeforeLast('/')
        val pack = get("$manifestDir/$file", ua, 16 * 1024 * 1024)
        // hex() yields lowercase, matching the lowercased sha.
        if (hex(MessageDigest.getInstance("SHA-256").digest(pack)) != sha)
            throw SecurityException("代码包校验和不对")

        val meta = JSONObject(String(pack, Charsets.UTF_8))
        // The version inside the package must match the version signed in the manifest.
        if (meta.getInt("w") != w) throw IllegalStateException("代码包版本和清单不一致")
        val files = meta.getJSONObject("files")

        // 解到临时目录再改名 —— 下到一半死掉不能留半截代码。路径逐个核对,以 "/" 开头、
        // 带 ".." 或跑出临时目录的一律拒掉。
        val tmp = File(root(ctx), "tmp"); tmp.deleteRecursively(); tmp.mkdirs()
        // The trailing separator keeps a sibling such as "tmpx" from passing the prefix test.
        val prefix = tmp.canonicalPath + File.separator
        for (name in files.keys()) {
            val f = File(tmp, name)
            if (name.startsWith("/") || name.contains("..") || !f.canonicalPath.startsWith(prefix))
                throw SecurityException("代码包路径不对:$name")
            f.parentFile?.mkdirs()
            // Each value is written as UTF-8 text, so a package carries only text files.
            f.writeText(files.getString(name), Charsets.UTF_8)
        }
        if (!File(tmp, "index.html").isFile) throw IllegalStateException("代码包没有 index.html")

        // Any leftover target is removed first so that renameTo can succeed.
        val target = dir(ctx, w); target.deleteRecursively()
        if (!tmp.renameTo(target)) throw IllegalStateException("代码包放不进去")
        // 新下的这版和正在用的这版留着,其余的清掉。
        root(ctx).listFiles()?.forEach {
            // tmp has already been renamed, so this removes only older or superseded versions.
            if (it.name != "w$w" && it.name != "w$activeW") it.deleteRecursively()
        }

        // Preferences are written last, so any earlier failure leaves the previous record
        // untouched.
        prefs.edit().putInt("w", w).putLong("min", minNative)
            .putString("notes", j.optJSONObject("notes")?.toString() ?: "").apply()
        Log.i(TAG, "代码 w$w 已下载,下次启动或点「立即更新」生效")
        return "ready"
    }

    private fun get(url: String, ua: String, max: Int): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 30_000
        c.useCaches = false  // 不走 HTTP 缓存
        c.setRequestProperty("User-Agent", ua)
        c.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status other than 200 throws; fetch() matches on the "HTTP 404" message text.
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            return c.inputStream.use { inp ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = inp.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each chunk, so up to max plus 16 KiB can be read
                    // before the throw.
                    if (out.size() > max) throw IllegalStateException("太大")
                }
                out.toByteArray()
            }
        } finally { c.disconnect() }
    }

    private fun verify(msg: String, sigB64: String): Boolean = try {
        // Any failure, such as malformed base64 or a bad signature encoding, returns false, which
        // fetch() treats as a bad signature.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT)))
        val s = Signature.getInstance("SHA256withECDSA")
        s.initVerify(key); s.update(msg.toByteArray(Charsets.UTF_8))
        s.verify(Base64.decode(sigB64, Base64.DEFAULT))
    } catch (_: Exception) { false }

    /**
     * Formatter adds 256 to negative bytes, so -1 becomes "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
