/*
 * Keys a group as "g-" plus its id, so id 7 gives "g-7".
 */
package com.dralevan.app.ui.friends

import com.dralevan.app.data.db.PactGroup

internal object PactGroupKey : (PactGroup) -> String {
    override fun invoke(group: PactGroup): String = "g-${group.id}"
}
