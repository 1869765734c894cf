/*
 * Builds the wallet dialog for the signed-in member: a header line filled from the server profile,
 * fixed coin actions, and extra rows for support staff, the owner and members allowed a special
 * ID. Every network call runs on a plain background Thread through SiteAccount or ServerPlan, and
 * every view change, dialog or toast is posted back with runOnUiThread. Most actions chain small
 * dialogs: askPerson, askEmail or askCoin collect input, confirm asks once more, then runPost or
 * showPost sends a JSON body and reports the server's "detail" text. No coin amounts are computed
 * here; counts typed by the user are passed to server paths as they are.
 */
package com.telnefen.vpnpro

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Wallet screen. Coins live on the server; the phone only shows the
 * balance and sends requests.
 */
object CoinWalletHub {
  fun show(act: Activity) {
    // The language flag is read once when the wallet opens, and every label built below captures
    // that value.
    val en = LanguageManager.isEnglish(act)
    // box is the dialog's only content view; the static notes and buttons added later in this
    // method are added synchronously, so they sit above any rows the fetch thread adds.
    val box = LinearLayout(act).apply {
      orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0B1622.toInt()); setPadding(40, 28, 40, 28)
    }
    val line = TextView(act).apply {
      text = if (en) "Server wallet…" else "کیف سرور…"
      setTextColor(0xFF7EC8FF.toInt()); textSize = 14f; setTypeface(typeface, Typeface.BOLD)
    }
    box.addView(line)
    // The balance fetch runs off the main thread, and every view change goes back through
    // runOnUiThread. The wallet dialog at the end is shown at once with the placeholder text. Views added
    // here are appended after all the buttons added below, so staff, owner and special-ID rows
    // always end up at the bottom.
    Thread {
      // fetchMe blocks this worker thread; a null result leads to the sign-in text instead of a
      // balance.
      val me = SiteAccount.fetchMe(act)
      act.runOnUiThread {
        if (me == null) {
          line.text = if (en) "Sign in on accounts.example. This phone cannot mint coins."
            else "از accounts.example وارد شو. این گوشی نمی‌تواند سکه بسازد."
        } else {
          val c = me.optJSONObject("coins")
          val tick = if (me.optBoolean("verified")) " ✓" else ""
          // Each count falls back to 0 both when "coins" is missing (the safe call gives null) and
          // when a key is absent (optLong defaults to 0), so {"gold":3} shows "Bz 0  Ag 0  Au 3
          // Dia 0".
          val bz = c?.optLong("bronze") ?: 0L
          val ag = c?.optLong("silver") ?: 0L
          val au = c?.optLong("gold") ?: 0L
          val dia = c?.optLong("diamond") ?: 0L
          // Four lines replace the placeholder: name with an optional tick, days left, the four
          // counts, and the fixed price note.
          line.text =
            "@" + me.optString("username") + tick + "\n" +
              (if (en) "days " else "روز ") + me.optInt("days_left") + "\n" +
              "Bz " + bz + "  Ag " + ag + "  Au " + au + "  Dia " + dia + "\n" +
              (if (en) "Bronze 10 · Silver 100 · Gold 1000 toman. Diamond has no price."
                else "برنز ۱۰ · نقره ۱۰۰ · طلا ۱۰۰۰ تومان. الماس قیمت ندارد.")
          // Staff tools for the owner and supporters.
          if (me.optBoolean("owner") || me.optString("staff") == "supporter") {
            // The gate passes when the owner flag is set or the staff string is exactly
            // "supporter"; any other staff value gets no support rows.
            box.addView(note(act, if (en) "Support tools" else "ابزار پشتیبانی"))
            box.addView(action(act, if (en) "Lookup user / connection status" else "جستجوی عضو / وضعیت اتصال") {
              askPerson(act, en) { who -> lookup(act, en, who) }
            })
            box.addView(action(act, "Member search / جستجوی عضو") {
              // Re-reads the language at tap time rather than using the flag captured when the
              // wallet opened.
              val en = LanguageManager.isEnglish(act)
              val q = EditText(act).apply { hint = if (en) "email or @username" else "ایمیل یا آیدی عضو" }
              AlertDialog.Builder(act).setTitle(if (en) "Search" else "جستجو").setView(q)
                .setPositiveButton(if (en) "Search" else "جستجو") { _, _ ->
                  val query = q.text.toString().trim()
                  // Queries shorter than 2 characters after trimming close the dialog without
                  // sending anything.
                  if (query.length < 2) return@setPositiveButton
                  Thread {
                    val r = SiteAccount.post(act, "/api/staff/find-users", JSONObject().put("query", query))
                    val arr = r?.optJSONArray("items"); val sb = StringBuilder()
                    // A null reply, a missing "items" array and an empty one all end in the same
                    // "No match." text.
                    if (arr != null && arr.length() > 0) {
                      for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped without a line.
                        val o = arr.optJSONObject(i) ?: continue
                        sb.append("@").append(o.optString("username"))
                        // Email is shown only when non-blank, while style and plan_mode are always
                        // appended, even when empty.
                        val em = o.optString("email", "")
                        if (em.isNotBlank()) sb.append(" · ").append(em)
                        sb.append(" · ").append(o.optString("style")).append(" · ").append(o.optString("plan_mode")).append("\n")
                      }
                    } else sb.append(if (en) "No match.\n" else "پیدا نشد.\n")
                    act.runOnUiThread { AlertDialog.Builder(act).setTitle(if (en) "Results" else "نتایج").setMessage(sb.toString().trim())
                      .setPositiveButton(if (en) "Open" else "باز", null).show() }
                  }.start()
                }
                .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
            })
            box.addView(action(act, if (en) "Activate 30-day plan" else "فعال کردن طرح ۳۰ روز") {
              askPerson(act, en) { who ->
                confirm(act, en, if (en) "Activate a 30-day plan for @$who?" else "طرح ۳۰ روز برای $who فعال شود؟") {
                  // The chosen name goes in the "email" field with a fixed code, style, 30 days
                  // and zero for fup_gb and speed_mbps; runPost shows the reply as a toast.
                  runPost(act, "/api/invite/redeem", JSONObject().put("code", "STAFF").put("email", who).put("style", "hub").put("days", 30).put("fup_gb", 0.0).put("speed_mbps", 0))
                }
              }
            })
            // Ban and Unban have no confirm step: the name dialog's Next button posts directly.
            box.addView(action(act, "Ban") { askPerson(act, en) { who -> runPost(act, "/api/admin/ban", JSONObject().put("email", who)) } })
            box.addView(action(act, if (en) "Unban" else "برداشتن Ban") { askPerson(act, en) { who -> runPost(act, "/api/admin/unban", JSONObject().put("email", who)) } })
          }
          // An owner also passes the staff gate above, so owner rows are appended after the
          // support rows.
          if (me.optBoolean("owner")) {
            box.addView(action(act, if (en) "Owner reports" else "گزارش‌ها") {
              showDesk(act, en)
            })
            box.addView(note(act, if (en) "Special ID (Owner only)" else "آیدی ویژه (فقط Owner)"))
            // Grant and revoke take a shape-checked, lowercased email, and showPost shows the
            // result in a dialog rather than a toast.
            box.addView(action(act, if (en) "Open special ID for an email" else "باز کردن آیدی ویژه") {
              askEmail(act, en) { email ->
                showPost(act, en, "/api/owner/id-unlock/grant", JSONObject().put("email", email))
              }
            })
            box.addView(action(act, if (en) "Close special ID" else "بستن آیدی ویژه") {
              askEmail(act, en) { email ->
                showPost(act, en, "/api/owner/id-unlock/revoke", JSONObject().put("email", email))
              }
            })
            box.addView(action(act, if (en) "Special ID list" else "لیست آیدی ویژه") {
              showIdList(act, en)
            })
          }
        }
        // A null profile never counts as unlocked. The owner is excluded from the site unlock. The
        // phone-side unlock is checked on its own and also decides which claim path askSpecialId
        // uses.
        val siteUnlocked = me != null && me.optBoolean("id_unlock") && !me.optBoolean("owner")
        // Read on the worker thread next to the fetch; either flag alone shows the button.
        val phoneUnlocked = ServerPlan.idUnlocked(act)
        if (siteUnlocked || phoneUnlocked) {
          box.addView(action(act, if (en) "👑 Make my special ID" else "👑 ساخت آیدی ویژه") {
            // When the phone flag is set, the claim goes through ServerPlan even if the site flag
            // is also true.
            askSpecialId(act, en, phoneUnlocked)
          })
        }
      }
    }.start()
    // These notes and the buttons below are added before the fetch finishes, so they show at once.
    box.addView(note(act, if (en) "Coins live on the server. This phone cannot mint them or spend a local copy."
      else "سکه فقط روی سرور است. این گوشی نمی‌تواند سکه بسازد یا موجودی محلی را خرج کند."))
    box.addView(note(act, if (en) "Buy coins from support. Charge the plan with coins. Gift coins, or send a live gift. A gift can charge volume, or become cash. The app keeps 20%."
      else "سکه را از پشتیبانی بخر. با سکه شارژ کن. سکه هدیه بده، یا هدیهٔ لایو بفرست. هدیه می‌شود حجم، یا پول نقد. اپ ۲۰٪ برمی‌دارد."))
    // Buy runs askCoin, then confirm, then asks the server to credit; no payment happens in the
    // app.
    box.addView(action(act, if (en) "Buy coins" else "خرید سکه") { askCoin(act, en) { coin, n ->
      confirm(act, en, (if (en) "Buy $n $coin coins? Payment is by cash, not through the app." else "$n سکه $coin خریده شود؟ پرداخت با پول است، نه در اپ.")) {
        runPost(act, "/api/coins/credit-phone", JSONObject().put("coin", coin).put("amount", n))
      }
    } })
    box.addView(action(act, if (en) "Charge with coins" else "شارژ با سکه") { askCoin(act, en) { coin, n ->
      confirm(act, en, (if (en) "Pay the plan with $n $coin coins?" else "$n سکه $coin، برای طرح خرج شود؟")) {
        runPost(act, "/api/plan/pay", JSONObject().put("coin", coin).put("amount", n))
      }
    } })
    box.addView(action(act, if (en) "Gift coins" else "هدیهٔ سکه") {
      // Gift chains three dialogs (name, coin and count, confirm) and sends the name without its
      // leading @ as "to".
      askPerson(act, en) { who ->
        askCoin(act, en) { coin, n ->
          confirm(act, en, (if (en) "Give $n $coin coins to @$who?" else "$n سکه $coin به $who هدیه شود؟")) {
            runPost(act, "/api/coins/gift", JSONObject().put("to", who).put("coin", coin).put("amount", n))
          }
        }
      }
    })
    box.addView(action(act, if (en) "Live gift" else "هدیهٔ لایو") {
      askPerson(act, en) { who ->
        val amt = EditText(act).apply { hint = if (en) "Gift value in tomans" else "ارزش هدیه بر حسب تومان"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(act).setTitle((if (en) "Send live gift to @" else "ارسال هدیهٔ لایو به ") + who).setView(amt)
          .setPositiveButton(if (en) "Send" else "بفرست") { _, _ ->
            val tomans = amt.text.toString().toLongOrNull() ?: 0L
            if (tomans <= 0) return@setPositiveButton
            // The confirm text states that only the server changes; nothing local is updated after
            // the post.
            confirm(act, en, (if (en) "Send a live gift of $tomans tomans to @$who? The server raises the exact monthly payment entitlement. Your local wallet display does not change." else "هدیهٔ لایوی به ارزش $tomans تومان به $who بفرستی؟ سرور استحقاق هدیهٔ ماهانهٔ دقیق را بالا می‌برد. موجودی محلی کیف پولت تغییر نمی‌کند.")) {
              runPost(act, "/api/gift/send-live", JSONObject().put("to", who).put("tomans", tomans))
            }
          }.setNegativeButton(if (en) "Cancel" else "لغو", null).show()
      }
    })
    box.addView(action(act, if (en) "Gift to volume" else "هدیه به حجم") {
      // Reads the language again when tapped, like the member search.
      val en = LanguageManager.isEnglish(act)
      askCoin(act, en) { coin, n ->
        confirm(act, en, (if (en) "Gift $n $coin coins to volume?" else "$n سکه $coin به حجم هدیه شود؟")) {
          // The coin type and count go as they are; the server decides how much volume they
          // become.
          runPost(act, "/api/coins/gift-to-volume", JSONObject().put("coin", coin).put("amount", n))
        }
      }
    })
    box.addView(action(act, if (en) "Cash, app keeps 20%" else "پول نقد، ۲۰٪ مال اپ") {
      val en = LanguageManager.isEnglish(act)
      // The count is parsed with toIntOrNull when Convert is tapped, so text over Int.MAX_VALUE
      // counts as 0 and is dropped.
      val amt = EditText(act).apply { hint = if (en) "Coins" else "تعداد سکه"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
      AlertDialog.Builder(act).setTitle(if (en) "Cash conversion" else "تبدیل به پول نقد").setView(amt)
        .setPositiveButton(if (en) "Convert" else "تبدیل") { _, _ ->
          val n = amt.text.toString().toIntOrNull() ?: 0; if (n <= 0) return@setPositiveButton
          confirm(act, en, (if (en) "Convert $n coins to cash? The app keeps 20%, or coins you earned as a supporter." else "$n سکه به پول نقد تبدیل شود؟ از هر چه کسب کرده‌ای ۲۰٪ برای اپ برداشت می‌شود یا سکه‌های هدیه‌ای پشتیبانان. تبدیل قطعی است.")) {
            runPost(act, "/api/wallet/convert", JSONObject().put("coins", n))
          }
        }.setNegativeButton(if (en) "Cancel" else "لغو", null).show()
    })
    // Shown right away with the placeholder header; the fetch thread fills it in later.
    AlertDialog.Builder(act).setTitle(if (en) "Wallet" else "کیف پول").setView(box)
      .setPositiveButton(if (en) "Close" else "بستن", null).show()
  }

  /**
   * Plain text row used as a section label or notice.
   */
  private fun note(act: Activity, text: String) = TextView(act).apply {
    setText(text); setTextColor(0xFFD7E3EE.toInt()); textSize = 13f; setPadding(0, 8, 0, 8)
  }

  /**
   * A bold gold TextView stands in for a button; the click runs on the UI thread, and any network
   * work it starts makes its own Thread.
   */
  private fun action(act: Activity, label: String, click: () -> Unit) = TextView(act).apply {
    text = label; setTextColor(0xFFFFD700.toInt()); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
    setPadding(0, 14, 0, 14); setOnClickListener { click() }
  }

  /** Asks for a member name, without the leading @. */
  fun askPerson(act: Activity, en: Boolean, then: (String) -> Unit) {
    // Both the title and the hint are localized from the caller's flag.
    val q = EditText(act).apply { hint = if (en) "@username" else "آیدی عضو" }
    AlertDialog.Builder(act).setTitle(if (en) "Who" else "برای کی").setView(q)
      .setPositiveButton(if (en) "Next" else "بعدی") { _, _ ->
        val who = q.text.toString().trim().removePrefix("@")
        // Trims, then drops one leading @; names shorter than 2 are ignored with no message, so
        // "@ab" passes as "ab" and "@a" does nothing.
        if (who.length >= 2) then(who)
      }
      .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
  }

  /** Asks for a member email and checks its shape. */
  fun askEmail(act: Activity, en: Boolean, then: (String) -> Unit) {
    // The email input type only changes the keyboard; the real check runs on Next.
    val q = EditText(act).apply { hint = if (en) "member email" else "ایمیل عضو"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
    AlertDialog.Builder(act).setTitle(if (en) "Email" else "ایمیل").setView(q)
      .setPositiveButton(if (en) "Next" else "بعدی") { _, _ ->
        val email = q.text.toString().trim().lowercase()
        if (email.contains("@") && email.length in 5..120) then(email)
        else Toast.makeText(act, if (en) "Write a real email" else "ایمیل درست بنویس", Toast.LENGTH_LONG).show()
      }
      .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
  }

  /** Posts to the site and shows the server's answer in a dialog. */
  fun showPost(act: Activity, en: Boolean, path: String, body: JSONObject) {
    Thread {
      val r = SiteAccount.post(act, path, body)
      // Message order: a non-blank "detail", else the sign-in text for a null reply, else "Done";
      // so {"ok":true} shows "Done".
      val msg = r?.optString("detail")?.ifBlank { null } ?: if (r == null) (if (en) "Sign in on the site first" else "اول از سایت وارد شو") else (if (en) "Done" else "انجام شد")
      act.runOnUiThread {
        AlertDialog.Builder(act).setTitle(if (en) "Special ID" else "آیدی ویژه").setMessage(msg)
          .setPositiveButton(if (en) "Close" else "بستن", null).show()
      }
    }.start()
  }

  /**
   * Loads the special-ID list on a worker thread and shows it as plain text lines.
   */
  fun showIdList(act: Activity, en: Boolean) {
    Thread {
      val r = SiteAccount.get(act, "/api/owner/id-unlock")
      val arr = r?.optJSONArray("items")
      val body = when {
        r == null -> if (en) "Sign in on the site first" else "اول از سایت وارد شو"
        // A reply with no "items" array shows its detail, or "Not allowed" if that is blank.
        arr == null -> r.optString("detail").ifBlank { if (en) "Not allowed" else "اجازه نیست" }
        arr.length() == 0 -> if (en) "Nobody yet." else "هنوز کسی نیست."
        else -> StringBuilder().let { sb ->
          for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            sb.append("@").append(o.optString("username"))
            sb.append(" · ").append(o.optString("email"))
            // "since" is treated as epoch seconds; 0 or a missing value shows "-".
            sb.append(" · ").append(day(o.optLong("since"))).append("\n")
          }; sb.toString()
        }
      }
      act.runOnUiThread {
        AlertDialog.Builder(act).setTitle(if (en) "Special ID list" else "لیست آیدی ویژه").setMessage(body)
          .setPositiveButton(if (en) "Close" else "بستن", null).show()
      }
    }.start()
  }

  /**
   * Asks for a special ID, checks it with a dry run, then asks before
   * taking it.
   */
  fun askSpecialId(act: Activity, en: Boolean, viaPhone: Boolean) {
    // The hint lists the allowed characters, but only the trimmed, non-blank check below runs
    // here. The server's dry run decides the rest.
    val q = EditText(act).apply { hint = if (en) "new ID (1-32: a-z 0-9 _ . - +)" else "آیدی جدید (۱ تا ۳۲: a-z 0-9 _ . - +)" }
    // Nothing is sent until Check; blank input closes the dialog quietly.
    AlertDialog.Builder(act).setTitle(if (en) "👑 Special ID" else "👑 آیدی ویژه").setView(q)
      .setPositiveButton(if (en) "Check" else "بررسی") { _, _ ->
        val want = q.text.toString().trim().removePrefix("@")
        if (want.isBlank()) return@setPositiveButton
        Thread {
          // The first call is a dry run that only checks whether the name is free.
          val (code, r) = claimSpecial(act, want, viaPhone, dryRun = true)
          // Success needs both a 2xx code and ok=true in the body.
          val ok = code in 200..299 && r?.optBoolean("ok") == true
          // A reply with no detail also uses the "Server did not answer" text.
          val why = r?.optString("detail").orEmpty().ifBlank { if (en) "Server did not answer" else "سرور جواب نداد" }
          act.runOnUiThread {
            // On failure the toast is the only feedback, and the confirm step never opens.
            if (!ok) { Toast.makeText(act, why, Toast.LENGTH_LONG).show(); return@runOnUiThread }
            confirm(act, en, "@$want" + (if (en) " is free. Take it?" else " آزاد است. بگیرمش؟")) {
              Thread {
                // The second call, made only after Yes, really takes the name.
                val (c2, r2) = claimSpecial(act, want, viaPhone, dryRun = false)
                val ok2 = c2 in 200..299 && r2?.optBoolean("ok") == true
                act.runOnUiThread {
                  if (ok2) {
                    // Stores the server's returned username, or the typed name if that is blank;
                    // the toast and dialog still show the typed name.
                    UserProfileStore.applyServerId(act, r2?.optString("username").orEmpty().ifBlank { want })
                    Toast.makeText(act, "@$want", Toast.LENGTH_LONG).show()
                    AlertDialog.Builder(act).setTitle(if (en) "👑 Your special ID" else "👑 آیدی ویژهٔ تو")
                      .setMessage("@$want").setPositiveButton(if (en) "Close" else "بستن", null).show()
                  } else {
                    // A failed claim shows the server's detail, or the short fallback text.
                    Toast.makeText(act, r2?.optString("detail")?.ifBlank { null } ?: (if (en) "Could not change the name" else "نشد"), Toast.LENGTH_LONG).show()
                  }
                }
              }.start()
            }
          }
        }.start()
      }
      .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
  }

  /**
   * The site path has no real HTTP status here. Status 200 or 400 is derived from "ok", so for
   * this path the status check in askSpecialId reduces to ok=true.
   */
  fun claimSpecial(act: Activity, want: String, viaPhone: Boolean, dryRun: Boolean): Pair<Int, JSONObject?> =
    if (viaPhone) ServerPlan.claimId(act, want, dryRun)
    else {
      // Same body for both stages; only dry_run differs.
      val r = SiteAccount.post(act, "/api/id/claim", JSONObject().put("username", want).put("dry_run", dryRun))
      val ok = r?.optBoolean("ok") == true
      Pair(if (ok) 200 else 400, r)
    }

  /** Picks a coin type, then asks how many. */
  fun askCoin(act: Activity, en: Boolean, then: (String, Int) -> Unit) {
    // coins and labels share indexes, and setItems passes the tapped index as which; diamond is
    // not offered.
    val coins = arrayOf("bronze", "silver", "gold")
    val labels = arrayOf<CharSequence>(if (en) "Bronze" else "برنز", if (en) "Silver" else "نقره", if (en) "Gold" else "طلا")
    AlertDialog.Builder(act).setTitle(if (en) "Coin" else "سکه")
      .setItems(labels) { _, which ->
        val q = EditText(act).apply { hint = if (en) "How many" else "چند تا"; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(act).setTitle(labels[which]).setView(q)
          .setPositiveButton(if (en) "Send" else "بفرست") { _, _ ->
            val n = q.text.toString().toIntOrNull() ?: 0
            if (n > 0) then(coins[which], n)
          }
          .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
      }
      .show()
  }

  /**
   * then runs only on Yes; Cancel or dismissing the dialog does nothing.
   */
  fun confirm(act: Activity, en: Boolean, question: String, then: () -> Unit) {
    AlertDialog.Builder(act).setMessage(question)
      .setPositiveButton(if (en) "Yes" else "آره") { _, _ -> then() }
      .setNegativeButton(if (en) "Cancel" else "لغو", null).show()
  }

  /**
   * Uses binary gigabytes (1_073_741_824 = 2^30), so 1_610_612_736 bytes gives "1.50 GB"; zero or
   * less gives a bare "0". Locale.US keeps the dot as the decimal mark.
   */
  private fun gb(bytes: Long): String =
    if (bytes <= 0L) "0" else String.format(java.util.Locale.US, "%.2f GB", bytes / 1_073_741_824.0)

  /**
   * Seconds are multiplied by 1000 for Date and formatted in the device's default time zone; zero
   * or less gives "-".
   */
  private fun day(sec: Long): String =
    if (sec <= 0L) "-"
    else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(java.util.Date(sec * 1000))

  /**
   * Builds a multi-line status report for one member from the staff lookup reply.
   */
  fun lookup(act: Activity, en: Boolean, who: String) {
    Thread {
      val r = SiteAccount.post(act, "/api/staff/lookup", JSONObject().put("query", who))
      val body = when {
        r == null -> if (en) "Sign in on the site first" else "اول از سایت وارد شو"
        // A reply without "username" counts as not found, or shows its detail text.
        !r.has("username") -> r.optString("detail").ifBlank { if (en) "Not found" else "پیدا نشد" }
        else -> {
          // A limit of 0 or below, including a missing one, is shown as "unlimited" below.
          val lim = r.optLong("limit_bytes")
          val y = if (en) "yes" else "بله"; val n = if (en) "no" else "نه"
          StringBuilder().apply {
            append("@").append(r.optString("username")).append("\n")
            // The email line is left out entirely when blank.
            val em = r.optString("email", "").trim(); if (em.isNotBlank()) append(if (en) "Email: " else "ایمیل: ").append(em).append("\n")
            append(if (en) "Rank: " else "سمت: ").append(r.optString("rank")).append("\n")
            append("Ban: ").append(if (r.optBoolean("banned")) y else n).append("\n")
            append(if (en) "Plan: " else "طرح: ").append(r.optString("plan_mode"))
              .append(if (r.optBoolean("plan_active")) (if (en) " · active" else " · فعال") else (if (en) " · off" else " · خاموش")).append("\n")
            // plan_until goes through day(), and the days-left count is printed as the server
            // sends it.
            append(if (en) "Until: " else "تا: ").append(day(r.optLong("plan_until")))
              .append(" (").append(r.optLong("plan_days_left")).append(if (en) " days)" else " روز)").append("\n")
            append(if (en) "Used: " else "مصرف: ").append(gb(r.optLong("used_bytes")))
              .append(" / ").append(if (lim > 0) gb(lim) else if (en) "unlimited" else "نامحدود").append("\n")
            append(if (en) "VPN account: " else "اکانت VPN: ").append(r.optString("connection")).append("\n")
            append(if (en) "In app now: " else "الان در اپ: ")
              .append(if (r.optBoolean("online")) (if (en) "online" else "آنلاین") else (if (en) "offline" else "آفلاین")).append("\n")
            append(if (en) "Last seen: " else "آخرین بازدید: ").append(day(r.optLong("last_seen")))
          }.toString()
        }
      }
      act.runOnUiThread {
        AlertDialog.Builder(act).setTitle(if (en) "Member status" else "وضعیت عضو").setMessage(body)
          .setPositiveButton(if (en) "Close" else "بستن", null).show()
      }
    }.start()
  }

  /** Shows the last 30 owner reports, newest first. */
  fun showDesk(act: Activity, en: Boolean) {
    Thread {
      val r = SiteAccount.get(act, "/api/owner/desk")
      val arr = r?.optJSONArray("items")
      // A null reply and an empty list both show "No reports yet."; there is no separate sign-in
      // message.
      val body = if (arr == null || arr.length() == 0) { if (en) "No reports yet." else "هنوز گزارشی نیست." } else {
        val sb = StringBuilder()
        // With 45 items, from is 15 and the loop runs from 44 down to 15, giving 30 lines; with 10
        // items it starts at 0 and shows all 10.
        val from = (arr.length() - 30).coerceAtLeast(0)
        for (i in arr.length() - 1 downTo from) {
          val o = arr.optJSONObject(i) ?: continue
          sb.append("@").append(o.optString("who")).append(" · ").append(o.optString("action")).append("\n")
        }
        sb.toString()
      }
      act.runOnUiThread {
        AlertDialog.Builder(act).setTitle(if (en) "Reports" else "گزارش‌ها").setMessage(body)
          .setPositiveButton(if (en) "Close" else "بستن", null).show()
      }
    }.start()
  }

  /**
   * Fire-and-forget post whose only feedback is a toast; nothing in the wallet dialog is refreshed
   * afterward.
   */
  fun runPost(act: Activity, path: String, body: JSONObject) {
    Thread {
      val r = SiteAccount.post(act, path, body)
      // Same message order as showPost. The language is read when the reply arrives, not when the
      // button was tapped.
      val msg = r?.optString("detail")?.ifBlank { null } ?: if (r == null) (if (LanguageManager.isEnglish(act)) "Sign in on the site first" else "اول از سایت وارد شو") else (if (LanguageManager.isEnglish(act)) "Done" else "انجام شد")
      // The toast uses the Activity passed in, so it shows even after the wallet dialog has
      // closed.
      act.runOnUiThread { Toast.makeText(act, msg, Toast.LENGTH_LONG).show() }
    }.start()
  }
}
