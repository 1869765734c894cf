/*
 * Keeps Silver, Gold and Diamond balances in private SharedPreferences, storing an HMAC-SHA256
 * over the three values on every write so that each read can reject edited numbers. Every public
 * operation goes through readVerified, which first runs the one-time migration and then recomputes
 * the signature with a key derived from the device's machine id and signing certificate. Mutations
 * work from that verified triple and pass the new values to writeAll, which clamps them, signs
 * them and prepends a ledger line in one apply. Conversions move value up a tier at a fixed 100:1
 * ratio.
 */
package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Coin balances stored in SharedPreferences and signed with an HMAC bound to the device.
 *
 * Currencies:
 * - Silver(s)
 * - Gold(g)
 * - Diamond(d)
 *
 * Conversion:
 * - 100 Silver = 1 Gold
 * - 100 Gold   = 1 Diamond
 */
object CoinStore {
    private const val PREF = "nerd_v_coins_v2"
    private const val KEY_SILVER = "silver"
    private const val KEY_GOLD = "gold"
    private const val KEY_DIAMOND = "diamond"
    private const val KEY_SIG = "sig"
    private const val KEY_LEDGER = "ledger"
    private const val KEY_MIGRATED = "migrated_v1"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The HMAC key is the SHA-256 of the joined identity string, so a change of machine id or
     * certificate hash makes stored signatures fail and balances read as zero. Without a
     * certificate hash, the literal "debug" is used.
     */
    private fun secret(ctx: Context): ByteArray {
        val mid = LicenseStore.machineId(ctx)
        val fp = AppIntegrity.signingCertSha256(ctx) ?: "debug"
        val key = "COIN_SALT_PLACEHOLDER|$mid|$fp"
        return MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
    }

