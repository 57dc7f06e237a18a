/*
 * Keeps all sales as one JSON array string under the "sales" key. Each save or sync reads the
 * whole array, changes it and writes it back with commit, which blocks until stored. Synced sales
 * stay in the array, marked by serverSaleId, and are only filtered out of the pending list.
 */
package com.eltator.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps the catalog, the queue of sales made offline and the chosen printer in SharedPreferences,
 * so they survive restarts of the app.
 */
class OfflineStore(context: Context) {
    private val prefs = context.getSharedPreferences("offline_store", Context.MODE_PRIVATE)

    class Sale(val localId: String, val createdAt: Long, val payloadJson: String)

    fun saveCatalog(catalogJson: String) {
        prefs.edit().putString("catalog", catalogJson).commit()
    }

    fun getCatalog(): String? = prefs.getString("catalog", null)

    fun saveSale(saleJson: String): String {
        // Parsed first so that text which is not a JSON object never enters the queue.
        JSONObject(saleJson)
        // A new random id for each sale; markSaleSynced later matches on it.
        val localId = UUID.randomUUID().toString()
        val sales = sales().put(
            JSONObject()
                .put("localId", localId)
                .put("createdAt", System.currentTimeMillis())
                .put("payload", saleJson)
        )
        prefs.edit().putString("sales", sales.toString()).commit()
        return localId
    }

    /**
     * Returned in the order saved, with the payload as the original text.
     */
    fun getPendingSales(): List<Sale> {
        val sales = sales()
        return (0 until sales.length()).map { sales.getJSONObject(it) }
            .filter { !it.has("serverSaleId") }
            .map { Sale(it.getString("localId"), it.getLong("createdAt"), it.getString("payload")) }
    }

    /**
     * An unknown localId changes no entry, though the array is still rewritten.
     */
    fun markSaleSynced(localId: String, serverSaleId: String) {
        val sales = sales()
        for (i in 0 until sales.length()) {
            val sale = sales.getJSONObject(i)
            if (sale.getString("localId") == localId) sale.put("serverSaleId", serverSaleId)
        }
        prefs.edit().putString("sales", sales.toString()).commit()
    }

    fun setPrinterAddress(address: String) {
        prefs.edit().putString("printer_address", address).commit()
    }

    fun getPrinterAddress(): String? = prefs.getString("printer_address", null)

    /**
     * A missing key gives an empty array.
     */
    private fun sales() = JSONArray(prefs.getString("sales", "[]"))
}
