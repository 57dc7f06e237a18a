/*
 * Sets up a WebView with JavaScript and DOM storage, registers the bridge under BRIDGE_NAME and
 * loads POS_URL. The progress bar shows only while a page is loading. The select-printer button
 * and the options-menu item both call bridge.selectPrinter(). On Android 12 and later,
 * BLUETOOTH_CONNECT is requested at start.
 */
package com.eltator.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the shop's web POS in a WebView and hands its JavaScript the AndroidPosBridge.
 */
class MainActivity : Activity() {
    private lateinit var bridge: AndroidPosBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Created before the listeners and the menu below can reach it.
        bridge = AndroidPosBridge(this)
        val progressBar = findViewById<View>(R.id.progressBar)
        findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Registered before loadUrl so the page's scripts can reach the bridge from the first
            // load.
            addJavascriptInterface(bridge, BRIDGE_NAME)
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progressBar.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar.visibility = View.GONE
                }
            }
            loadUrl(POS_URL)
        }
        findViewById<View>(R.id.selectPrinterButton).setOnClickListener { bridge.selectPrinter() }
        // Skipped below API 31, where the BLUETOOTH_CONNECT permission does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items get the default handling, and the printer item is consumed by returning
        // true.
        if (item.itemId != R.id.action_select_printer) return super.onOptionsItemSelected(item)
        bridge.selectPrinter()
        return true
    }

    companion object {
        /** The name under which the page's JavaScript finds the bridge. */
        const val BRIDGE_NAME = "AndroidPosBridge"

        /** The address of the shop's web POS page. */
        const val POS_URL = "https://pos.example.com/"
    }
}
