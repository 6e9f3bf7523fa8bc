/*
 * A foreground service that wakes every three seconds to record usage, run the tamper check and
 * sync, and decide whether to cover the app in front with a full-screen overlay. tick drives all
 * of this. While an overlay is up, it only checks whether the user has left the blocked app.
 * Otherwise it looks up the front app's limit and shows the block when a tamper reason, a closed
 * schedule or a spent daily cap applies and no unexpired grant exists. submit redeems a friend's
 * code, stores a five-minute grant and hides the window, so the next tick lets the app through.
 * overlay, blocked and shownAt are shared by tick, show, submit and hide, which all run on the
 * main dispatcher.
 */
package com.dralevan.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.dralevan.app.R
import com.dralevan.app.data.FriendCodes
import com.dralevan.app.data.History
import com.dralevan.app.data.Schedules
import com.dralevan.app.data.Stats
import com.dralevan.app.data.TimeWon
import com.dralevan.app.data.cloud.Together
import com.dralevan.app.data.db.AppDatabase
import com.dralevan.app.data.db.AppLimit
import com.dralevan.app.data.db.UnlockGrant
import com.dralevan.app.ui.overlay.BlockedOverlayContent
import com.dralevan.app.util.PermissionsHelper
import com.dralevan.app.util.TamperGuard
import com.dralevan.app.util.UsageStatsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that counts today's use of the limited apps every few seconds and covers the
 * app in front with the block screen while it must stay closed. The window's Compose content needs
 * a lifecycle, saved state and view models, so the service owns all three.
 */
class UsageMonitorService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {

