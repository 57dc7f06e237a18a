/*
 * Robolectric tests that drive the app through the bridge object the activity registered on its
 * WebView. They check page setup, connectivity, offline storage, Bluetooth printing, HTML printing
 * and image sharing. pair() enables the shadow adapter and bonds named devices. printed() reads
 * what a print job wrote to the shadow socket. The tests poll for printed bytes and idle the main
 * looper to see results.
 */
package com.eltator.android

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val bridge = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as AndroidPosBridge
    private val adapter = activity.getSystemService(BluetoothManager::class.java).adapter
    /**
     * The bytes expected for "Hi": ESC @, the text, then four line feeds.
     */
    private val text = byteArrayOf(0x1B, 0x40) + "Hi\n\n\n\n".toByteArray()

    /** A 10x2 PNG, black at (0,0) and (9,1), transparent elsewhere, and the bytes that print it. */
    private val png = ByteArrayOutputStream().also {
        val image = BufferedImage(10, 2, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, 0xFF000000.toInt())
        image.setRGB(9, 1, 0xFF000000.toInt())
        ImageIO.write(image, "png", it)
    }.toByteArray()
    /**
     * Expected output for png: the header gives 2 width bytes (10 dots rounded up) and a height of
     * 2. Row 0 has dot 0 as its high bit, 0x80, written -128 as a signed byte. Row 1 has dot 9 as
     * bit 0x40 of its second byte.
     */
    private val raster = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, -128, 0, 0, 0x40) + "\n\n\n\n".toByteArray()

    private fun json(response: String) = JSONObject(response)

    private fun pair(vararg addresses: String) {
        shadowOf(adapter).setEnabled(true)
        // Names are set so each bonded device reports "P" rather than null.
        shadowOf(adapter).setBondedDevices(addresses.map { adapter.getRemoteDevice(it).apply { shadowOf(this).setName("P") } }.toSet())
    }

    /** What the printer's (shared) socket received, waiting up to 2 s for [count] bytes; then a fresh socket. */
    private fun printed(count: Int): ByteArray {
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = shadowOf(socket).outputStreamSink
        // Polls up to 100 times at 20 ms. A count of 0 returns at once, which checks that nothing
        // was sent.
        repeat(100) { if (sink.available() < count) Thread.sleep(20) }
        // Reset after reading so the next check starts on a new socket.
        return sink.readNBytes(sink.available()).also { ShadowBluetoothDevice.reset() }
    }

    @Test
    fun startLoadsPageWithBridgeAndOpensPicker() {
        assertEquals(MainActivity.POS_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && bridge.isAvailable())
        assertEquals("1.2.1", bridge.getVersion())
        // Invoked by hand to run the client's page-finished handler.
        shadowOf(webView).webViewClient.onPageFinished(webView, MainActivity.POS_URL)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        pair("00:11:22:33:44:55")
        activity.findViewById<View>(R.id.selectPrinterButton).performClick()
        val fromButton = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(fromButton.isShowing && shadowOf(activity).clickMenuItem(R.id.action_select_printer))
        // The menu path must open a dialog other than the button's.
        assertNotSame(fromButton, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun isOnlineFollowsInternetCapability() {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // Empty capabilities count as offline; adding INTERNET to the same object flips the
        // answer.
        assertEquals(false, bridge.isOnline())
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals(true, bridge.isOnline())
    }

    @Test
    fun catalogAndSalesAreKeptOffline() {
        assertEquals("{}", bridge.getCatalog())
        assertEquals("", json(bridge.getPrinterAddress()).getString("address"))
        bridge.saveCatalog("""{"items":[1]}""")
        assertEquals("""{"items":[1]}""", OfflineStore(activity).getCatalog())
        val first = json(bridge.saveSale("""{"total":5}""")).getString("localId")
        val second = json(bridge.saveSale("""{"total":7}""")).getString("localId")
        // "[1]" is JSON but not an object, so the save must fail. The count of 2 below shows it
        // also left the queue unchanged.
        assertEquals(false, json(bridge.saveSale("[1]")).getBoolean("ok"))
        val pending = json(bridge.getPendingSales()).getJSONArray("sales")
        assertEquals(2, pending.length())
        // Index 1 is the second sale, so order is kept and the payload comes back as an object.
        assertEquals(7, pending.getJSONObject(1).getJSONObject("payload").getInt("total"))
        assertTrue(first != second && pending.getJSONObject(1).getString("localId") == second && pending.getJSONObject(1).has("createdAt"))
        bridge.markSaleSynced(first, "S1")
        assertEquals(listOf(second), OfflineStore(activity).getPendingSales().map { it.localId })
    }

    @Test
    fun printerIsListedChosenAndPrintedTo() {
        assertEquals(false, json(bridge.getBondedPrinters()).getBoolean("ok"))
        pair("00:11:22:33:44:55", "00:11:22:33:44:66")
        assertEquals(2, json(bridge.getBondedPrinters()).getJSONArray("printers").length())
        // With no printer chosen, printing shows the picker and sends nothing.
        assertEquals("Selection dialog shown.", json(bridge.printText("Hi")).getString("message"))
        assertEquals(0, printed(0).size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(2, dialog.listView.count)
        shadowOf(dialog).clickOnItem(0)
        // Either paired address is accepted, whichever the list put first.
        assertTrue(json(bridge.getPrinterAddress()).getString("address").startsWith("00:11:22:33:44:"))
        bridge.printText("Hi")
        assertArrayEquals(text, printed(text.size))
        bridge.printImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png))
        assertArrayEquals(raster, printed(raster.size))
        bridge.printReceipt("Hi", Base64.getEncoder().encodeToString(png))
        // The receipt logo is passed as bare Base64, and its raster must come before the text.
        assertArrayEquals(raster + text, printed(raster.size + text.size))
        shadowOf(adapter).setEnabled(false)
        bridge.printImage(Base64.getEncoder().encodeToString(png))
        Thread.sleep(500)
        // The wait and the looper idle let the failure from adapter(), with its message, reach a
        // toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bluetooth is turned off.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printHtmlReachesPrintManager() {
        // Blank HTML must be rejected.
        assertEquals(false, json(bridge.printHtml(" ", "T")).getBoolean("ok"))
        bridge.printHtml("<p>Hi</p>", "T")
        // The private printWebView field is read by reflection to reach the view holding the HTML.
        val printView = AndroidPosBridge::class.java.getDeclaredField("printWebView").apply { isAccessible = true }.get(bridge) as WebView
        assertTrue(shadowOf(printView).lastLoadDataWithBaseURL.data.contains("<body><p>Hi</p></body>"))
        shadowOf(printView).webViewClient.onPageFinished(printView, null)
        // Success is judged by any log under the PrintManager tag after the page finishes.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())
    }

    @Test
    fun shareImageSharesContentUri() {
        assertTrue(json(bridge.shareImage(Base64.getEncoder().encodeToString(png), "Inv 1", "T", "x")).getBoolean("ok"))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The title "Inv 1" must become the file Inv_1.png under the shared_invoices root of the
        // fileprovider authority.
        assertEquals("content://com.eltator.android.fileprovider/shared_invoices/Inv_1.png", uri.toString())
        // Reading the URI back through the content resolver must give the exact PNG bytes.
        assertArrayEquals(png, activity.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
