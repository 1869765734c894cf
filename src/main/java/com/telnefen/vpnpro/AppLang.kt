/*
 * Enum of the two app languages, FA and EN.
 */
package com.telnefen.vpnpro

enum class AppLang { FA, EN }