    companion object {
        private const val CHANNEL = "monitor"
        private const val NOTIFICATION_ID = 1
        /**
         * Pause between passes; the time tick itself takes is added on top.
         */
        private const val TICK_MS = 3_000L
        /** How long a friend's key opens the app ("Abrir 5 minutos"). */
        const val UNLOCK_MS = 5 * 60 * 1000L

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, UsageMonitorService::class.java))
    }

    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry
    override val viewModelStore = ViewModelStore()

    /**
     * With SupervisorJob, a failure in one launched coroutine, the loop or a submit, does not
     * cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var overlay: ComposeView? = null
    /** The package under the block screen, while it shows. */
    internal var blocked: String? = null
        private set
    /**
     * When the overlay appeared; leftApp uses it to judge whether the user has since switched
     * away.
     */
    private var shownAt = 0L
    /**
     * Compose state: setting it in submit redraws the message in the overlay that is already
     * shown.
     */
    private var error by mutableStateOf<String?>(null)
    private val windowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Restored with no saved bundle before the lifecycle is moved forward.
        savedState.performRestore(null)
        // Jumping straight to RESUMED keeps the overlay's Compose content active for the whole
        // life of the service.
        registry.currentState = Lifecycle.State.RESUMED
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first pass runs about three seconds after
                // creation.
                delay(TICK_MS)
                tick()
            }
        }
    }

    /** Every start through [start] promises the system a foreground notification. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does nothing new, so repeating this on each start
        // is harmless.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Tu pacto", NotificationManager.IMPORTANCE_MIN))
        // A service started through startForegroundService must call startForeground, so this runs
        // on every start.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("DraleVan está contando tu tiempo")
                .setOngoing(true)
                .build(),
        )
        // Asks the system to recreate the service after it kills it.
        return START_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no pass can show the overlay again after hide.
        scope.cancel()
        hide()
        registry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
        super.onDestroy()
    }

    /** One pass of the loop: record today's use, run the guard, then block or free the app in front. */
    internal suspend fun tick() {
        val db = AppDatabase.get(this)
        val snap = withContext(Dispatchers.IO) { UsageStatsHelper.snapshot(this@UsageMonitorService) }
        val limits = db.appLimitDao().getEnabled()
        History.recordToday(db, limits, snap.todayMs)
        TimeWon.ensureBaselines(this, db, limits)
        val reason = TamperGuard.evaluate(this, db.friendDao().getAll().isNotEmpty())
        val now = System.currentTimeMillis()
        // Expired grants are removed before the grant check below.
        db.unlockGrantDao().cleanExpired(now)
        Together.maybeSync(this)

        // If the user has left, the overlay is hidden and the same pass goes on to judge the new
        // front app. If not, the pass stops, so a second overlay is never stacked.
        blocked?.let { if (UsageStatsHelper.leftApp(this, it, shownAt)) hide() else return }
        val pkg = snap.foreground ?: return
        val limit = limits.firstOrNull { it.packageName == pkg } ?: return
        val usedMs = snap.todayMs[pkg] ?: 0L
        val closed = Schedules.isClosedNow(limit, now)
        // A limit of 0 minutes means no daily cap.
        val spent = limit.dailyLimitMinutes > 0 && usedMs >= limit.dailyLimitMinutes * 60_000L
        if (reason == null && !closed && !spent) return
        // An unexpired grant for this package lets it through for any reason, tamper included.
        if ((db.unlockGrantDao().get(pkg)?.expiresAt ?: 0L) > now) return
        show(limit, usedMs, reason, closed)
    }

    private suspend fun show(limit: AppLimit, usedMs: Long, reason: String?, closed: Boolean) {
        // Without the permission the window can't be added; TamperGuard reports that loss.
        if (!PermissionsHelper.canDrawOverlays(this)) return
        val names = FriendCodes.keyholderNames(this)
        // A true isClosedNow is taken to mean that both schedule ends are set.
        val schedule = if (closed) Schedules.describe(limit.scheduleStart!!, limit.scheduleEnd!!) else null
        // Clears the message, so a new overlay does not show the last failed attempt.
        error = null
        val view = ComposeView(this).apply {
            // Compose looks up these owners in the view tree; a ComposeView attached outside an
            // Activity finds none unless they are set here.
            setViewTreeLifecycleOwner(this@UsageMonitorService)
            setViewTreeSavedStateRegistryOwner(this@UsageMonitorService)
            setViewTreeViewModelStoreOwner(this@UsageMonitorService)
            setContent {
                BlockedOverlayContent(
                    appName = limit.appName,
                    usedMinutes = (usedMs / 60_000L).toInt(),
                    limitMinutes = limit.dailyLimitMinutes,
                    tamperReason = reason,
                    scheduleText = schedule,
                    friendNames = names,
                    errorMessage = error,
                    onSubmit = { code -> scope.launch { submit(limit.packageName, code, reason) } },
                )
            }
        }
        // Fills the screen as an opaque overlay. FLAG_NOT_FOCUSABLE is not set, so the window
        // takes input, including the typed code.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE,
        )
        windowManager.addView(view, params)
        overlay = view
        blocked = limit.packageName
        shownAt = System.currentTimeMillis()
        Stats.count(this, Stats.Event.BLOCK_SHOWN)
        // A tamper block counts as both a block shown and a tamper block.
        if (reason != null) Stats.count(this, Stats.Event.TAMPER_BLOCK)
    }

    /** A friend's current key opens [pkg] for five minutes and, after a tamper block, clears its reason. */
    private suspend fun submit(pkg: String, code: String, reason: String?) {
        // An invalid or expired code only sets the message; the overlay stays.
        if (FriendCodes.redeem(this, code) == null) {
            error = "Esa llave no vale. Puede que haya caducado: pide la que sale ahora."
            return
        }
        val db = AppDatabase.get(this)
        // The upsert replaces any earlier grant for the package, so the five minutes always start
        // from now.
        db.unlockGrantDao().upsert(UnlockGrant(pkg, System.currentTimeMillis() + UNLOCK_MS))
        History.countUnlock(db, pkg)
        Stats.count(this, Stats.Event.UNLOCKED)
        if (reason != null) TamperGuard.clear(this)
        // After this, the next tick finds the grant and leaves the app open.
        hide()
    }

    private fun hide() {
        // Touches the window manager only when an overlay exists, so tick and onDestroy can call
        // it at any time.
        overlay?.let { windowManager.removeView(it) }
        overlay = null
        blocked = null
    }
}
