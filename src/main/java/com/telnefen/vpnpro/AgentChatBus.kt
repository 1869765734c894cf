/*
 * Relays short pipe-separated chat and control lines between member devices and an owner device
 * over two NtfyRelay topics, and keeps a local inbox in SharedPreferences. Owner-side publish
 * methods attach a 16-hex tag from signGrant to honor, role and wave grants, and member-side
 * polling checks that tag with signOk before applying the grant. pollIncoming reads the agent
 * topic on an owner device and the members topic on any other device. It sends each message
 * through the prefix parsers in a fixed order, then filters the results against a stored seen-id
 * list before appending them to the inbox. notifyNew takes a list such as the one pollIncoming
 * returns and posts a notification for its last line; the poll cursors, the seen list, the inbox
 * and the owner flag all share one preferences file.
 */
package com.telnefen.vpnpro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat: NVCHAT|nick|HONOR|lvl|agentId|text
 * Owner honors: NVHONOR|nick|rank|sig
 * Staff roles: NVROLE|nick|role|sig
 */
object AgentChatBus {

    /**
     * Preferences file and keys: the inbox JSON array, one poll cursor per topic in Unix seconds,
     * the owner flag, and the pipe-joined list of seen ids.
     */
    private const val PREF = "nerd_v_agent_chat_v1"
    private const val KEY_INBOX = "inbox_json"
    private const val KEY_POLL_AGENT = "poll_agent_unix"
    private const val KEY_POLL_MEM = "poll_mem_unix"
    private const val KEY_OWNER = "is_owner"
    private const val KEY_SEEN = "seen_ids"

    /**
     * First field of each pipe-separated line; every parser compares it case-insensitively against
     * parts[0].
     */
    private const val PREFIX_BAN = "NVBAN"
    private const val PREFIX_HOLD = "NVHOLD"
    private const val PREFIX = "NVCHAT"
    private const val PREFIX_HONOR = "NVHONOR"
    private const val PREFIX_ROLE = "NVROLE"
    private const val PREFIX_WAVE = "NVWAVE"

    private const val PREFIX_STAT = "NVSTAT"
    private const val PREFIX_REF = "NVREF"
    private const val PREFIX_ALERT = "NVALERT"

    /**
     * appendInbox trims the stored inbox to this many lines by dropping the oldest first.
     */
    private const val MAX_INBOX = 120
    private const val CHANNEL = "nerd_v_agent_chat"

