/*
 * Function object that maps each app limit to its app name text.
 */
package com.dralevan.app.ui.home

import com.dralevan.app.data.db.AppLimit

private object AppNameSelector : (AppLimit) -> CharSequence {
    override fun invoke(limit: AppLimit) = limit.appName
}
