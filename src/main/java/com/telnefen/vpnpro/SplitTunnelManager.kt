package com.telnefen.vpnpro

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

object SplitTunnelManager {

    private const val PREF = "vpn_split_tunnel_prefs"
    private const val KEY_EXCLUDED_PACKAGES = "excluded_package_names"

    /** Preset of Iranian banking, shopping, messaging and operator apps to bypass the VPN. */
    val IRANIAN_APPS_PRESET = setOf(
        // Transport & Ride-hailing
        "cab.snapp.passenger",
        "cab.snapp.driver",
        "taxi.tap30.passenger",
        "taxi.tap30.driver",

        // E-commerce, Classifieds & Directories
        "com.digikala",
        "ir.divar",
        "com.sheypoor.mobile",

        // App Stores & Markets
        "com.farsitel.bazaar",
        "ir.mservices.myket",

        // Social & Messengers
        "ir.resaneh.bale.messenger",
        "ir.eitaa.messenger",
        "org.ir.rubika",
        "ir.nasim",
        "ir.medu.shad",

        // Banking, Fintech & Payment Gateways
        "com.bmi.mobileserver",
        "com.mellat.mobilebanking",
        "ir.tejaratbank.mobile",
        "com.tosan.saderat",
        "com.pasargad.bank",
        "com.sb24.mobilebanking",
        "sb.app.blubank",
        "ir.ap.passenger",
        "com.adpdigital.mypishkhan",
        "ir.sep.mobile",

        // Telecommunications & Operators
        "ir.mci.ecare",
        "ir.irancell.myirancell",
        "ir.rightel.myrightel"
    )

