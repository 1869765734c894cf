package com.telnefen.vpnpro

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The console's interpreter. Each typed line goes to the handler that owns it: quick commands
 * answer on the caller's thread, network and disk work runs on a worker thread (the Execute*
 * classes) and posts its lines back through [mainHandler]. Screens and VPN changes come back to
 * the caller as actions.
 */
object TerminalEngine {
    val mainHandler = Handler(Looper.getMainLooper())

    /** The pass typed with `owner`, held until the unlock dialog's answers come back. */
    @Volatile
    var pendingOwnerCode: String = ""

    interface TerminalOutputCallback {
        fun onOutput(line: String)
        fun onAction(action: String, extra: String = "")
    }

    fun execute(ctx: Context, raw: String, cb: TerminalOutputCallback) {
        val cmd = raw.trim()
        if (cmd.isEmpty()) return
        // The sniffer claims "hunt" and "show ip" too, so it is asked before anything else.
        val sniff = PacketSnifferCmd.handle(ctx, cmd)
        if (sniff != null) {
            sniff.trimEnd().lines().forEach { cb.onOutput(it) }
            return
        }
        val l = cmd.lowercase(Locale.US)
        val p = cmd.split(Regex("\\s+"))
        val head = p[0].lowercase(Locale.US)
        // Everything after the first word, case kept (URLs, package names, passes).
        val rest = cmd.substringAfter(' ', "").trim()
        val en = LanguageManager.isEnglish(ctx)
        when {
            l == "help" -> {
                cb.onOutput(if (en) "Commands (type one):" else "دستورها:")
                TutorialManager.CMD_LIST.forEach { cb.onOutput("${it.cmd} — ${if (en) it.titleEn else it.titleFa}") }
            }
            l == "clear" -> cb.onAction("clear_log")
            l == "ping all" -> thread(block = ExecutePing(cb))
            l == "my ip" -> thread(block = ExecuteEgressCheck(cb))
            l == "speed test" -> thread(block = ExecuteSpeedTest(cb))
            l == "gates refresh" -> thread(block = ExecuteGatesRefresh(ctx, cb))
            l == "test engine" || l == "test engine heal" -> {
                val heal = l.endsWith("heal")
                thread { AppTestEngine.runFull(ctx, heal, ExecuteLineOutput(cb)) }
            }
            l == "report" -> {
                val f = File(File(ctx.filesDir, "test_reports"), "engine_last.txt")
                cb.onAction("whatsapp_report", if (f.exists()) f.readText() else "")
            }
            l == "rotate box" -> BoxEngine.handle(ctx, listOf("box", "rotate"), ExecuteLineOutput(cb))
            l == "rotate" -> cb.onAction("rotate")
            l == "clean cdn" -> {
                cb.onOutput(if (en) "Flushing DNS · switching to the Emergency CDN edge…" else "پاک‌سازی DNS · رفتن به لبه‌ی CDN اضطراری…")
                cb.onAction("clean_cdn")
            }
            l == "best server" -> cb.onAction("best_server")
            l.startsWith("hard connect") -> when (p.getOrNull(2)?.lowercase(Locale.US)) {
                "on", "off" -> {
                    val on = p[2].equals("on", true)
                    cb.onOutput("Hard connection: ${if (on) "ON" else "OFF"}")
                    cb.onAction("hard_connect_toggle", on.toString())
                }
                else -> cb.onOutput("Usage: hard connect on|off")
            }
            head == "exclude" -> {
                cb.onOutput(SplitTunnelManager.handleCommand(ctx, cmd))
                cb.onAction("split_tunnel_updated")
            }
            head == "scan" -> scan(ctx, p, cb)
            head == "proxy" -> proxy(ctx, p, cb)
            head == "engine" -> when (val e = p.getOrNull(1)?.lowercase(Locale.US)) {
                "vpn", "proxy" -> {
                    ConnectEnginePrefs.set(ctx, e)
                    cb.onOutput(ConnectEnginePrefs.label(ctx, en))
                    cb.onAction("engine_mode")
                }
                else -> cb.onOutput("Usage: engine vpn|proxy")
            }
            l == "tv list" -> LiveTvManager.ALL_CHANNELS.forEach {
                cb.onOutput("${it.number}. ${it.nameEn} · ${it.nameFa}${if (it.isVip) " · VIP" else ""}")
            }
            head == "tv" && p.getOrNull(1).equals("play", true) && p.size > 2 ->
                cb.onAction("tv_play", rest.substringAfter(' ').trim())
            head == "tv" -> cb.onOutput("Usage: tv list | tv play <channel>")
            l == "podcast list" -> PodcastEngine.POPULAR_PODCASTS.forEachIndexed { i, it ->
                cb.onOutput("#${i + 1} ${it.titleFa} · ${it.host}")
            }
            head == "podcast" && p.getOrNull(1).equals("play", true) && p.size > 2 ->
                cb.onAction("podcast_play", rest.substringAfter(' ').trim())
            head == "podcast" -> cb.onOutput("Usage: podcast list | podcast play <name>")
            l == "radio list" -> RadioEngine.STATIONS.forEach { cb.onOutput("${it.emoji} ${it.nameEn} · ${it.nameFa}") }
            head == "radio" && p.getOrNull(1).equals("play", true) && p.size > 2 -> {
                val q = rest.substringAfter(' ').trim()
                val s = RadioEngine.findStation(q)
                if (s == null) cb.onOutput("No station: $q")
                else cb.onAction("radio_play", "${s.streamUrl}|||${s.nameEn}")
            }
            head == "radio" -> cb.onOutput("Usage: radio list | radio play <name>")
            head == "play" -> if (rest.isBlank()) cb.onAction("open_player") else cb.onAction("play_url", rest)
            head == "player" -> cb.onAction("open_player", rest)
            head == "charts" -> cb.onAction("open_charts", rest)
            head == "album" || head == "artist" ->
                if (rest.isBlank()) cb.onOutput("Usage: $head <name>") else cb.onAction("open_charts", "$head:$rest")
            l == "rewards" -> cb.onAction("open_rewards")
            l == "verify" -> cb.onAction("open_verify")
            l == "series" -> cb.onAction("open_series")
            l == "chat" -> cb.onAction("open_vip_chat")
            head == "search" -> cb.onAction("open_search", rest)
            head == "discover" -> cb.onAction("open_discover", rest)
            l == "telegram" || l == "instagram" -> cb.onAction("open_social", l)
            head == "dict" -> if (rest.isBlank()) cb.onAction("open_dict") else thread(block = ExecuteDictLookup(rest, ctx, cb))
            l == "level" -> {
                val rank = UserProgressStore.getRank(ctx)
                val (have, need) = UserProgressStore.xpForNextLevel(ctx)
                cb.onOutput("Level ${UserProgressStore.getLevel(ctx)} · ${rank.icon} ${if (en) rank.titleEn else rank.titleFa}")
                cb.onOutput("XP ${UserProgressStore.getXp(ctx)} · next level $have/$need")
                cb.onOutput("Streak ${UserProgressStore.getStreak(ctx)} · tasks today ${UserProgressStore.doneDailyTasks(ctx).size}")
                if (!UserProgressStore.isPremiumMember(ctx)) cb.onOutput(UserProgressStore.xpBankHint(ctx, en))
            }
            l == "refer code" -> {
                val code = UserProgressStore.myReferralCode(ctx)
                cb.onOutput("Referral code: $code")
                cb.onAction("copy_ref", code)
            }
            l == "dyk" -> DidYouKnowBank.randomPick(3).forEach { cb.onOutput("${it.icon} ${if (en) it.bodyEn else it.bodyFa}") }
            l == "news" || l == "headlines" -> thread(block = ExecuteHeadlines(cb))
            l == "weather" -> thread(block = ExecuteWeather(ctx, AppCityStore.cityName(ctx), cb))
            head == "weather" -> cb.onOutput("Usage: weather (set the city with: city <name>)")
            head == "city" -> if (rest.isBlank()) cb.onOutput("Usage: city <name>") else thread(block = ExecuteCitySearch(rest, cb, ctx))
            l == "secrets" || l == "codes" || l == "phone" -> ctx.startActivity(Intent(ctx, PhoneSecretsActivity::class.java))
            head == "book" -> ctx.startActivity(Intent(ctx, AppBookActivity::class.java).apply {
                if (rest.isNotBlank()) putExtra(AppBookActivity.EXTRA_FILTER, rest)
            })
            head == "box" -> BoxEngine.handle(ctx, p, ExecuteLineOutput(cb))
            head == "owner" -> if (rest.isBlank()) cb.onOutput("Usage: owner <pass>") else {
                pendingOwnerCode = rest
                cb.onAction("ask_owner_unlock")
            }
            head == "role" -> if (p.size < 3) cb.onOutput("Usage: role <name> <pass>") else
                thread(block = ExecuteRoleAction(p[1].lowercase(Locale.US), ctx, p.drop(2).joinToString(" "), cb))
            else -> cb.onOutput("Unknown command: $cmd — type help")
        }
    }

