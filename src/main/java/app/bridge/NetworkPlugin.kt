/*
 * Reports the device's current connection as a short label such as none, wifi, 2g, 3g, 4g or
 * ethernet, and pushes that label as an event whenever the system broadcasts a connectivity
 * change. A bridge caller reads the label through handleGet with key type and names the event
 * through handleSet with key callback. That stored name is the only state shared with the
 * broadcast receiver. onResume registers the receiver with the filter built in the constructor,
 * and onPause unregisters it, so the two are expected to be called in that order.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import json.ApiManager

class NetworkPlugin :ApiManager {
    private var context : Context
    private var pluginName : String
    private var callbackName: String? = null
    private val intentFilter = IntentFilter()

    private val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
                // A null or empty name means no event is sent and the change is only logged, so
                // setting the callback key to an empty string turns events off.
                if (!TextUtils.isEmpty(callbackName)) {
                    callback?.onEvent(callbackName!!, describeNetworkInfo(networkInfo))
                }
                Log.d(getName(),"Network is changed: "+describeNetworkInfo(networkInfo))
            }
        }
    }

    constructor(mContext:Context) {
        context = mContext
        pluginName = "network"
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
    }

    override fun getName(): String {
        return pluginName
    }

    override fun getMethods(): List<String> {
        return supportedKeys
    }

    /**
     * Maps a NetworkInfo to the label used by both the query and the event. Null or disconnected
     * gives none, and WiMAX is reported as wifi. Mobile links are graded by subtype, so
     * NETWORK_TYPE_LTE gives 4g and an unlisted subtype gives unknown. Any other type falls back
     * to its lowercased type name, so a connected Bluetooth link would read bluetooth.
     */
    private fun describeNetworkInfo(info: NetworkInfo?): String {
        return if (info == null || !info.isConnected) "none"
        else if (info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_WIMAX) "wifi"
        else if (info.type == ConnectivityManager.TYPE_MOBILE) {
            when (info.subtype) {
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GPRS -> "2g"
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSUPA -> "3g"
                TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                else -> "unknown"
            }
        } else if (info.type == ConnectivityManager.TYPE_ETHERNET) "ethernet" else info.typeName.toLowerCase()
    }

    private fun currentNetworkType(): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo can be null when no network is active, and describeNetworkInfo turns
        // that into none.
        val network = connectivityManager.activeNetworkInfo
        return describeNetworkInfo(network)
    }

    override fun onPause() {
        context.unregisterReceiver(networkReceiver)
    }

    override fun onResume() {
        context.registerReceiver(networkReceiver, intentFilter)
    }

    override fun handleHas(action: String?, value: String?): Boolean {
        return action == null || supportedKeys.contains(action)
    }

    override fun handleGet(action: String?, value: String?): String {
        return when  {
            "type" == action -> currentNetworkType()
            "callback" == action && callbackName != null -> callbackName!!
            else -> emptyString
        }
    }

    override fun handleSet(action: String?, value: String?) {
        if ("callback" == action) {
            // A null value clears the stored name, which stops events; keys other than callback
            // are ignored.
            callbackName = value
        }
    }

    companion object {
        private val supportedKeys = listOf("type", "callback")
    }
}