    private fun prefs(ctx: Context): SharedPreferences {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /** Get a set of all package names configured to BYPASS the VPN tunnel. */
    fun getExcludedPackages(ctx: Context): Set<String> {
        val p = prefs(ctx)
        // Checking for the key, not emptiness, means an explicitly cleared (empty) set stays empty
        // and the preset is seeded only once.
        if (!p.contains(KEY_EXCLUDED_PACKAGES)) {
            // First run: seed the bypass list with the Iranian-apps preset.
            val preset = HashSet(IRANIAN_APPS_PRESET)
            p.edit().putStringSet(KEY_EXCLUDED_PACKAGES, preset).apply()
            return preset
        }
        return p.getStringSet(KEY_EXCLUDED_PACKAGES, emptySet()) ?: emptySet()
    }

    /** Bulk set the entire bypassed packages set. */
    fun setExcludedPackages(ctx: Context, set: Set<String>) {
        prefs(ctx).edit().putStringSet(KEY_EXCLUDED_PACKAGES, set).apply()
    }

    /** Check if a specific package is excluded from VPN tunneling. */
    fun isExcluded(ctx: Context, packageName: String): Boolean {
        return getExcludedPackages(ctx).contains(packageName)
    }

    /** Add or remove a specific package from the VPN bypass (split tunnel) list. */
    fun setPackageExcluded(ctx: Context, packageName: String, exclude: Boolean) {
        // The set from prefs is copied before editing, so a different instance is written back
        // rather than mutating the one SharedPreferences returned.
        val current = HashSet(getExcludedPackages(ctx))
        if (exclude) {
            current.add(packageName)
        } else {
            current.remove(packageName)
        }
        setExcludedPackages(ctx, current)
    }

    /** Adds the preset of Iranian apps to the bypass list. */
    fun applyIranianPreset(ctx: Context): Int {
        val current = HashSet(getExcludedPackages(ctx))
        current.addAll(IRANIAN_APPS_PRESET)
        setExcludedPackages(ctx, current)
        // This is the preset size, not the number newly added. It stays the same even if all
        // presets were already excluded.
        return IRANIAN_APPS_PRESET.size
    }

    /** Clears all bypass rules. */
    fun clearAllExcluded(ctx: Context) {
        setExcludedPackages(ctx, emptySet())
    }

    /** List all installed apps on the device. */
    fun getInstalledAppItems(ctx: Context): List<AppInfoItem> {
        val pm = ctx.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val excluded = getExcludedPackages(ctx)
        val list = ArrayList<AppInfoItem>()

        for (pkg in packages) {
            // Skip our own app
            if (pkg.packageName == ctx.packageName) continue

            val isSystem = (pkg.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // An updated system app carries both FLAG_SYSTEM and this flag.
            val isUpdatedSystem = (pkg.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

            // Get user-friendly name
            val appName = try {
                pkg.loadLabel(pm).toString()
            } catch (_: Exception) {
                pkg.packageName
            }

            // We want to show:
            // 1. User-installed apps (non-system)
            // 2. Updated system apps
            // 3. Other system apps, unless their label starts with "com.android"/"android"
            //    and they are not already excluded
            val shouldShow = when {
                !isSystem -> true // User installed app
                isUpdatedSystem -> true // Updated system app
                // This check runs before the name filter, so an excluded low-level system app
                // stays visible and can be un-excluded.
                excluded.contains(pkg.packageName) -> true // Show if it was already excluded
                // This tests the label, which falls back to the package name when loadLabel
                // throws.
                appName.startsWith("com.android") || appName.startsWith("android") -> false // Hide pure low level stuff
                else -> true
            }

            if (shouldShow) {
                val iconDrawable = try {
                    pkg.loadIcon(pm)
                } catch (_: Exception) {
                    pm.defaultActivityIcon
                }

                list.add(
                    AppInfoItem(
                        packageName = pkg.packageName,
                        appName = appName,
                        icon = iconDrawable,
                        isSystem = isSystem && !isUpdatedSystem,
                        isExcluded = excluded.contains(pkg.packageName)
                    )
                )
            }
        }

        // Excluded apps first, then non-system before system apps, then alphabetically
        list.sortWith(
            compareByDescending<AppInfoItem> { it.isExcluded }
                .thenBy { it.isSystem }
                .thenBy { it.appName.lowercase() }
        )
        return list
    }

    /** 
     * Command Dispatcher for terminal "exclude" commands.
     * Supported syntax:
     * - exclude list                  -> list all excluded apps
     * - exclude add <pkg>             -> add package to split bypass
     * - exclude remove <pkg>          -> remove package from split bypass
     * - exclude iranian | preset      -> apply Iranian apps preset
     * - exclude clear                 -> clear all exclusions
     */
    fun handleCommand(ctx: Context, cmd: String): String {
        // Tokens are split on any whitespace. Only the first three tokens are used, and extra
        // tokens are ignored.
        val args = cmd.trim().split(Regex("\\s+"))
        if (args.size < 2 || !args[0].equals("exclude", ignoreCase = true)) {
            return "Usage: exclude <list|add|remove|iranian|clear> [pkg]"
        }

        // The subcommand is case-insensitive, but the package name keeps its case.
        val sub = args[1].lowercase()
        return when (sub) {
            "list" -> {
                val set = getExcludedPackages(ctx)
                if (set.isEmpty()) {
                    "No apps excluded (all routed via VPN)."
                } else {
                    "Excluded apps (${set.size}):\n${set.joinToString("\n• ", prefix = "• ")}"
                }
            }
            "add" -> {
                // This returns from handleCommand directly, skipping the when result.
                if (args.size < 3) return "Syntax: exclude add <package_name>"
                val pkg = args[2].trim()
                // The name is stored as given, without checking that such a package is installed.
                setPackageExcluded(ctx, pkg, true)
                "App '$pkg' added to VPN bypass list (Direct internet)."
            }
            "remove" -> {
                if (args.size < 3) return "Syntax: exclude remove <package_name>"
                val pkg = args[2].trim()
                setPackageExcluded(ctx, pkg, false)
                "App '$pkg' removed from bypass list (Routed via VPN)."
            }
            "iranian", "preset" -> {
                val count = applyIranianPreset(ctx)
                "Iranian apps preset applied ($count packages bypassed: Snapp, Banks, Digikala, Rubika...)."
            }
            "clear" -> {
                clearAllExcluded(ctx)
                "All bypass rules cleared. All apps will now route through VPN."
            }
            else -> "Unknown exclude subcommand '$sub'. Available: list, add, remove, iranian, clear"
        }
    }
}
