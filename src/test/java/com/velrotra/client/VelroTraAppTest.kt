/*
 * Robolectric UI tests that start MainActivity for real against a local ProxyApiServer. Each test
 * first writes saved settings, then drives the Compose screen only through its visible Vietnamese
 * texts and waits for status lines. VPN consent is controlled through
 * ShadowVpnService.setPrepareResult. Services the app starts are not run on their own; runService
 * hands the last started intent to a ServiceController so that ProxyVpnService receives it. After
 * each test, the service, the activity and the server are shut down in that order.
 */
package com.velrotra.client

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrotra.client.vpn.ProxyVpnService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.ProxyApiServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VelroTraAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = ProxyApiServer("key-1")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("velrotra_prefs", 0)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<ProxyVpnService>? = null

    /** A returning user: the saved settings point at the stand-in. */
    @Before
    fun saveSettings() {
        // Robolectric gives each test a new Application; this factory keeps the first one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        saveSettings("key-1")
    }

    /**
     * commit writes synchronously, so the activity launched next reads these values.
     */
    private fun saveSettings(key: String) {
        prefs.edit().putString("base_url", server.url).putString("proxy_key", key).commit()
    }

    @After
    fun stop() {
        service?.destroy()
        scenario.close()
        server.stop()
    }

    private fun launch() {
        // Relaunching closes the old activity first, so a second launch acts like reopening the
        // app with the saved settings.
        if (::scenario.isInitialized) scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The three provinces are the ones the server lists, so every launch waits until they are
        // loaded.
        waitFor("Đã tải 3 tỉnh thành")
    }

    /**
     * Matches on substrings and throws once 5 seconds pass without a match.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The screen scrolls, so a node may sit below the fold; it is scrolled into view before the
     * click.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    /**
     * Moves the main looper's clock forward so that delayed main-thread work runs, without waiting
     * in real time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What Android does with the service intent the app started last. */
    private fun runService() {
        val intent = shadowOf(app).nextStartedService
        // The first call builds and creates the service, and later calls reuse the same controller
        // with the new intent, so STOP and RESTART reach the instance that holds the tunnel.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(ProxyVpnService::class.java, intent).create()).startCommand(0, 1)
    }

    private fun connect() {
        // A null prepare result means consent is already given, so the app skips the consent
        // screen and establish hands out a tunnel.
        ShadowVpnService.setPrepareResult(null)
        launch()
        waitFor("127.0.0.1:20011")
        tap("Kết nối VPN")
        runService()
        idleFor(1000)
        waitFor("VPN đã kết nối qua 127.0.0.1:20011")
    }

    /** The start, which the README's start command runs: it prints the status line and saves the screen. */
    @Test
    fun startShowsProvincesAndSavedKeysIp() {
        launch()
        waitFor("127.0.0.1:20011")
        compose.onNodeWithText("Hồ Chí Minh").assertExists()
        scenario.onActivity {
            // The app requests exactly one permission at start, the notification permission.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
            println("Status: " + ViewModelProvider(it)[ProxyViewModel::class.java].uiState.value.statusMessage)
            val view = it.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/screen.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }

    @Test
    fun reloadShowsUnreachableServer() {
        launch()
        // With the server gone, the reload fails with a connection error and shows the load-error
        // prefix.
        server.stop()
        tap("Tải lại")
        waitFor("Lỗi tải tỉnh thành: ")
    }

    @Test
    fun pickedProvinceIsKeptAndGivesTheNewIp() {
        launch()
        tap("Đà Nẵng")
        launch()
        waitFor("127.0.0.1:20011")
        compose.onNodeWithText("Đà Nẵng").assertIsSelected()
        tap("Đổi IP")
        waitFor("127.0.0.1:2003")
    }

    @Test
    fun getCurrentIpNeedsAnAcceptedKey() {
        launch()
        tap("Lấy IP hiện tại")
        waitFor("Đã lấy IP hiện tại")
        compose.onNodeWithText("127.0.0.1:20011").assertExists()
        tap("Cài đặt")
        // A blank key fails the app's own check, while "key-9" reaches the server, which was
        // started only with key-1, so it answers 403 with its error message.
        compose.onNodeWithText("Proxy Key").performTextReplacement(" ")
        tap("Cài đặt")
        tap("Lấy IP hiện tại")
        waitFor("Vui lòng nhập Proxy Key")
        compose.onNodeWithText("Proxy Key").performTextReplacement("key-9")
        tap("Lấy IP hiện tại")
        waitFor("Lỗi: Proxy key không hợp lệ")
    }

    @Test
    fun changeIpGivesAnotherProxy() {
        launch()
        waitFor("127.0.0.1:20011")
        tap("Đổi IP")
        waitFor("Đã đổi IP thành công")
        // 20011 is held or just dropped by key-1, so the next free Hà Nội address, 20012, is
        // rented.
        compose.onNodeWithText("127.0.0.1:20012").assertExists()
    }

    @Test
    fun connectNeedsConsentAndAnIp() {
        // With an empty key there is no IP, and the default prepare result asks for consent, so a
        // consent activity is started here.
        saveSettings("")
        launch()
        tap("Kết nối VPN")
        scenario.onActivity {
            ShadowVpnService.setPrepareResult(null)
            // Hands the consent activity's OK back to the app, as the system would after the user
            // accepts.
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("Chưa có IP proxy. Hãy lấy IP trước!")
        saveSettings("key-1")
        connect()
        assertEquals("127.0.0.1:20011", ProxyVpnService.connectedProxy)
    }

    @Test
    fun disconnectStopsTheService() {
        connect()
        tap("Ngắt VPN")
        runService()
        waitFor("VPN đã ngắt kết nối")
        assertFalse(ProxyVpnService.isRunning())
    }

    @Test
    fun changeIpWhileConnectedRestartsTheVpn() {
        connect()
        tap("Đổi IP")
        waitFor("Đang kết nối lại VPN")
        runService()
        // Gives the app's delayed reconnect time to run on the main looper after the RESTART
        // intent.
        idleFor(1500)
        waitFor("VPN đã kết nối lại với IP mới: 127.0.0.1:20012")
        assertEquals("127.0.0.1:20012", ProxyVpnService.connectedProxy)
    }

    @Test
    fun revokedVpnShowsOffAtTheNextPoll() {
        connect()
        // onRevoke and destroy end the tunnel the way the system would when revoking, and
        // onDestroy clears connectedProxy. idleFor then lets the app's next check see that the VPN
        // is off.
        service!!.get().onRevoke()
        service!!.destroy()
        idleFor(3000)
        waitFor("Kết nối VPN")
    }

    @Test
    fun settingsAreSavedAndFold() {
        // A trailing slash and a missing key check that saving replaces both values.
        prefs.edit().putString("base_url", server.url + "/").remove("proxy_key").commit()
        launch()
        compose.onNodeWithText("Base URL").performTextReplacement(server.url)
        compose.onNodeWithText("Proxy Key").performTextReplacement("key-1")
        tap("Lưu cài đặt")
        waitFor("Đã lưu cài đặt")
        // Saving folds the settings section, so its fields leave the tree.
        compose.onNodeWithText("Base URL").assertDoesNotExist()
        launch()
        tap("Cài đặt")
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("key-1").assertExists()
        tap("Cài đặt")
        compose.onNodeWithText("Proxy Key").assertDoesNotExist()
    }

    @Test
    fun copyPutsTheIpOnTheClipboard() {
        launch()
        waitFor("127.0.0.1:20011")
        // With autoAdvance off, the clock moves only by advanceTimeBy, so the test can see the
        // copied label before its reset fires.
        compose.mainClock.autoAdvance = false
        tap("Sao chép")
        compose.mainClock.advanceTimeBy(100)
        assertEquals("127.0.0.1:20011", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("Đã sao chép", substring = true).assertExists()
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText("Đã sao chép", substring = true).assertDoesNotExist()
    }
}
