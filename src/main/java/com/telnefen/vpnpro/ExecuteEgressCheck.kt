/*
 * Asks api.ipify.org for the public address in plain text and posts one terminal line, either the
 * address or the failure message.
 */
package com.telnefen.vpnpro

import java.net.HttpURLConnection
import java.net.URL

internal class ExecuteEgressCheck(private val callback: TerminalEngine.TerminalOutputCallback) : () -> Unit {
    override fun invoke() {
        val ip = try {
            (URL("https://api.ipify.org?format=text").openConnection() as HttpURLConnection).run {
                // Connecting and reading each get 5 s, so a stalled request ends with an exception
                // instead of waiting indefinitely.
                connectTimeout = 5000; readTimeout = 5000
                // trim strips any trailing newline or spaces from the response body before it is
                // printed.
                inputStream.bufferedReader().use { it.readText().trim() }
            }
        } catch (e: Exception) {
            // Every exception, including timeouts and HTTP errors, becomes null and takes the
            // failure branch.
            null
        }
        if (ip != null) TerminalEngine.mainHandler.post { 
            callback.onOutput("Public Egress IP: $ip") 
        }
        // Lookup failed: report that the egress address could not be determined
        else TerminalEngine.mainHandler.post { callback.onOutput("Public IP check failed: egress address could not be determined.") }
    }
}
