/*
 * Lets a web page running in a WebView store its catalog and sales offline, drive a paired
 * Bluetooth receipt printer, print HTML through Android printing and share PNG images. Nearly
 * every method wraps its work in runCatching and returns a JSON string: ok adds "ok": true to any
 * extra fields, and error returns "ok": false with a message. OfflineStore holds the chosen
 * printer address, and every print call reads that address first. Dialogs, toasts, WebView work
 * and activity launches are posted with runOnUiThread, because JavascriptInterface methods are
 * called on a background thread rather than the main thread.
 */
package com.eltator.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The store and printer are built on the application context, while the activity is kept for
 * dialogs, toasts and starting share intents.
 */
class AndroidPosBridge(private val activity: Activity) {
    private val appContext = activity.applicationContext
    private val store = OfflineStore(appContext)
    private val printer = BluetoothEscPosPrinter(appContext)
    /**
     * Keeps the WebView from the latest printHtml call referenced until its page has loaded, and
     * lets the next call destroy it.
     */
    private var printWebView: WebView? = null

    @JavascriptInterface
    fun isAvailable(): Boolean = true

    @JavascriptInterface
    fun getVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun isOnline(): Boolean {
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        // There is no active network or its capabilities are unknown, so the method reports
        // offline and returns false.
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JavascriptInterface
    fun saveCatalog(catalogJson: String): String {
        return runCatching {
            store.saveCatalog(catalogJson)
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun getCatalog(): String {
        // Both a missing catalog and a read failure give "{}", so the page cannot tell them apart;
        // unlike the other methods, no ok envelope is added.
        return runCatching { store.getCatalog() ?: "{}" }.getOrDefault("{}")
    }

    @JavascriptInterface
    fun saveSale(saleJson: String): String {
        return runCatching {
            val localId = store.saveSale(saleJson)
            // Returns the store's id, for example {"localId": ..., "ok": true}, which the page
            // later passes to markSaleSynced.
            ok(JSONObject().put("localId", localId))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun getPendingSales(): String {
        return runCatching {
            val sales = JSONArray()
            store.getPendingSales().forEach { sale ->
                sales.put(
                    JSONObject()
                        .put("localId", sale.localId)
                        .put("createdAt", sale.createdAt)
                        .put("payload", JSONObject(sale.payloadJson))
                )
            }
            ok(JSONObject().put("sales", sales))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun markSaleSynced(localId: String, serverSaleId: String): String {
        return runCatching {
            store.markSaleSynced(localId, serverSaleId)
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun getBondedPrinters(): String {
        return runCatching {
            ok(JSONObject().put("printers", printer.getBondedPrinters()))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun setPrinterAddress(address: String): String {
        return runCatching {
            store.setPrinterAddress(address)
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun getPrinterAddress(): String {
        return runCatching {
            // A missing address is reported as an empty string rather than null.
            ok(JSONObject().put("address", store.getPrinterAddress() ?: ""))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun selectPrinter(): String {
        return runCatching {
            // The dialog is only posted here, so this method returns ok before the user has chosen
            // anything.
            activity.runOnUiThread {
                val printers = printer.getBondedPrinters()
                // With no bonded printers, a toast is shown and no dialog opens.
                if (printers.length() == 0) {
                    Toast.makeText(activity, "No bonded Bluetooth printers found. Please pair your printer in Android settings.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                
                // Each entry reads "name (address)" and keeps the same index as printers, so which
                // maps straight back to the address.
                val names = Array(printers.length()) { i ->
                    val p = printers.getJSONObject(i)
                    "${p.getString("name")} (${p.getString("address")})"
                }
                
                AlertDialog.Builder(activity)
                    .setTitle("Select Bluetooth Printer")
                    .setItems(names) { _, which ->
                        val address = printers.getJSONObject(which).getString("address")
                        // Saves the choice that later print calls read.
                        store.setPrinterAddress(address)
                        Toast.makeText(activity, "Printer selected: ${names[which]}", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun printText(text: String): String {
        return runCatching {
            val address = store.getPrinterAddress()
            // Without a stored address nothing is printed: the picker opens and the call still
            // returns "ok": true, so the page has to call again after a printer is chosen.
            if (address == null) {
                selectPrinter()
                return@runCatching ok(JSONObject().put("message", "Selection dialog shown."))
            }
            // Runs synchronously on the bridge's calling thread, so a print error comes back to
            // the page as "ok": false.
            printer.printText(address, text)
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun printReceipt(text: String, logoData: String): String {
        return runCatching {
            val address = store.getPrinterAddress()
            if (address == null) {
                selectPrinter()
                return@runCatching ok(JSONObject().put("message", "Selection dialog shown."))
            }
            printer.printReceipt(address, text, logoData)
            ok()
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun printImage(imageData: String): String {
        return runCatching {
            val address = store.getPrinterAddress()
            if (address == null) {
                selectPrinter()
                return@runCatching ok(JSONObject().put("message", "Selection dialog shown."))
            }
            // Printing runs on its own thread, so this call returns before the job ends; a failure
            // shows up only as a toast and never in the returned JSON.
            Thread {
                runCatching {
                    printer.printImage(address, imageData)
                }.onFailure { error ->
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            error.message ?: "Bluetooth printing failed.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()
            ok(JSONObject().put("message", "Receipt printing started."))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun printHtml(html: String, title: String): String {
        return runCatching {
            // Blank content is rejected before any UI work is posted.
            if (html.isBlank()) throw IllegalArgumentException("Invoice content is empty.")
            activity.runOnUiThread {
                val safeTitle = title.ifBlank { "Invoice" }
                // Wraps the fragment in a page with zero page margins, a white background, forced
                // black text and a font list that covers Myanmar script.
                val wrappedHtml = """
                <!DOCTYPE html>
                <html>
                  <head>
                    <meta name="viewport" content="width=device-width, initial-scale=1" />
                    <style>
                      @page { margin: 0; }
                      html, body { margin: 0; padding: 0; background: white; }
                      body {
                        font-family: Pyidaungsu, "Noto Sans Myanmar", "Myanmar Text", sans-serif;
                        -webkit-print-color-adjust: exact;
                        print-color-adjust: exact;
                      }
                      * { box-sizing: border-box; color: black !important; }
                      table { border-collapse: collapse; }
                    </style>
                  </head>
                  <body>$html</body>
                </html>
            """.trimIndent()

                // Frees the WebView from the previous print before it is replaced.
                printWebView?.destroy()
                printWebView = WebView(activity).apply {
                    // Scripts inside the invoice HTML do not run.
                    settings.javaScriptEnabled = false
                    webViewClient = object : WebViewClient() {
                        // Printing starts only once the page has loaded, so the adapter renders
                        // the full content.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            val printManager =
                                activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                            val adapter = createPrintDocumentAdapter(safeTitle)
                            // Requests portrait paper of unknown size, 203 by 203 dpi and no
                            // margins for the print job.
                            val attributes = PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
                                .setResolution(PrintAttributes.Resolution("versa", "Versa", 203, 203))
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                .build()
                            printManager.print(
                                safeTitle,
                                adapter,
                                attributes
                            )
                        }
                    }
                    loadDataWithBaseURL(null, wrappedHtml, "text/html", "UTF-8", null)
                }
            }
            // The call returns as soon as work is queued; errors while loading or printing are not
            // reported back to the page.
            ok(JSONObject().put("message", "Print preview opened."))
        }.getOrElse { error(it) }
    }

    @JavascriptInterface
    fun shareImage(imageData: String, fileName: String, title: String, text: String): String {
        return runCatching {
            // Accepts either a data URL or bare base64: "data:image/png;base64,AAAA" decodes
            // "AAAA", and a string without "base64," is decoded whole.
            val pngBytes = Base64.decode(imageData.substringAfter("base64,", imageData), Base64.DEFAULT)
            // For example, "Invoice #12" becomes "Invoice__12.png", and a blank name becomes
            // "invoice.png".
            val safeName = fileName.ifBlank { "invoice.png" }
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .let { if (it.endsWith(".png", ignoreCase = true)) it else "$it.png" }
            // Files go into one fixed cache folder, so sharing again under the same name
            // overwrites the earlier file.
            val sharedDir = File(appContext.cacheDir, "shared_invoices").apply { mkdirs() }
            val imageFile = File(sharedDir, safeName)
            imageFile.writeBytes(pngBytes)

            val authority = "${activity.packageName}.fileprovider"
            // getUriForFile throws when the provider or its paths do not cover this file; that
            // error is caught and returned as "ok": false.
            val uri = FileProvider.getUriForFile(activity, authority, imageFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TITLE, title.ifBlank { "Invoice" })
                putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "Invoice" })
                putExtra(Intent.EXTRA_TEXT, text)
                // Grants read access so the receiving app can open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser carries the read grant as well, so it reaches the app the user picks.
            val chooser = Intent.createChooser(shareIntent, title.ifBlank { "Share invoice" }).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Launch is posted to the UI thread, so ok returns before the share sheet appears.
            activity.runOnUiThread {
                activity.startActivity(chooser)
            }
            ok()
        }.getOrElse { error(it) }
    }

    /**
     * For example, ok() gives {"ok":true}; this puts "ok" into the passed object itself.
     */
    private fun ok(extra: JSONObject = JSONObject()): String = extra.put("ok", true).toString()

    /**
     * Uses a generic message when the exception has none.
     */
    private fun error(throwable: Throwable): String {
        return JSONObject()
            .put("ok", false)
            .put("message", throwable.message ?: "Android bridge error")
            .toString()
    }
}
