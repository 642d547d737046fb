/*
 * Builds short text descriptions of the device from android.os.Build and the default Bluetooth
 * adapter, reading fresh values on every call with no shared state.
 */
package app.util

import android.bluetooth.BluetoothAdapter
import android.os.Build

object DeviceInfo {

    private fun capitalize(s: String): String {
        if (s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            first.uppercaseChar() + s.substring(1)
        }
    }

    @JvmStatic
    fun getDeviceModel(): String {

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        var result = ""

        // The match is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
        // while model "X1" gives "Acme X1" too.
        if (model.startsWith(manufacturer, false)) {
           result =  capitalize(model)

        } else {
            result =  capitalize(manufacturer) + " " + model
        }

        // A 20-character result with a 30-character device sums to 50, so no suffix is added.
        Build.DEVICE?.let { device ->

            if (result.length + device.length <  47) {

                result =  result + "(" + device + ")"
            }
        }

        return result;
    }

    @JvmStatic
    fun getOsVersion(): String {

        return Build.VERSION.RELEASE + "(" +Build.VERSION.SDK_INT + ")"
    }

    @JvmStatic
    fun getBluetoothName(): String {

        var mychanged = ""
        try {
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // A device with no adapter yields "Unknown", and so does any exception from
                // getName.
                mychanged = mBluetoothAdapter?.getName() ?: "Unknown"

        } catch (e: Exception) {
            e.printStackTrace()
            mychanged = "Unknown"
        }
        return mychanged
    }
}