    private fun sign(ctx: Context, s: Long, g: Long, d: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret(ctx), "HmacSHA256"))
        // The "v2" prefix and pipe layout must match exactly between writeAll and readVerified, or
        // verification fails.
        val data = "v2|$s|$g|$d".toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP)
    }

    private fun migrateIfNeeded(ctx: Context) {
        val p = prefs(ctx)
        if (p.getBoolean(KEY_MIGRATED, false)) return
        val old = ctx.getSharedPreferences("nerd_v_coins_v1", Context.MODE_PRIVATE)
        val oldBal = old.getLong("bal", 0L)
        val oldSig = old.getString("sig", "") ?: ""
        // A legacy balance is carried into Silver only when it is positive and has a non-blank
        // signature; otherwise the store starts at zero.
        val s = if (oldBal > 0L && oldSig.isNotBlank()) oldBal.coerceAtLeast(0L) else 0L
        writeAll(ctx, s, 0L, 0L, "migrate_v1")
        p.edit().putBoolean(KEY_MIGRATED, true).apply()
    }

    private fun readVerified(ctx: Context): Triple<Long, Long, Long> {
        migrateIfNeeded(ctx)
        val p = prefs(ctx)
        val s = p.getLong(KEY_SILVER, 0L)
        val g = p.getLong(KEY_GOLD, 0L)
        val d = p.getLong(KEY_DIAMOND, 0L)
        val sig = p.getString(KEY_SIG, "") ?: ""
        // A store that was never written has no signature, so it is treated as empty rather than
        // tampered.
        if (s == 0L && g == 0L && d == 0L && sig.isBlank()) return Triple(0L, 0L, 0L)
        val expected = sign(ctx, s, g, d)
        // A mismatch yields zeros for all three tiers, but the stored values stay until the next
        // write replaces them.
        return if (sig == expected) Triple(s.coerceAtLeast(0L), g.coerceAtLeast(0L), d.coerceAtLeast(0L)) else Triple(0L, 0L, 0L)
    }

    private fun writeAll(ctx: Context, s: Long, g: Long, d: Long, note: String) {
        val ss = s.coerceAtLeast(0L)
        val gg = g.coerceAtLeast(0L)
        val dd = d.coerceAtLeast(0L)
        val p = prefs(ctx)
        val ledger = p.getString(KEY_LEDGER, "") ?: ""
        val line = "${System.currentTimeMillis()}|$note|S$ss|G$gg|D$dd"
        // New entries go first, so keeping 5000 characters drops the oldest history, and the cut
        // can fall mid-line.
        val newLedger = (line + "\n" + ledger).take(5000)
        p.edit()
            .putLong(KEY_SILVER, ss)
            .putLong(KEY_GOLD, gg)
            .putLong(KEY_DIAMOND, dd)
            .putString(KEY_SIG, sign(ctx, ss, gg, dd))
            .putString(KEY_LEDGER, newLedger)
            .putBoolean(KEY_MIGRATED, true)
            .apply()
    }

    // balance == Silver
    fun balance(ctx: Context): Long = silver(ctx)
    fun silver(ctx: Context): Long = readVerified(ctx).first
    fun gold(ctx: Context): Long = readVerified(ctx).second
    fun diamond(ctx: Context): Long = readVerified(ctx).third

    fun summary(ctx: Context): String {
        val (s, g, d) = readVerified(ctx)
        return "Ag $s  Au $g  Dia $d"
    }

    fun credit(ctx: Context, amount: Int, reason: String): Long {
        // A non-positive amount writes nothing and only reports the current Silver balance.
        if (amount <= 0) return silver(ctx)
        val (s, g, d) = readVerified(ctx)
        val ns = s + amount
        writeAll(ctx, ns, g, d, "credit_silver:$reason:+$amount")
        return ns
    }

    fun creditGold(ctx: Context, amount: Int, reason: String): Long {
        if (amount <= 0) return gold(ctx)
        val (s, g, d) = readVerified(ctx)
        val ng = g + amount
        writeAll(ctx, s, ng, d, "credit_gold:$reason:+$amount")
        return ng
    }

    fun creditDiamond(ctx: Context, amount: Int, reason: String): Long {
        if (amount <= 0) return diamond(ctx)
        val (s, g, d) = readVerified(ctx)
        val nd = d + amount
        writeAll(ctx, s, g, nd, "credit_diamond:$reason:+$amount")
        return nd
    }

    fun spend(ctx: Context, amount: Int, reason: String): Boolean {
        // A non-positive amount counts as a successful spend without writing.
        if (amount <= 0) return true
        val (s, g, d) = readVerified(ctx)
        // Insufficient funds return false and leave the store untouched. For example, 40 Silver
        // against an amount of 50 fails.
        if (s < amount) return false
        writeAll(ctx, s - amount, g, d, "spend_silver:$reason:-$amount")
        return true
    }

    fun spendGold(ctx: Context, amount: Int, reason: String): Boolean {
        if (amount <= 0) return true
        val (s, g, d) = readVerified(ctx)
        if (g < amount) return false
        writeAll(ctx, s, g - amount, d, "spend_gold:$reason:-$amount")
        return true
    }

    fun spendDiamond(ctx: Context, amount: Int, reason: String): Boolean {
        if (amount <= 0) return true
        val (s, g, d) = readVerified(ctx)
        if (d < amount) return false
        writeAll(ctx, s, g, d - amount, "spend_diamond:$reason:-$amount")
        return true
    }

    /** 100 Silver = 1 Gold */
    fun convertSilverToGold(ctx: Context, goldWanted: Int): Pair<Boolean, String> {
        // Requests below 1 become 1. For example, goldWanted 3 needs 300 Silver, so 450 Silver and
        // 2 Gold become 150 Silver and 5 Gold.
        val g = goldWanted.coerceAtLeast(1)
        val needS = 100L * g
        val (s, ga, d) = readVerified(ctx)
        if (s < needS) return false to "need $needS Silver"
        writeAll(ctx, s - needS, ga + g, d, "convert_s2g:$g")
        return true to "+$g Gold"
    }

    /** 100 Gold = 1 Diamond */
    fun convertGoldToDiamond(ctx: Context, diaWanted: Int): Pair<Boolean, String> {
        val dia = diaWanted.coerceAtLeast(1)
        // The cost is computed as a Long, so 100 times a large Int cannot overflow the comparison.
        val need = 100L * dia
        val (s, g, d) = readVerified(ctx)
        if (g < need) return false to "need $need Gold"
        writeAll(ctx, s, g - need, d + dia, "convert_g2d:$dia")
        return true to "+$dia Diamond"
    }

    fun ownerGrant(ctx: Context, amount: Int, masterPass: String): Pair<Boolean, String> {
        return if (masterPass == "MASTER_PASS_PLACEHOLDER") {
            // The grant is clamped to 1..1,000,000 and goes through credit, so it is signed and
            // logged like any other Silver credit.
            val b = credit(ctx, amount.coerceIn(1, 1_000_000), "owner_grant")
            true to "Silver now: $b"
        } else false to "Master Pass invalid"
    }
}