    /** scan auto | scan last | scan <cidr> [ports,comma,separated] */
    private fun scan(ctx: Context, p: List<String>, cb: TerminalOutputCallback) {
        val target = p.getOrNull(1)
        if (target == null) {
            cb.onOutput("Usage: scan auto | scan last | scan <cidr> <ports>")
            return
        }
        val ports = p.getOrNull(2)?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        GreenProxyEngine.scan(
            ctx,
            mode = if (target.equals("auto", true) || target.equals("last", true)) target.lowercase(Locale.US) else target,
            ports = ports.ifEmpty { GreenProxyEngine.lastPorts(ctx) },
            onlyGreen = true,
            autoSave = true,
            onLine = ExecuteLineOutput(cb)
        )
    }

    /** proxy list | proxy run N dns|browser | proxy rotate 1s|1m|1h|off | proxy set host:port */
    private fun proxy(ctx: Context, p: List<String>, cb: TerminalOutputCallback) {
        val sub = p.getOrNull(1)?.lowercase(Locale.US)
        val arg = p.getOrNull(2)
        when {
            sub == "list" -> {
                val greens = GreenProxyEngine.greens(ctx)
                if (greens.isEmpty()) cb.onOutput("No greens saved — run: scan auto")
                greens.forEachIndexed { i, g -> cb.onOutput("#${i + 1} ${g.toGate().ipPort}") }
            }
            sub == "run" && arg != null && p.getOrNull(3)?.lowercase(Locale.US) in setOf("dns", "browser") -> {
                val g = arg.toIntOrNull()?.let { GreenProxyEngine.greens(ctx).getOrNull(it - 1) }
                if (g == null) {
                    cb.onOutput("No green #$arg — see: proxy list")
                    return
                }
                val ipPort = g.toGate().ipPort
                ProxyPrefs.set(ctx, ipPort.substringBeforeLast(':'), ipPort.substringAfterLast(':').toIntOrNull() ?: 0)
                cb.onAction("proxy_run_${p[3].lowercase(Locale.US)}", ipPort)
            }
            sub == "rotate" && arg != null && RotateScheduler.parseInterval(arg) != null -> {
                val ms = RotateScheduler.parseInterval(arg) ?: 0L
                cb.onAction("proxy_rotate_bind")
                if (ms == 0L) RotateScheduler.stop() else RotateScheduler.start(ms)
                cb.onOutput(if (ms == 0L) "Proxy rotate OFF" else "Proxy rotate every $arg")
            }
            sub == "set" && arg != null && arg.substringAfterLast(':', "").toIntOrNull() != null -> {
                ProxyPrefs.set(ctx, arg.substringBeforeLast(':'), arg.substringAfterLast(':').toInt())
                cb.onOutput("Proxy set $arg")
            }
            else -> cb.onOutput("Usage: proxy list | proxy run N dns|browser | proxy rotate 1s|1m|1h|off | proxy set host:port")
        }
    }
}
