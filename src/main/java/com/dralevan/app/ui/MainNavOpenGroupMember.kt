/*
 * Action that opens Routes.groupKey for a group member, given the group id and the member.
 */
package com.dralevan.app.ui

import androidx.navigation.NavHostController
import com.dralevan.app.data.cloud.Together

private class MainNavOpenGroupMember(
    private val nav: NavHostController,
) : (String, Together.Member) -> Unit {
    override fun invoke(
        g: String,
        m: Together.Member,
    ) {
        // A null installId means no navigation happens.
        m.installId?.let { mid ->
            nav.navigate(Routes.groupKey(g, mid, m.name))
        }
    }
}
