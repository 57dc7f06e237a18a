/*
 * Turns text and Base64 images into ESC/POS byte streams and sends each job over a new RFCOMM
 * connection to a bonded device given by address. Every public call goes through adapter() first.
 * A missing or disabled adapter therefore throws IllegalStateException before anything is sent.
 * Each job is framed as INIT, then text or a GS v 0 raster, then FEED.
 */
package com.eltator.android

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Prints ESC/POS text and raster images on a paired Bluetooth printer over the serial-port profile.
 */
@SuppressLint("MissingPermission")
class BluetoothEscPosPrinter(private val context: Context) {

    fun getBondedPrinters(): JSONArray {
        val printers = JSONArray()
        // A device that reports no name is listed under its address.
        adapter().bondedDevices.forEach { device ->
            printers.put(JSONObject().put("name", device.name ?: device.address).put("address", device.address))
        }
        return printers
    }

    fun printText(address: String, text: String) = send(address, textBytes(text))

    fun printImage(address: String, imageData: String) = send(address, imageBytes(imageData))

    fun printReceipt(address: String, text: String, logoData: String) {
        // A blank logo adds no bytes, so the receipt equals printText. Otherwise the stream is the
        // logo raster and then the text, each with its own INIT and FEED, sent in one write.
        val logo = if (logoData.isBlank()) ByteArray(0) else imageBytes(logoData)
        send(address, logo + textBytes(text))
    }

    private fun adapter(): BluetoothAdapter {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Bluetooth is not available on this device.")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is turned off.")
        return adapter
    }

    private fun send(address: String, bytes: ByteArray) {
        // The socket is closed in finally even when connect or write throws, and the exception
        // still reaches the caller.
        val socket = adapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            socket.connect()
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        } finally {
            socket.close()
        }
    }

    private fun textBytes(text: String): ByteArray = INIT + text.toByteArray(Charsets.UTF_8) + FEED

    private fun imageBytes(imageData: String): ByteArray {
        // substringAfter returns the whole string when the delimiter is missing, so both a data
        // URL and bare Base64 are accepted.
        val data = Base64.decode(imageData.substringAfter("base64,", imageData), Base64.DEFAULT)
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw IllegalArgumentException("Image data could not be decoded.")
        // Only wider images are scaled, and the aspect ratio is kept: 768x100 becomes 384x50.
        // maxOf keeps a very flat image at least one dot tall.
        if (bitmap.width > PRINTER_DOTS) {
            bitmap = Bitmap.createScaledBitmap(bitmap, PRINTER_DOTS, maxOf(1, bitmap.height * PRINTER_DOTS / bitmap.width), true)
        }
        val width = bitmap.width
        val height = bitmap.height
        // Rounds up to whole bytes: 10 dots need 2 bytes per row.
        val widthBytes = (width + 7) / 8
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val raster = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                // Integer luminance from 0 to 255, with per-mille weights 299/587/114.
                val luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000
                val i = y * widthBytes + x / 8
                // A dot prints only where alpha is at least 128 and luminance is below 128, so
                // transparent pixels stay blank. The leftmost dot of each byte is its high bit, so
                // x = 9 sets 0x40 in byte 1.
                if (Color.alpha(p) >= 128 && luminance < 128) raster[i] = (raster[i].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        // GS v 0, normal density: width in bytes and height in dots, each low byte first.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0, widthBytes.toByte(), (widthBytes shr 8).toByte(), height.toByte(), (height shr 8).toByte())
        return INIT + header + raster + FEED
    }

    private companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        // 58 mm paper holds 384 dots a line.
        const val PRINTER_DOTS = 384
        val INIT = byteArrayOf(0x1B, 0x40)
        val FEED = "\n\n\n\n".toByteArray()
    }
}
