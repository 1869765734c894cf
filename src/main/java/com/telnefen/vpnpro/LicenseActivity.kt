/*
 * Shows this device's machine id, the license tier, the trial countdown and the status of the
 * saved V2Ray config, and lets the user copy the id, activate a key or save a config. Activation
 * takes one of two paths: the master key opens an owner dialog and then checks the device lock on
 * a background thread, while any other key is saved as a JWT on the spot. Every action ends with
 * refreshTier, which redraws all status views from LicenseStore and V2RayConfigStore. A
 * main-looper handler refreshes the renewal line every second between onResume and onPause.
 */
package com.telnefen.vpnpro

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LicenseActivity : AppCompatActivity() {

    private val renewHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each run, so a single post keeps the line updating once a second until
     * removeCallbacks stops the chain.
     */
    private val renewTick = object : Runnable {
        override fun run() {
            findViewById<TextView>(R.id.tvRenewLeft).text = LicenseStore.renewalLine(this@LicenseActivity)
            renewHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        // Read once here because the copy button's listener captures this value.
        val mid = LicenseStore.machineId(this)
        findViewById<TextView>(R.id.machine).text = "کد این گوشی را برای آقای نمونه بفرست:\n$mid"
        refreshTier()

        findViewById<Button>(R.id.btnCopy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("mid", mid))
            Toast.makeText(this, "کد گوشی کپی شد", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnCall).setOnClickListener {
            LicenseStore.openWhatsApp(this, "سلام، برای تهیه اشتراک VIP برنامه NERD_V پیام می‌دهم.")
        }
        findViewById<Button>(R.id.btnActivate).setOnClickListener {
            val key = findViewById<EditText>(R.id.key).text.toString().trim()
            val ownerSchool = findViewById<EditText>(R.id.etOwnerSchool).text.toString()
            val ownerPet = findViewById<EditText>(R.id.etOwnerPet).text.toString()
            val ownerRefreshIp = findViewById<CheckBox>(R.id.chkOwnerIp).isChecked
            // Exact match against the trimmed key. The owner fields from the form are only
            // starting values for the dialog, and the dialog returns the values actually used.
            if (key == LicenseStore.MASTER_PASS) {
                OwnerUnlockDialog.show(this, ownerSchool, ownerPet) { school, pet, refreshIp ->
                    thread(name = "owner-lock") {
                        val (ok, msg) = OwnerDeviceLock.allows(this, key, school, pet, refreshIp)
                        runOnUiThread {
                            if (ok) {
                                MemberTierGate.setExtraTier(this, "owner", key)
                                AgentChatPollWorker.schedule(this, 8L)
                            }
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                            refreshTier()
                        }
                    }
                }
                // Returning here keeps the master key from ever reaching saveJwt.
                return@setOnClickListener
            }
            val (ok, msg) = LicenseStore.saveJwt(this, key)
            Toast.makeText(this, if (ok) "۳۰ روز برای این گوشی روشن شد" else msg, Toast.LENGTH_LONG).show()
            if (!ok) findViewById<EditText>(R.id.key).error = msg
            refreshTier()
        }

        findViewById<Button>(R.id.btnSaveV2ray).setOnClickListener {
            val raw = findViewById<EditText>(R.id.v2rayConfig).text.toString()
            val (ok, msg) = V2RayConfigStore.save(this, raw)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            refreshTier()
            if (!ok) findViewById<EditText>(R.id.v2rayConfig).error = msg
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps a single tick chain alive, even if onResume runs twice
        // without an onPause in between.
        renewHandler.removeCallbacks(renewTick)
        renewHandler.post(renewTick)
    }

    override fun onPause() {
        renewHandler.removeCallbacks(renewTick)
        super.onPause()
    }

    private fun refreshTier() {
        // Must run before trialRemaining so the trial has a start time to count from.
        LicenseStore.ensureTrialStart(this)
        val rem = LicenseStore.trialRemaining(this)
        val sub = if (LicenseStore.hasActiveSubscription(this)) "subscription=30d" else "subscription=no"
        // rem is in seconds. For example, 125 prints "trial 2m 5s". An active subscription
        // replaces the countdown with "trial closed".
        val trial = if (LicenseStore.hasActiveSubscription(this)) {
            "trial closed"
        } else {
            "trial ${rem / 60}m ${rem % 60}s"
        }
        findViewById<TextView>(R.id.tier).text = "tier=${LicenseStore.tier(this)} · $sub · $trial"
        findViewById<TextView>(R.id.tvRenewLeft).text = LicenseStore.renewalLine(this)
        AdReserve.apply(findViewById(R.id.adReserveLicense))
        // Nullable lookup, so the chips are painted only when the layout contains this row.
        val row = findViewById<LinearLayout?>(R.id.licenseBigoChips)
        if (row != null) BigoLiveKit.paintChips(row, BigoLiveKit.chipsFor(this))

        val saved = V2RayConfigStore.load(this)
        val statusView = findViewById<TextView>(R.id.v2rayStatus)
        // Branch order matters. An active plan with no saved config reports that the config will
        // come from the server. Server-provided configs are checked before dialable, and a saved
        // config that cannot be dialed falls through to the last message.
        statusView.text = when {
            saved == null && LicenseStore.hasActiveSubscription(this) -> {
                val note = ServerPlan.v2rayNote(this)
                "طرح فعال است؛ کانفیگ V2Ray خودکار از سرور گرفته می‌شود." +
                    if (note.isNotBlank()) " ($note)" else ""
            }
            saved == null -> "هنوز کانفیگ V2Ray ذخیره نشده."
            V2RayConfigStore.isServerProvided(this) -> {
                "کانفیگ طرح از سرور: ${saved.label} ${saved.host}:${saved.port} — Connect بزن."
            }
            saved.dialable -> "ذخیره: ${saved.label} ${saved.host}:${saved.port}"
            else -> "ذخیره: ${saved.label} — منتظر هسته Xray (به پروکسی رایگان وصل نمی‌شود)"
        }
    }
}
