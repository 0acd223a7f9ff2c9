package com.mitetro.vox

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.server.VoxServer
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the tests: a fresh server replacement on 127.0.0.1 for each test, the app pointed at it
 * through `vox.server`, and helpers that wait on the main looper while the app's IO threads work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class VoxTest {
    lateinit var server: VoxServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = VoxServer()
        System.setProperty("vox.server", server.start())
        // Statics outlive a test in Robolectric's sandbox: a push retry chain cut off by the end of
        // an earlier test would otherwise keep PushManager.init from running again.
        PushManager::class.java.getDeclaredField("retryChainActive")
            .apply { isAccessible = true }.setBoolean(PushManager, false)
    }

    @After
    fun stopServer() {
        server.close()
        System.clearProperty("vox.server")
    }

    /** Runs posted main-thread work until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A verified account with [username], signed in on this device as a login stores it. */
    fun signIn(username: String, displayName: String = username.replaceFirstChar { it.uppercase() }): VoxServer.Session {
        server.addAccount("$username@example.com", "password1", displayName, username)
        val session = server.newSession(username)
        PreferencesManager.saveUser(
            app, username, session.accessToken, session.refreshToken, displayName,
            serverDate(session.accessExpiresAt), serverDate(session.refreshExpiresAt)
        )
        return session
    }

    /** A second user of the server, not signed in here. */
    fun otherUser(username: String): VoxServer.Session {
        server.addAccount("$username@example.com", "password1", username.replaceFirstChar { it.uppercase() }, username)
        return server.newSession(username)
    }

    fun serverDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity [from] started last, launched from its intent; fails if it is another class. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == cls.name) { "started ${intent.component}" }
        return launch(cls, intent)
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks the item with [label] in a list dialog. */
    fun AlertDialog.clickItem(label: String) {
        val list: ListView = listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** Lays out the list so its rows have view holders. */
    fun RecyclerView.row(position: Int): RecyclerView.ViewHolder {
        measure(0, 0)
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position) ?: error("no row $position")
    }

    /**
     * A radio service created for [intent] and registered so that bindService connects to it, as
     * the host does on a phone (Robolectric does not create started services by itself).
     */
    fun radio(intent: Intent = Intent(app, VoxService::class.java)): ServiceController<VoxService> {
        val controller = Robolectric.buildService(VoxService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VoxService::class.java), controller.get().onBind(intent)
        )
        return controller.startCommand(0, 1)
    }
}
