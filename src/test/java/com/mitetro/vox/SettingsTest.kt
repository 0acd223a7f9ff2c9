/*
 * Tests the settings screen's stored values and the screens that read them: keep-screen-on, the
 * push-to-talk mode, and the design picker, whose previews load from the server and then from a
 * disk cache. It also covers display-name changes sent to the server and logout. The static
 * getters of SettingsActivity are checked for how they fall back on badly typed stored values and
 * how they clamp channel priorities.
 */
package com.mitetro.vox

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : VoxTest() {
    private fun settings() = launch(SettingsActivity::class.java)

    @Test fun switchAndChoiceAreStoredAndHonoured() {
        val s = settings()
        // Keep-screen-on starts enabled, so one click turns it off.
        s.findViewById<View>(R.id.switchKeepScreenOn).performClick()
        s.findViewById<View>(R.id.btnPttMode).performClick()
        latestDialog().clickItem("Tap to start and stop")
        assertFalse(SettingsActivity.isKeepScreenOnEnabled(app))
        assertEquals("toggle", SettingsActivity.getPttMode(app))
        val label = "Push-to-talk: Tap to start and stop"
        assertEquals(label, s.findViewById<Button>(R.id.btnPttMode).text.toString())
        // A fresh activity must show both choices read back from storage.
        val again = settings()
        assertFalse(again.findViewById<MaterialSwitch>(R.id.switchKeepScreenOn).isChecked)
        assertEquals(label, again.findViewById<Button>(R.id.btnPttMode).text.toString())
        // The channel screen reads both: no keep-screen-on flag, and the talk button works by taps.
        val channel = launch(ChannelActivity::class.java,
            Intent(app, ChannelActivity::class.java).putExtra("channel_id", "c1").putExtra("channel_type", "private"))
        // The keep-screen-on window flag is absent, and in "toggle" mode the talk button answers
        // plain clicks.
        assertEquals(0, channel.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertTrue(channel.findViewById<View>(R.id.pttButton).hasOnClickListeners())
    }

    @Test fun designChosenFromServerPreviews() {
        val designs = settings().findViewById<RecyclerView>(R.id.designsRecycler)
        // Five designs are offered; stored layouts are clamped to 0..4 further down.
        assertEquals(5, designs.adapter!!.itemCount)
        val preview = { designs.row(2).itemView.findViewById<ImageView>(R.id.designPreviewImage).drawable }
        // Waits for the server's preview bitmap to load, then checks its 120-pixel width.
        idleUntil { (preview() as? BitmapDrawable)?.bitmap != null }
        assertEquals(120, (preview() as BitmapDrawable).bitmap.width)
        // After a restart (memory cache empty) a preview saved a minute ago shows from disk, server gone.
        (DesignPreviewAdapter::class.java.getDeclaredField("bitmapCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        File(app.cacheDir, "design_previews").listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 60_000) }
        // With the server closed, the preview can only come from a cached file one minute old.
        server.close()
        val restarted = settings().findViewById<RecyclerView>(R.id.designsRecycler)
        idleUntil { (restarted.row(2).itemView.findViewById<ImageView>(R.id.designPreviewImage).drawable as? BitmapDrawable) != null }
        // Row 2 of the first screen's list stores layout 2 and marks that row as selected.
        designs.row(2).itemView.performClick()
        assertEquals(2, SettingsActivity.getSelectedLayout(app))
        assertTrue(designs.row(2).itemView.isSelected)
    }

    @Test fun changesDisplayNameOnServer() {
        signIn("alice")
        val s = settings()
        val name = s.findViewById<EditText>(R.id.etUserName)
        val save = s.findViewById<View>(R.id.btnSaveName)
        assertEquals("Alice", name.text.toString())
        // A blank name starts no request, so the save button stays enabled.
        name.setText("   ")
        save.performClick()
        assertTrue(save.isEnabled) // no request started
        // The name is trimmed before it is sent. The button stays disabled until the request
        // finishes, and then both the server account and the stored name hold "Alice Smith".
        name.setText(" Alice Smith ")
        save.performClick()
        assertFalse(save.isEnabled)
        idleUntil { save.isEnabled }
        assertEquals("Alice Smith", synchronized(server.lock) { server.accounts["alice@example.com"]!!.displayName })
        assertEquals("Alice Smith", PreferencesManager.getUserName(app))
    }

    @Test fun logoutStopsServiceClearsSessionAndShowsSignIn() {
        signIn("alice")
        val s = settings()
        s.findViewById<View>(R.id.btnLogout).performClick()
        // After confirming logout, the screen finishes, stops VoxService, clears the session and
        // starts AuthActivity with its sign-in buttons shown.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { s.isFinishing }
        assertEquals(VoxService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(PreferencesManager.isUserLoggedIn(app))
        val auth = next(s, AuthActivity::class.java)
        assertFalse(auth.isFinishing)
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.block_buttons).visibility)
    }

    @Test fun storedValuesFallBackAndPrioritiesAreClamped() {
        val prefs = app.getSharedPreferences("vox_settings", 0)
        // Values stored as the wrong type fall back to the defaults: keep-screen-on is on and the
        // layout is 0.
        prefs.edit().putString("keep_screen_on", "no").putString("radio_layout", "3").commit()
        assertTrue(SettingsActivity.isKeepScreenOnEnabled(app))
        assertEquals(0, SettingsActivity.getSelectedLayout(app))
        // Stored layouts are clamped to the five designs: 7 becomes 4 and -1 becomes 0.
        for ((stored, used) in listOf(7 to 4, -1 to 0)) {
            prefs.edit().putInt("radio_layout", stored).commit()
            assertEquals(used, SettingsActivity.getSelectedLayout(app))
        }
        // Priorities that cannot be parsed read as 0.
        prefs.edit().putString("channel_priorities", "not json").commit()
        assertEquals(0, SettingsActivity.getChannelPriority(app, "c1"))
        // Priorities are clamped to -10..10, and setting one to 0 removes its key, which leaves
        // only c2 in the stored JSON.
        SettingsActivity.setChannelPriority(app, "c1", 15)
        SettingsActivity.setChannelPriority(app, "c2", -15)
        assertEquals(10, SettingsActivity.getChannelPriority(app, "c1"))
        SettingsActivity.setChannelPriority(app, "c1", 0)
        assertEquals("""{"c2":-10}""", prefs.getString("channel_priorities", null))
    }
}
