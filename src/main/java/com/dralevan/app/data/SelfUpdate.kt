/*
 * Downloads a newer APK and installs it over the running app, reporting each phase through one
 * process-wide state flow that the update card observes. install checks the install-packages grant
 * first, then download streams the file into the cache while publishing progress, and commit
 * writes it into a PackageInstaller session. The installer's verdict arrives later, through a
 * broadcast receiver registered for that session only, which can still turn the state to Failed
 * after install has set Installing. Because the object is a singleton, overlapping calls share and
 * overwrite the same state.
 */
package com.dralevan.app.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Installs a newer release over this one: downloads the APK that [Updates.Latest.apk] names into
 * the app's cache and hands it to Android's PackageInstaller. [state] drives the update card.
 */
object SelfUpdate {

    /**
     * Phases in order: Idle until the first call, NeedsPermission when the user must first allow
     * installs, Downloading with the share of bytes received, Installing once the session is
     * committed, and Failed on a download or commit error or on an installer failure.
     */
    sealed class State {
        data object Idle : State()
        data class Downloading(val fraction: Float) : State()
        data object NeedsPermission : State()
        data object Installing : State()
        data object Failed : State()
    }

    private const val ACTION_STATUS = "com.dralevan.app.UPDATE_STATUS"

    /**
     * Only this object writes the value; the UI sees it through the read-only state.
     */
    private val current = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = current

    suspend fun start(context: Context, latest: Updates.Latest) = install(context, latest)

    suspend fun install(context: Context, latest: Updates.Latest) {
        val app = context.applicationContext
        // Without the grant nothing is downloaded, so the card can send the user to
        // openInstallPermission and call install again afterwards.
        if (!app.packageManager.canRequestPackageInstalls()) {
            current.value = State.NeedsPermission
            return
        }
        current.value = State.Downloading(0f)
        // runCatching turns any exception into Failed, whether a non-200 reply, a timeout, an I/O
        // error or a session error. Installing means only that the session was committed.
        val ok = runCatching { commit(app, download(app, latest.apk)) }.isSuccess
        current.value = if (ok) State.Installing else State.Failed
    }

    /** The system screen where the user lets this app install packages. */
    fun openInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private suspend fun download(context: Context, url: String): File = withContext(Dispatchers.IO) {
        // The file name is fixed, so each download overwrites the previous one.
        val file = File(context.cacheDir, "update.apk")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            // Any other status, including a redirect, throws, and install reports it as Failed.
            check(connection.responseCode == 200)
            // This is -1 when the server sends no length; the check below then leaves the progress
            // at 0.
            val total = connection.contentLengthLong
            var done = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Example: 5 MB received of a 20 MB file gives Downloading(0.25).
                        if (total > 0) current.value = State.Downloading(done.toFloat() / total)
                    }
                }
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
        file
    }

    private fun commit(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        // use closes the session handle after commit has been called.
        installer.openSession(id).use { session ->
            session.openWrite("dralevan.apk", 0, apk.length()).use { output ->
                apk.inputStream().use { it.copyTo(output) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(output)
            }
            // The installer's answers for this session: a confirmation it asks for is shown to the
            // user; the session's end stops the listening, and a failure shows on the card.
            val action = "$ACTION_STATUS.$id"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // An intent without a status counts as success.
                    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
                        // The system's confirmation screen is started from the application
                        // context, which is why NEW_TASK is needed.
                        PackageInstaller.STATUS_PENDING_USER_ACTION ->
                            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        // On success the receiver only stops listening, and the state stays
                        // Installing.
                        PackageInstaller.STATUS_SUCCESS -> context.unregisterReceiver(this)
                        else -> {
                            context.unregisterReceiver(this)
                            current.value = State.Failed
                        }
                    }
                }
            }
            // Not exported, so other apps cannot send this action. The action and the request code
            // below both carry the session id, so PendingIntents for different sessions do not
            // replace one another.
            ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            // Mutable, since the installer adds its status to the intent.
            val status = PendingIntent.getBroadcast(
                context, id, Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // commit returns at once; the result comes through the receiver.
            session.commit(status.intentSender)
        }
    }
}
