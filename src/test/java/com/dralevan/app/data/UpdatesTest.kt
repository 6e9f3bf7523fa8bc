package com.dralevan.app.data

import androidx.test.core.app.ApplicationProvider
import com.dralevan.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() = StandIns.start()

    @After fun tearDown() = StandIns.stop()

    private fun check() = runBlocking { Updates.check(app) }

    @Test fun theChannelIsAskedOnceADayAndADismissedReleaseStaysHidden() {
        StandIns.site.publish(104, "1.0.4", ByteArray(10))
        check()
        val latest = Updates.Latest(104, "1.0.4", "https://www.app-site.example/dralevan/instalar", "https://www.app-site.example/dralevan/dralevan.apk")
        assertEquals(latest, Updates.pending(app))
        StandIns.site.publish(105, "1.0.5", ByteArray(10))
        // This second check makes no request, and pending still holds 1.0.4 instead of the newer
        // 1.0.5.
        check()
        assertEquals(1, StandIns.site.fetched["/dralevan/version.json"])
        assertEquals(latest, Updates.pending(app))
        Updates.dismiss(app, latest)
        assertNull(Updates.pending(app))
    }

    @Test fun thisVersionIsNotOffered() {
        // A release numbered 102, the same 1.0.2 the settings screen prints, is fetched once but
        // never offered.
        StandIns.site.publish(102, "1.0.2", ByteArray(10))
        check()
        assertEquals(1, StandIns.site.fetched["/dralevan/version.json"])
        assertNull(Updates.pending(app))
    }
}
