/*
 * Carries TerminalEngine callbacks into MainActivity. Each output line is appended to the console.
 * Each named action is mapped to an activity launch, a view or switch change, a toast, or a VPN
 * connect or reconnect. The extra string holds the action's argument, and its format depends on
 * the action: an id, a prefixed query, a URL and name joined by |||, or a boolean. Action names
 * not listed in the when do nothing.
 */
package com.telnefen.vpnpro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

class RunUserCmdCallback(private val activity: MainActivity) : TerminalEngine.TerminalOutputCallback {
    override fun onOutput(line: String) {
        activity.append(line)
    }

    override fun onAction(action: String, extra: String) {
        when (action) {
            "podcast_play" -> {
                val p = PodcastEngine.findPodcast(extra)
                // An unknown podcast id launches nothing and shows no message.
                if (p != null) {
                    activity.startActivity(
                        Intent(activity, UniversalPlayerActivity::class.java).apply {
                            putExtra(
                                "EXTRA_STREAM_TITLE",
                                "${p.titleFa} · ${p.host}",
                            )
                            putExtra("EXTRA_IS_VIDEO", false)
                            putExtra("EXTRA_FILTER", 2)
                            // No stream URL is sent for podcasts, only the title, filter and
                            // podcast id. The "podcast" case of open_player sets the same filter
                            // value 2.
                            putExtra("EXTRA_PODCAST_ID", p.id)
                        },
                    )
                }
            }
            "whatsapp_report" -> LicenseStore.openWhatsApp(activity, extra.ifBlank { "NERD_V test report (empty body)" })
            "copy_ref" -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("ref", extra))
                // Each copy bumps the ref_code_share stat by 1 and completes the daily "refer"
                // task before achievements are evaluated.
                UserProgressStore.bumpStat(activity, "ref_code_share", 1L)
                DailyTaskEngine.completeByAction(activity, "refer")
                AchievementEngine.evaluateMaybeAnnounce(activity)
                Toast.makeText(activity, "Referral code copied: $extra", Toast.LENGTH_SHORT).show()
            }
            "clear_log" -> {
                // Both the lines list and the log view are reset.
                activity.lines.clear()
                activity.log.text = "NERD_V Console · Cleared"
            }
            "rotate" -> {
                // A live or pending tunnel is reconnected in its current mode; otherwise a fresh
                // connect starts.
                if (activity.isConnected || activity.isConnecting) activity.reconnectWithMode(activity.currentMode)
                else activity.startVpn()
            }
            "clean_cdn" -> {
                // The Emergency pill selects the edge gateways and reconnects a live tunnel; with
                // none, the connect starts as with rotate.
                activity.findViewById<View>(R.id.tabModeEmergency).performClick()
                // The click runs first, so a fresh connect starts with the Emergency mode already
                // selected.
                if (!activity.isConnected && !activity.isConnecting) activity.startVpn()
            }
            "hard_connect_toggle" -> activity.switchHardConnection.isChecked = extra.toBoolean()
            "open_charts" -> activity.startActivity(Intent(activity, ChartsHubActivity::class.java).apply {
                // The prefix chooses what opens. "album:abc" searches abc in album mode, and
                // "artist:abc" searches abc in songs mode. Any other non-blank extra is passed as
                // a chart key, and a blank extra opens the hub with no extras.
                when {
                    extra.startsWith("album:") ->
                        putExtra("open_search", extra.removePrefix("album:"))
                            .putExtra("open_search_mode", "album")
                    extra.startsWith("artist:") ->
                        putExtra("open_search", extra.removePrefix("artist:"))
                            .putExtra("open_search_mode", "songs")
                    extra.isNotBlank() -> putExtra("open_chart_key", extra)
                }
            })
            "proxy_rotate_bind" -> activity.bindGreenRotate()
            "proxy_run_browser" -> {
                ProxyPrefs.applySaved(activity)
                activity.startActivity(Intent(activity, BrowserProxyActivity::class.java).apply {
                    putExtra("url", "https://www.google.com")
                })
                // This line is logged as soon as startActivity returns, not after the browser has
                // loaded anything.
                activity.append("BROWSER SET AND RUN — $extra")
            }
            "proxy_run_dns" -> {
                activity.append("DNS SET AND RUN — $extra · reconnecting tunnel")
                // This is the same connect-or-reconnect choice as rotate, with the condition
                // written the other way round.
                if (!activity.isConnected && !activity.isConnecting) activity.startVpn()
                else activity.reconnectWithMode(activity.currentMode)
            }
            "best_server" -> activity.pickBestVipServer()
            "split_tunnel_updated" -> activity.updateSplitTunnelBadge()
            "tv_play" -> {
                val ch = LiveTvManager.findChannel(extra)
                // An unknown channel id does nothing and logs nothing.
                if (ch != null) {
                    // Playback is refused only when the channel is VIP and neither the license nor
                    // the profile approval grants VIP. Either one is enough.
                    if (ch.isVip && !LicenseStore.isVip(activity) && !UserProfileStore.isVipApproved(activity)) {
                        activity.append("Satellite/Premium only — activate Premium first.")
                        // The return leaves onAction entirely, and since nothing follows the when,
                        // no other work is skipped.
                        return
                    }
                    activity.append("TV satellite — direct HLS")
                    activity.startActivity(
                        Intent(activity, UniversalPlayerActivity::class.java).apply {
                            putExtra("EXTRA_STREAM_URL", ch.streamUrl)
                            putExtra(
                                "EXTRA_STREAM_TITLE",
                                "${ch.nameFa} (${ch.nameEn})",
                            )
                            putExtra("EXTRA_IS_VIDEO", true)
                            putExtra("EXTRA_FILTER", 1)
                            putExtra("EXTRA_STREAM_KIND", "satellite")
                            putExtra("EXTRA_REQUIRES_VIP", true)
                        },
                    )
                }
            }
            "radio_play" -> {
                // extra is "url|||name", and limit 2 keeps any later ||| inside the name.
                // "u|||Jazz" gives url u and name Jazz. "u" alone gives name "Radio". "|||Jazz"
                // gives a blank url.
                val parts = extra.split("|||", limit = 2)
                val url = parts.getOrNull(0).orEmpty()
                val name = parts.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "Radio"
                // A station matches by exact URL, or by name against its id or English name
                // ignoring case. The first match wins, and no match is allowed.
                val station = RadioEngine.STATIONS.firstOrNull { it.streamUrl == url || it.id.equals(name, true) || it.nameEn.equals(name, true) }
                activity.startActivity(
                    Intent(activity, UniversalPlayerActivity::class.java).apply {
                        // A blank url falls back to the matched station's stream; with no match it
                        // stays empty.
                        putExtra("EXTRA_STREAM_URL", url.ifBlank { station?.streamUrl ?: "" })
                        putExtra("EXTRA_STREAM_TITLE", name)
                        putExtra("EXTRA_IS_VIDEO", false)
                        putExtra("EXTRA_FILTER", 3)
                        putExtra("EXTRA_STREAM_KIND", "radio")
                        // Alternate URLs come only from the matched station. Without a match, an
                        // empty list is sent.
                        putStringArrayListExtra("EXTRA_ALT_URLS", ArrayList(station?.fallbackUrls ?: emptyList()))
                    },
                )
            }
            "open_vip_chat" -> activity.startActivity(Intent(activity, VipChatActivity::class.java))
            "open_search" -> activity.startActivity(
                Intent(activity, AppSearchActivity::class.java).apply {
                    if (extra.isNotBlank()) putExtra("q", extra)
                },
            )
            "open_series" -> activity.startActivity(Intent(activity, SeriesHubActivity::class.java))
            "open_dict" -> activity.startActivity(
                Intent(activity, DictionaryActivity::class.java).apply {
                    if (extra.isNotBlank()) putExtra("dict_word", extra)
                },
            )
            "play_url" -> {
                // The check is case-sensitive. "x/song.mp3" counts as audio, "x/clip.mp4" as
                // video, "x/audio/clip.mp4" as audio, and "x/song.MP3" as video.
                val isVid = !extra.endsWith(".mp3") && !extra.contains("audio")
                activity.startActivity(Intent(activity, UniversalPlayerActivity::class.java).apply {
                    putExtra("EXTRA_STREAM_URL", extra)
                    // The URL itself serves as the title, since no name is passed with this
                    // action.
                    putExtra("EXTRA_STREAM_TITLE", extra)
                    putExtra("EXTRA_IS_VIDEO", isVid)
                })
            }
            "open_player" -> {
                val i = Intent(activity, UniversalPlayerActivity::class.java)
                // Matching ignores case. Any other extra opens the player with no filter extra.
                if (extra.equals("podcast", true)) i.putExtra("EXTRA_FILTER", 2)
                if (extra.equals("radio", true)) i.putExtra("EXTRA_FILTER", 3)
                activity.startActivity(i)
            }
            "open_discover" -> activity.startActivity(
                Intent(activity, DiscoverHubActivity::class.java).apply {
                    if (extra.isNotBlank()) putExtra("discover_section", extra)
                },
            )
            "open_social" -> {
                // Only "instagram" or "insta", in any case, focus Instagram. Everything else,
                // including a blank extra, focuses Telegram.
                val focus = if (extra.equals("instagram", true) || extra.equals("insta", true)) "instagram" else "telegram"
                SocialHubActivity.launch(activity, focus)
            }
            "open_verify" -> activity.showEmailVerifyDialog()
            "open_rewards" -> activity.startActivity(Intent(activity, RewardsHubActivity::class.java))
            "ask_owner_unlock" -> OwnerUnlockDialog.show(
                activity,
                onPermanentUnlock = OwnerPermanentCallback(activity),
            )
            "secret_unlocked" -> Toast.makeText(activity, "Secret unlocked ✓", Toast.LENGTH_LONG).show()
            "open_owner_panel" -> {
                // The unlocked flag is whatever canOpenPanel reports at launch time. The owner
                // button is refreshed right after the launch call returns.
                activity.startActivity(
                    Intent(activity, OwnerPromoteActivity::class.java)
                        .putExtra("unlocked", OwnerDeviceLock.canOpenPanel(activity)),
                )
                activity.refreshOwnerButton()
            }
            "engine_mode" -> {
                activity.refreshEngineModeChip()
                val isEn = LanguageManager.isEnglish(activity)
                // The hint text follows the current language setting read just above.
                Toast.makeText(activity, ConnectEnginePrefs.statusHint(activity, isEn), Toast.LENGTH_LONG).show()
            }
            "gates_refreshed" ->
                Toast.makeText(activity, "Gates refreshed: $extra", Toast.LENGTH_SHORT).show()
        }
    }
}
