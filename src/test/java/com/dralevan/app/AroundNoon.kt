package com.dralevan.app

import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.rules.ExternalResource

/**
 * For the test's length, puts the phone in a zone where it is now about noon, so use from the last
 * hour falls on today at any hour of the run.
 */
class AroundNoon : ExternalResource() {
    private val zone = TimeZone.getDefault()

    override fun before() {
        val hour = Instant.now().atZone(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - hour)))
    }

    override fun after() = TimeZone.setDefault(zone)
}
