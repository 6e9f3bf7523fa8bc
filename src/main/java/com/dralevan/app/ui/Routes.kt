package com.dralevan.app.ui

import android.net.Uri
import com.dralevan.app.ui.pro.ProFeature

object Routes {
    const val ONBOARD = "onboard"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val LIMITS = "limits"
    const val HISTORY = "history"
    const val FRIENDS = "friends"
    const val ACCEPT = "accept"
    /**
     * generate() must build this same shape; keep the two in step.
     */
    const val GENERATE_CODE = "generate/{friendId}"
    fun generate(friendId: Long) = "generate/$friendId"
    const val PAIR = "pair"

    const val PRO = "pro/{feature}"
    fun pro(feature: ProFeature) = "pro/${feature.id}"

    // A group member's key route; the name is URL-encoded so it can be carried as a query argument.
    const val GROUP_KEY = "groupkey/{groupId}/{installId}?name={name}"
    /**
     * Only name is encoded; groupId and installId must contain no '/' or '?'.
     */
    fun groupKey(groupId: String, installId: String, name: String): String =
        "groupkey/$groupId/$installId?name=${Uri.encode(name)}"
}
