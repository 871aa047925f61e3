package com.velvavio.iclinicsalud

/** Send the invoice to the customer through the commerce "send" action. */
internal suspend fun sendAction(repo: Repository, w: String, org: String) =
    commerceScreenCall(repo, w, org, "send")
