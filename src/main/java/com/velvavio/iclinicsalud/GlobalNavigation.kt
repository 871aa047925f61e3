/*
 * Chooses navigation destinations, limiting global mode to a fixed set of routes and sending
 * organization opens to global-detail or home.
 */
package com.velvavio.iclinicsalud

fun administrativeDestination(
    global: Boolean,
    requested: String
): String =
    if (!global || requested in setOf("global", "global-detail", "modules", "account", "account-legal")) {
        requested
    } else {
        "global"
    }

fun organizationDestination(
    global: Boolean
): String =
    if (global) "global-detail" else "home"
