package com.velvavio.iclinicsalud

/**
 * False once now reaches expires (strict bound), and always false for a blank ticket or when
 * disabled.
 */
fun rempeMayPoll(
    ticket: String, expires: Long, now: Long, enabled: Boolean
): Boolean = enabled && ticket.isNotBlank() && now < expires