    /**
     * The owner flag gates the owner publish methods and switches pollIncoming to the agent topic;
     * the poll worker is scheduled after the flag is stored.
     */
    fun markOwner(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_OWNER, true).apply()
        AgentChatPollWorker.schedule(ctx)
    }

    fun isOwner(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_OWNER, false)

    /** Public handle used in chat; falls back to a hashed id when it looks like an e-mail or is empty. */
    fun publicNick(ctx: Context): String {
        // The leading '@' is removed before filtering, so '@ann' becomes 'ann'.
        val handle = UserProfileStore.publicHandle(ctx)
            .trim()
            .removePrefix("@")
        // Keeps letters, digits, '_', '-' and '.', capped at 32 chars; e.g. 'ann lee!' becomes
        // 'annlee'.
        val clean = handle
            .filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
            .take(32)
        // The '@' test uses the unfiltered handle because the filter strips '@'; without it,
        // 'me@x' would pass as 'mex'.
        if (handle.contains("@") || clean.contains("gmail", true)) return fallbackNick(ctx)
        return clean.ifBlank { fallbackNick(ctx) }
    }

    private fun fallbackNick(ctx: Context): String {
        // Takes the first three bytes of SHA-256 over 'chatnick|' plus the machine id, giving six
        // hex chars; the same machine id always yields the same nick.
        val h = MessageDigest.getInstance("SHA-256")
            .digest(("chatnick|" + LicenseStore.machineId(ctx)).toByteArray())
            .take(3)
            .joinToString("") { "%02x".format(it) }
        return "" + h
    }

    fun sendToAgent(ctx: Context, text: String): Boolean {
        // Redaction runs before the trim and the 500-char cap; text that is empty afterwards
        // returns false and nothing is published.
        val msg = NtfyRelay.redactPii(text).trim().take(500)
        if (msg.length < 1) return false
        val nick = publicNick(ctx)
        val honor = MemberTierGate.honorKind(ctx).name
        // The level is clamped to 1..999 so the field parses as an Int in the honor-aware branches
        // of parse.
        val lvl = UserProgressStore.getLevel(ctx).coerceIn(1, 999)
        // Five fields with no agentId slot, matched by the five-part NVCHAT branch of parse on the
        // owner side.
        val line = "$PREFIX|$nick|$honor|$lvl|$msg"
        return NtfyRelay.publishChat("nerd_v_agent_bus_v2", "Agent chat", line)
    }

    fun publishRef(fromHandle: String, newHandle: String): Boolean {
        // Both handles keep only letters, digits and '_', up to 20 chars; e.g. 'a.b!' becomes
        // 'ab', and an empty result becomes 'user' or 'new'. parse turns the line into an INVITE
        // notice.
        val a = fromHandle.filter { it.isLetterOrDigit() || it == '_' }.take(20).ifBlank { "user" }
        val b = newHandle.filter { it.isLetterOrDigit() || it == '_' }.take(20).ifBlank { "new" }
        val line = "$PREFIX_REF|$a|$b"
        return NtfyRelay.publishChat("nerd_v_agent_bus_v2", "Invite", line)
    }

    fun publishRole(ctx: Context, nick: String, role: String): Boolean {
        // Requires both the owner flag and OwnerDeviceLock.canOpenPanel, or returns false before
        // publishing.
        if (!isOwner(ctx) || !OwnerDeviceLock.canOpenPanel(ctx)) return false
        // Lowercased because parseRole lowercases the nick before recomputing the tag, so the
        // signed strings must match exactly.
        val n = nick.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.lowercase().take(32)
        if (n.isBlank()) return false
        // An empty normalized role is sent as 'clear', which matches parseRole mapping a blank
        // role to 'clear' before it verifies the tag.
        val r = MemberRoleStore.normalize(role).ifBlank { "clear" }
        if (r !in listOf("clear", "supporter", "respective", "officer", "elder", "agent", "admin")) return false
        if (n == "*") return false
        // The tag covers exactly the nick and role written into the line, so a receiver can
        // recompute it from the same two fields.
        val sig = signGrant(PREFIX_ROLE, n, r)
        val line = "$PREFIX_ROLE|$n|$r|$sig"
        return NtfyRelay.publishChat("nerd_v_members_bus_v2", "Role", line)
    }

    fun publishHonor(ctx: Context, nick: String, rank: String): Boolean {
        if (!isOwner(ctx) || !OwnerDeviceLock.canOpenPanel(ctx)) return false
        val n = nick.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.lowercase().take(32)
        if (n.isBlank() || n == "*") return false
        // 'svip' is shorthand for 'svip1'; any rank outside the list returns false before anything
        // is published.
        val r = rank.trim().lowercase().let {
            if (it == "svip") "svip1" else it
        }.takeIf { it in listOf("clear", "vip", "svip1", "svip2", "svip3", "svip4", "svip5", "uvip") }
            ?: return false
        val sig = signGrant(PREFIX_HONOR, n, r)
        val line = "$PREFIX_HONOR|$n|$r|$sig"
        val ok = NtfyRelay.publishChat("nerd_v_members_bus_v2", "Honor", line)
        // A signed NVWAVE broadcast follows only when the honor line was published and the rank is
        // svip* or uvip; e.g. 'svip3' gives the label 'SVIP 3'.
        if (ok && (r.startsWith("svip") || r == "uvip")) {
            val label = if (r == "uvip") "UVIP" else "SVIP ${r.takeLast(1)}"
            val wsig = signGrant(PREFIX_WAVE, n, label)
            NtfyRelay.publishChat(
                "nerd_v_members_bus_v2",
                "Congrats",
                "$PREFIX_WAVE|$n|$label|$wsig"
            )
            // The wave is also recorded locally; the result of the wave publish is not checked.
            HonorWave.remember(ctx, n, label)
        }
        return ok
    }

    /**
     * The tag is SHA-256 over key|kind|nick|value, hex-encoded and cut to 16 hex chars (8 bytes).
     * Sender and receiver must pass identical strings or the tags differ.
     */
    private fun signGrant(kind: String, nick: String, value: String): String {
        val key = "GRANT_SIGNING_KEY_PLACEHOLDER"
        val raw = "$key|$kind|$nick|$value"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
    }

    private fun signOk(kind: String, nick: String, value: String, mac: String): Boolean {
        val expect = signGrant(kind, nick, value)
        // A length mismatch fails at once, so any sig that is not exactly 16 chars is rejected.
        if (expect.length != mac.length) return false
        var diff = 0
        // ORs the XOR of every char pair, so the loop visits every char whatever the position of
        // the first difference; diff stays 0 only if all chars match.
        for (i in expect.indices) diff = diff or (expect[i].code xor mac[i].code)
        return diff == 0
    }

    fun publishBan(ctx: Context, nick: String, banned: Boolean): Boolean {
        // Checks only the owner flag; ban lines carry no tag, and member polling skips them.
        if (!isOwner(ctx)) return false
        val n = nick.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '*' }.take(20)
        // A lone '*' passes as the wildcard; any other nick needs at least two chars after
        // filtering and the 20-char cap.
        if (n != "*" && n.length < 2) return false
        return NtfyRelay.publishChat("nerd_v_members_bus_v2", "Ban", "$PREFIX_BAN|$n|${if (banned) "1" else "0"}")
    }

    fun applyIncomingStaffRole(ctx: Context, role: String): Boolean {
        val r = MemberRoleStore.normalize(role)
        // Besides the staff names, an empty normalized role is accepted and stored; any other
        // value returns false and stores nothing.
        if (r !in listOf("", "supporter", "respective", "officer", "elder", "agent", "admin")) return false
        MemberRoleStore.setGrantedRole(ctx, r)
        return true
    }

    fun publishHold(ctx: Context, nick: String): Boolean {
        if (!isOwner(ctx)) return false
        val tag = nick.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' || it == '+' }.take(32)
        if (tag.isBlank()) return false
        // The tag is stored locally before publishing, and both branches of pollIncoming also
        // store received NVHOLD tags through ReservedHolds.remember.
        ReservedHolds.remember(ctx, tag)
        return NtfyRelay.publishChat("nerd_v_members_bus_v2", "Hold", "$PREFIX_HOLD|" + tag)
    }

    fun publishAlert(nick: String, reason: String): Boolean {
        // This line has no tag; on the owner device, pollIncoming turns it into a WATCH line. The
        // reason keeps only letters, digits and '-', up to 40 chars, and defaults to 'tunnel'.
        val n = nick.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(32).ifBlank { "user" }
        val why = reason.filter { it.isLetterOrDigit() || it == '-' }.take(40).ifBlank { "tunnel" }
        return NtfyRelay.publishChat("nerd_v_agent_bus_v2", "Watch", "$PREFIX_ALERT|$n|$why")
    }

    /** Usage reporting is disabled; always returns false. */
    fun publishUsage(ctx: Context): Boolean {
        return false
    }

    /** Owner reply to one member or to everyone ("*"). */
    fun replyToMembers(ctx: Context, text: String, toNick: String = "*"): Boolean {
        if (!isOwner(ctx) || !OwnerDeviceLock.canOpenPanel(ctx)) return false
        val msg = NtfyRelay.redactPii(text).trim().take(500)
        if (msg.isBlank()) return false
        // '*' survives the filter so a broadcast reaches every member; a target that is blank
        // after filtering also falls back to '*'.
        val who = toNick.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '*' }.ifBlank { "*" }
        val honor = MemberTierGate.honorKind(ctx).name
        val lvl = UserProgressStore.getLevel(ctx).coerceIn(1, 999)
        val me = publicNick(ctx)
        // The target sits in the nick slot and the sender's nick in the agentId slot. Member
        // polling filters on the nick and shows agentId as the sender.
        val line = "$PREFIX|$who|$honor|$lvl|$me|$msg"
        return NtfyRelay.publishChat("nerd_v_members_bus_v2", "Agent reply", line)
    }

    fun inbox(ctx: Context): List<AgentChatLine> {
        // Rebuilds the lines from the stored JSON array: entries that are not objects are skipped,
        // and malformed JSON gives an empty list instead of an exception.
        val raw = prefs(ctx).getString(KEY_INBOX, "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                AgentChatLine(
                    id = o.optString("id"),
                    nick = o.optString("nick"),
                    text = o.optString("text"),
                    time = o.optLong("time"),
                    fromMember = o.optBoolean("fromMember", true),
                    honor = o.optString("honor"),
                    level = o.optInt("level", 1),
                    agentId = o.optString("agentId")
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Counts every stored member line; nothing in this object clears them, so the result is the
     * number of member lines still among the last 120.
     */
    fun unreadCount(ctx: Context): Int =
        inbox(ctx).count { it.fromMember }

    fun rememberOutgoing(ctx: Context, text: String, fromMember: Boolean) {
        // Stores a sent message locally with the same redaction and cap used for publishing; blank
        // text is ignored.
        val clean = NtfyRelay.redactPii(text).trim().take(500)
        if (clean.isBlank()) return
        val line = AgentChatLine(
            id = "local-${System.currentTimeMillis()}-${clean.hashCode()}",
            nick = publicNick(ctx),
            text = clean,
            time = System.currentTimeMillis(),
            fromMember = fromMember,
            honor = MemberTierGate.honorKind(ctx).name,
            level = UserProgressStore.getLevel(ctx).coerceIn(1, 999)
        )
        appendInbox(ctx, line)
    }

    /**
     * Synchronized on the object, so concurrent polls cannot read the same cursor and append the
     * same messages twice.
     */
    @Synchronized
    fun pollIncoming(ctx: Context): List<AgentChatLine> {
        // Cursors are kept in Unix seconds; message times are converted separately wherever they
        // are stored.
        val now = System.currentTimeMillis() / 1000L
        val fresh = mutableListOf<AgentChatLine>()

        if (isOwner(ctx)) {
            // On an owner device, stats go to UsageLedger, alerts become WATCH lines and holds are
            // recorded; everything else passes through parse as a member line.
            val last = chatSince(ctx, KEY_POLL_AGENT, now)
            val res = NtfyRelay.pollChat("nerd_v_agent_bus_v2", last)
            // After a failed poll the cursor stays unchanged, so the next poll retries the same
            // window.
            if (!res.ok) return emptyList()
            // The cursor is saved before the loop; the 5-second overlap in rememberChatSince can
            // refetch messages, and the seen check drops those.
            rememberChatSince(ctx, KEY_POLL_AGENT, last, res.messages)
            for (m in res.messages) {
                // Messages titled Owner or Desk are dropped before any prefix check.
                if (skipDeskTitle(m)) continue
                val stat = parseStat(m)
                if (stat != null) {
                    val (nick, up, down) = stat
                    UsageLedger.rememberMember(ctx, nick, up, down)
                    continue
                }
                val alert = parseAlert(m)
                if (alert != null) {
                    val (nick, why) = alert
                    // Without a relay id, the time plus '-alert' is used, so two alerts with the
                    // same time share an id and the seen check drops the second.
                    val id = m.id.ifBlank { "${m.time}-alert" }
                    fresh.add(
                        AgentChatLine(
                            id = id,
                            nick = nick,
                            text = "WATCH · @" + nick + " · " + why,
                            time = if (m.time > 1_000_000_000_000L) m.time else m.time * 1000L,
                            fromMember = true,
                            honor = "NONE",
                            level = 1
                        )
                    )
                    continue
                }
                val hold = parseHold(m)
                if (hold != null) {
                    ReservedHolds.remember(ctx, hold)
                    continue
                }
                parse(m, fromMember = true)?.let { fresh.add(it) }
            }
        } else {
            // On a member device, checks run in this order: hold, ban, wave, honor, role, then
            // plain chat. The first match consumes the message.
            val last = chatSince(ctx, KEY_POLL_MEM, now)
            val res = NtfyRelay.pollChat("nerd_v_members_bus_v2", last)
            if (!res.ok) return emptyList()
            rememberChatSince(ctx, KEY_POLL_MEM, last, res.messages)
            // Lowercased because every grant parser lowercases the nick it returns.
            val me = publicNick(ctx).lowercase()
            for (m in res.messages) {
                if (skipDeskTitle(m)) continue
                val hold = parseHold(m)
                if (hold != null) {
                    ReservedHolds.remember(ctx, hold)
                    continue
                }
                if (parseBan(m) != null) continue // owner control message (not shown in member chat)
                val wave = parseWave(m)
                if (wave != null) {
                    val (nick, label) = wave
                    // A verified wave is recorded and shown on every member device, not only on
                    // the honored member's device.
                    HonorWave.remember(ctx, nick, label)
                    val id = m.id.ifBlank { "${m.time}-wave" }
                    fresh.add(
                        AgentChatLine(
                            id = id,
                            nick = nick,
                            text = "@" + nick + " " + label + "",
                            time = if (m.time > 1_000_000_000_000L) m.time else m.time * 1000L,
                            fromMember = false,
                            honor = "NONE",
                            level = 1
                        )
                    )
                    continue
                }
                val grant = parseHonorGrant(m)
                if (grant != null) {
                    val (nick, rank) = grant
                    // A verified grant for another nick is consumed silently; only the matching
                    // member applies the rank and gets a notice.
                    if (nick == me) {
                        MemberTierGate.applySignedHonor(ctx, rank)
                        val id = m.id.ifBlank { "${m.time}-honor-$rank" }
                        fresh.add(
                            AgentChatLine(
                                id = id,
                                nick = "Owner",
                                text = "HONOR · $rank",
                                time = if (m.time > 1_000_000_000_000L) m.time else m.time * 1000L,
                                fromMember = false,
                                honor = "OWNER",
                                level = 99
                            )
                        )
                    }
                    continue
                }
                val roleGrant = parseRole(m)
                if (roleGrant != null) {
                    val (nick, role) = roleGrant
                    if (nick == me) {
                        // The boolean result is ignored; the notice is added even if the role is
                        // not stored.
                        applyIncomingStaffRole(ctx, role)
                        val id = m.id.ifBlank { "${m.time}-role-$role" }
                        fresh.add(
                            AgentChatLine(
                                id = id,
                                nick = "Owner",
                                text = "ROLE · $role",
                                time = if (m.time > 1_000_000_000_000L) m.time else m.time * 1000L,
                                fromMember = false,
                                honor = "OWNER",
                                level = 99
                            )
                        )
                    }
                    continue
                }
                // On this topic, plain NVCHAT lines are owner replies. The nick slot is the
                // target, so only '*', this member or a blank target is shown, relabelled with the
                // sender from agentId or with 'Agent'.
                parse(m, fromMember = false)?.let { line ->
                    val target = line.nick.lowercase()
                    if (target == "*" || target == me || target.isBlank()) {
                        fresh.add(line.copy(nick = line.agentId.ifBlank { "Agent" }, honor = memberChatHonor(m)))
                    }
                }
            }
        }

        // Ids are deduplicated across polls: each new id is marked seen and appended in order, and
        // only those lines are returned.
        val accepted = mutableListOf<AgentChatLine>()
        for (line in fresh) {
            if (seen(ctx, line.id)) continue
            markSeen(ctx, line.id)
            appendInbox(ctx, line)
            accepted.add(line)
        }
        return accepted
    }

    fun notifyNew(ctx: Context, lines: List<AgentChatLine>) {
        // An empty list posts nothing; otherwise only the last line is shown, under the fixed id
        // 7701, so each call replaces the previous notification.
        if (lines.isEmpty()) return
        ensureChannel(ctx)
        val latest = lines.last()
        // Titles key off the 'INVITE' text built by parse and the 'WATCH' text built in the alert
        // branch; the check is case-sensitive.
        val title = when {
            latest.text.startsWith("INVITE", ignoreCase = false) -> "✉ Invite · ${latest.nick}"
            latest.text.startsWith("WATCH", ignoreCase = false) -> "⚠ Tunnel · ${latest.nick}"
            latest.fromMember -> "@" + latest.nick + " → Agent"
            else -> "Agent · " + latest.nick
        }
        val body = latest.text.take(180)
        val intent = Intent(ctx, VipChatActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            ctx, 7701, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // A SecurityException from notify is swallowed, and so is any exception from the tone, so
        // the caller keeps going.
        try {
            NotificationManagerCompat.from(ctx).notify(7701, notif)
        } catch (_: SecurityException) {
        }
        try {
            TonePack.playNotif(ctx)
        } catch (_: Exception) {
        }
    }

    private fun chatSince(ctx: Context, key: String, now: Long): Long {
        // A missing, non-positive or future cursor falls back to two hours (7200 s) back; e.g.
        // now=10000 with no saved key gives 2800.
        val saved = prefs(ctx).getLong(key, now - 7200L)
        return if (saved > 0L && saved <= now) saved else now - 7200L
    }

    private fun rememberChatSince(ctx: Context, key: String, since: Long, messages: List<NtfyMessage>) {
        // Takes the newest message time in seconds minus 5, never earlier than since; e.g. newest
        // 2000000000000 ms gives 2000000000 s and a cursor of 1999999995. An empty poll keeps
        // since.
        val newest = messages.maxOfOrNull { if (it.time > 1_000_000_000_000L) it.time / 1000L else it.time } ?: since
        val next = (newest - 5L).coerceAtLeast(since)
        prefs(ctx).edit().putLong(key, next).apply()
    }

    private fun skipDeskTitle(m: NtfyMessage): Boolean =
        m.title.trim().let { it.equals("Owner", true) || it.equals("Desk", true) }

    private fun memberChatHonor(m: NtfyMessage): String {
        // Reads the honor from an owner reply only if the last field is a 16-hex tag that verifies
        // over (NVCHAT, nick, honor); otherwise the result is NONE.
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        if (parts.size >= 4 && parts[0].equals(PREFIX, true)) {
            val nick = parts[1].trim()
            val raw = parts[2].trim()
            if (!isHonorToken(raw) || raw.equals("NONE", true)) return "NONE"
            val sig = parts.last().trim().lowercase()
            val signed = parts.size >= 5 && Regex("[0-9a-f]{16}").matches(sig)
            if (!signed) return "NONE"
            return if (signOk(PREFIX, nick, raw, sig)) raw else "NONE"
        }
        return "NONE"
    }

    private fun parseHold(m: NtfyMessage): String? {
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        if (parts.size >= 2 && parts[0].equals(PREFIX_HOLD, true)) {
            // The hold tag is lowercased and capped at 32 chars; a blank tag gives null, so the
            // message falls through to the later parsers.
            return parts[1].trim().lowercase().take(32).takeIf { it.isNotBlank() }
        }
        return null
    }

    private fun parseAlert(m: NtfyMessage): Pair<String, String>? {
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        // Needs at least three parts; any extra fields are ignored.
        if (parts.size >= 3 && parts[0].equals(PREFIX_ALERT, true)) {
            val nick = parts[1].trim().lowercase().take(32)
            val why = parts[2].trim().take(40)
            if (nick.isBlank()) return null
            return nick to why
        }
        return null
    }

    private fun parseStat(m: NtfyMessage): Triple<String, Long, Long>? {
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        if (parts.size >= 4 && parts[0].equals(PREFIX_STAT, true)) {
            val nick = parts[1].trim().lowercase().take(32)
            if (nick.isBlank()) return null
            // A non-numeric byte count becomes 0 instead of rejecting the line.
            return Triple(
                nick,
                parts[2].toLongOrNull() ?: 0L,
                parts[3].toLongOrNull() ?: 0L
            )
        }
        return null
    }

    private fun parseBan(m: NtfyMessage): Pair<String, Boolean>? {
        val raw = NtfyRelay.redactPii(m.message).trim()
        val parts = raw.split('|')
        if (parts.size >= 3 && parts[0].equals(PREFIX_BAN, true)) {
            val nick = parts[1].trim().lowercase().take(24)
            if (nick.isBlank()) return null
            // Only a literal '1' means banned; pollIncoming only checks whether the result is
            // non-null.
            return nick to (parts[2].trim() == "1")
        }
        return null
    }

    private fun parseRole(m: NtfyMessage): Pair<String, String>? {
        val raw = NtfyRelay.redactPii(m.message).trim()
        val parts = raw.split('|')
        if (parts.size >= 4 && parts[0].equals(PREFIX_ROLE, true)) {
            val nick = parts[1].trim().lowercase().take(32)
            val role = MemberRoleStore.normalize(parts[2])
            val sig = parts[3].trim().lowercase()
            if (nick.isBlank() || nick == "*") return null
            // Verifies the tag over the normalized role, with a blank role mapped to 'clear',
            // which mirrors what publishRole signs.
            if (!signOk(PREFIX_ROLE, nick, role.ifBlank { "clear" }, sig)) return null
            return nick to role.ifBlank { "clear" }
        }
        return null
    }

    private fun parseHonorGrant(m: NtfyMessage): Pair<String, String>? {
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        if (parts.size >= 4 && parts[0].equals(PREFIX_HONOR, true)) {
            val nick = parts[1].trim().lowercase().take(32)
            val rank = parts[2].trim().lowercase()
            val sig = parts[3].trim().lowercase()
            // Rank 'owner' is refused before the allow-list check; bare 'svip' is absent because
            // publishHonor rewrites it to 'svip1' before signing.
            if (nick.isBlank() || nick == "*" || rank == "owner") return null
            if (rank !in listOf("vip", "svip1", "svip2", "svip3", "svip4", "svip5", "uvip", "clear")) return null
            if (!signOk(PREFIX_HONOR, nick, rank, sig)) return null
            return nick to rank
        }
        return null
    }

    /** @return (nick, label like "SVIP 2" or "UVIP") */
    private fun parseWave(m: NtfyMessage): Pair<String, String>? {
        val parts = NtfyRelay.redactPii(m.message).trim().split('|')
        if (parts.size >= 4 && parts[0].equals(PREFIX_WAVE, true)) {
            val nick = parts[1].trim().lowercase().take(32)
            // The label is cut to 16 chars before verification, so the tag must cover the cut
            // label; 'SVIP 2' and 'UVIP' both fit.
            val label = parts[2].trim().take(16)
            val sig = parts[3].trim().lowercase()
            if (nick.isBlank() || nick == "*") return null
            if (!signOk(PREFIX_WAVE, nick, label, sig)) return null
            return nick to label
        }
        return null
    }

    fun parseHonor(raw: String): IdHonorBadgeView.Kind {
        // Matches the enum name case-insensitively; blank, 'NONE' or an unknown name gives NONE.
        val s = raw.trim().uppercase()
        if (s.isBlank() || s == "NONE") return IdHonorBadgeView.Kind.NONE
        return try {
            IdHonorBadgeView.Kind.valueOf(s)
        } catch (_: Exception) {
            IdHonorBadgeView.Kind.NONE
        }
    }

    private fun isHonorToken(raw: String): Boolean {
        // parse uses this test to tell the honor-aware NVCHAT forms from the plain three-part
        // form.
        val s = raw.trim().uppercase()
        if (s == "NONE") return true
        return try {
            IdHonorBadgeView.Kind.valueOf(s)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun parse(m: NtfyMessage, fromMember: Boolean): AgentChatLine? {
        val raw = NtfyRelay.redactPii(m.message).trim()
        if (raw.isBlank()) return null

        val nick: String
        val honor: String
        val level: Int
        val agentId: String
        val body: String

        val parts = raw.split('|')
        // Branches are tried in order, so NVREF and NVROLE match before any NVCHAT form, and the
        // six-part form is tried before the five-part form.
        when {
            parts.size >= 3 && parts[0].equals(PREFIX_REF, true) -> {
                nick = parts[1].trim().ifBlank { "user" }.take(24)
                // Rejoins the rest with '|' so a handle that contains pipes stays whole.
                val newHandle = parts.drop(2).joinToString("|").trim().ifBlank { "new" }.take(24)
                honor = ""
                level = 1
                agentId = ""
                body = "INVITE · @$newHandle via @$nick"
            }
            // Becomes a ROLE notice without a tag check; on member devices, verified roles are
            // consumed earlier by parseRole.
            parts.size >= 3 && parts[0].equals(PREFIX_ROLE, true) -> {
                nick = parts[1].trim().ifBlank { "member" }.take(24)
                honor = "OWNER"
                level = 99
                agentId = ""
                body = "ROLE · ${parts[2].trim().take(20)}"
            }
            // NVCHAT|nick|HONOR|lvl|agentId|text  OR  NVCHAT|nick|HONOR|lvl|text
            parts.size >= 6 && parts[0].equals(PREFIX, true) &&
                isHonorToken(parts[2]) && parts[3].toIntOrNull() != null -> {
                nick = parts[1].trim().ifBlank { "member" }.take(24)
                honor = parts[2].trim()
                level = parts[3].toIntOrNull()?.coerceIn(1, 999) ?: 1
                agentId = parts[4].trim().take(32)
                body = parts.drop(5).joinToString("|").trim()
            }
            parts.size >= 5 && parts[0].equals(PREFIX, true) &&
                isHonorToken(parts[2]) && parts[3].toIntOrNull() != null -> {
                nick = parts[1].trim().ifBlank { "member" }.take(24)
                honor = parts[2].trim()
                level = parts[3].toIntOrNull()?.coerceIn(1, 999) ?: 1
                agentId = ""
                body = parts.drop(4).joinToString("|").trim()
            }
            // Used when fields 2 and 3 are not an honor token and an Int level; everything after
            // the nick becomes the body.
            parts.size >= 3 && parts[0].equals(PREFIX, true) -> {
                nick = parts[1].trim().ifBlank { "member" }.take(24)
                honor = ""
                level = 1
                agentId = ""
                body = parts.drop(2).joinToString("|").trim()
            }
            else -> return null
        }
        // A line with an empty body gives null and is skipped.
        if (body.isBlank()) return null
        // Without a relay id, a hash of the time and the body is used, so identical text at the
        // same time gives one id.
        val id = m.id.ifBlank { "${(m.time.toString() + "-" + body).hashCode()}" }
        return AgentChatLine(
            id = id,
            nick = nick,
            text = body.take(500),
            time = if (m.time > 1_000_000_000_000L) m.time else m.time * 1000L,
            fromMember = fromMember,
            honor = honor,
            level = level,
            agentId = agentId
        )
    }

    private fun seen(ctx: Context, id: String): Boolean {
        // Splits the stored pipe-joined ids and looks for an exact match.
        val set = (prefs(ctx).getString(KEY_SEEN, "") ?: "").split('|')
        return set.any { it == id }
    }

    private fun markSeen(ctx: Context, id: String) {
        val list = (prefs(ctx).getString(KEY_SEEN, "") ?: "").split('|').filter { it.isNotBlank() }.toMutableList()
        list.add(id)
        // Keeps only the newest 400 ids, so an older id that is delivered again would be accepted
        // again.
        while (list.size > 400) list.removeAt(0)
        prefs(ctx).edit().putString(KEY_SEEN, list.joinToString("|")).apply()
    }

    private fun appendInbox(ctx: Context, line: AgentChatLine) {
        // Rewrites the whole JSON array on every append and drops the oldest lines beyond
        // MAX_INBOX.
        val cur = inbox(ctx).toMutableList()
        cur.add(line)
        while (cur.size > MAX_INBOX) cur.removeAt(0)
        val arr = JSONArray()
        for (x in cur) {
            arr.put(
                JSONObject()
                    .put("id", x.id)
                    .put("nick", x.nick)
                    .put("text", x.text)
                    .put("time", x.time)
                    .put("fromMember", x.fromMember)
                    .put("honor", x.honor)
                    .put("level", x.level)
                    .put("agentId", x.agentId)
            )
        }
        prefs(ctx).edit().putString(KEY_INBOX, arr.toString()).apply()
    }

    fun ensureChannel(ctx: Context) {
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so changing the name or importance here does not
        // update a channel that is already installed.
        if (mgr.getNotificationChannel(CHANNEL) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Agent chat", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Chat with Agent — member messages"
                enableVibration(true)
            }
        )
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
