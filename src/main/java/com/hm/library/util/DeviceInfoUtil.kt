/*
 * Collects device and app facts from the Android framework and builds a stable per-install device
 * identifier. getDeviceInfo packs package, version, model, OS, subscriber ID, MAC and screen size
 * into a DeviceInfoModel, using getVersion and getVersionName for the version fields. getUDID
 * keeps its identifier in the shared uuid field and in a hidden file under Path.cache, so later
 * calls return the same value without recomputing. Every lookup here catches its exceptions and
 * returns a fixed fallback instead of failing.
 */
package com.hm.library.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.pm.PackageInfoCompat
import com.hm.library.app.HMApp
import com.hm.library.app.Path
import com.hm.library.expansion.splitWithLength
import com.hm.library.model.DeviceInfoModel
import com.orhanobut.logger.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.nio.charset.Charset
import java.util.UUID

object DeviceInfoUtil {
    /**
     * In-memory copy of the identifier; getUDID fills it, and passing refresh = true clears it.
     */
    var uuid: String? = null


    /**
     * Every field falls back to a fixed value, so the model is built even without phone
     * permissions.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceInfo(context: Context): DeviceInfoModel {
        val tm = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        var imsi: String
        // Reading subscriberId can throw, for example without the phone-state permission; the
        // literal "imsi" then stands in.
        try {
            imsi = tm.subscriberId
        } catch (e: Exception) {
            imsi = "imsi"
        }


        val packageName = context.packageName
        val appVersion: String = getVersion(context).toString()
        val appVersionStr: String = getVersionName(context).toString()
        val modelName: String = Build.MODEL.replace(" ", "_")
        val osVersion: String = Build.VERSION.RELEASE
        val mac = NetStateUtil.getMac(context)
        // Always this constant; the device IMEI is not read.
        val imei: String = "unknow"
        var screenWidth = 0
        var screenHeight = 0
        // Screen size needs an Activity; any other Context leaves both dimensions at 0.
        if (context is Activity) {
            screenWidth = ViewTool.getWidth(context)
            screenHeight = ViewTool.getHeight(context)
        }

        return DeviceInfoModel(
            packageName, appVersion, appVersionStr, modelName, "android",
            osVersion, imsi, mac, imei, screenWidth, screenHeight
        )
    }


    /**
     * Returns the long version code, or 0 when the package lookup fails.
     */
    fun getVersion(context: Context): Long {
        try {
            val pi: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return PackageInfoCompat.getLongVersionCode(pi)
        } catch (e: Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            return 0
        }
    }

    /**
     * A null versionName makes the !! throw, which the catch turns into "V1.0".
     */
    fun getVersionName(context: Context): String {
        try {
            val pi: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pi.versionName!!
        } catch (e: Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            return "V1.0"
        }
    }

    /**
     * Matches the start of the subscriber ID against fixed prefixes; an empty ID or an unmatched
     * prefix gives null.
     */
    fun getCarrierByEMSI(emsi: String): String? {
        if (TextUtils.isEmpty(emsi))
            return null
        if (emsi.startsWith("46000") || emsi.startsWith("46002")) {
            return "中国移动"
        } else if (emsi.startsWith("46001")) {
            return "中国联通"
        } else if (emsi.startsWith("46003")) {
            return "中国电信"
        }
        return null
    }

    /**
     * Resolves the app label string resource, or returns "" on any failure.
     */
    fun getAppName(context: Context): String {
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            val labelRes = packageInfo.applicationInfo.labelRes
            return context.resources.getString(labelRes)
        } catch (e: Exception) {
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            return ""
        }

    }

    fun getAppMetaData(context: Context, key: String): String? {
        // Starts as "", so a missing metaData bundle or an empty key returns "" rather than null;
        // a key absent from the bundle gives null.
        var resultData: String? = ""
        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                if (applicationInfo.metaData != null) {
                    try {
                        if (!TextUtils.isEmpty(key))
                            resultData = applicationInfo.metaData.getString(key)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return resultData
    }


    /**
     * Same lookup as getAppMetaData, for the "UMENG_CHANNEL" key.
     */
    fun getUMENG_CHANNEL(context: Context): String? {
        return getAppMetaData(context, "UMENG_CHANNEL")
    }


    /**
     * Order of sources: memory, then the cache file, then a freshly derived value. The derived
     * value comes from ANDROID_ID, else the Wi-Fi MAC, else a random UUID. It is then hashed with
     * Md5Util, formatted with splitWithLength and written back to the cache.
     */
    fun getUDID(refresh: Boolean = false): String {
        if (refresh) {
            uuid = null
            // Refresh drops both the memory copy and the file, so the code below has to derive a
            // new value.
            val cache = File(Path.cache + "/.cache.bin")
            Logger.e("getUDID cache file:${cache.absolutePath}, exits :${cache.exists()}")
            if (cache.exists()) {
                val delete = cache.delete()
                Logger.e("getUDID delete cache:$delete")
            }
        } else {
            // Without refresh, a non-empty cached value returns at once and no file I/O happens.
            if (!TextUtils.isEmpty(uuid)) {
                Logger.e("getUDID from static:$uuid")
                return uuid!!
            }
        }
        val context = HMApp.instance as Context


        if (uuid == null) {
            try {
                val cacheDir = File(Path.cache)
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs()
                }
                val cache = File(Path.cache + "/.cache.bin")

                if (cache.exists()) {
                    try {
                        // Only the first line of the file is read; a blank line falls through to
                        // regeneration.
                        val uid: String? = BufferedReader(FileReader(cache)).use { it.readLine() }
                        if (!TextUtils.isEmpty(uid)) {
                            uuid = uid
                            Logger.e("getUDID from cache")
                            return uuid!!
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // An unreadable cache file is removed so a new one can be written below.
                        cache.delete()
                    }
                }
                // Creates the file before the identifier is derived; the write below then fills
                // it.
                cache.createNewFile()

                val androidId =
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                try {
                    // ANDROID_ID is rejected when empty or equal to any of the listed constant
                    // values.
                    val hasAndroid = !TextUtils.isEmpty(androidId) && androidId != "9774d56d682e549c"
                            && androidId != "0000000000000000"
                            && androidId != "000000000000000"
                            && androidId != "0123456789ABCDEF"
                            && androidId != "0123456789abcdef"
                    if (!hasAndroid) {

                        val wifiMac =
                            NetStateUtil.getMac(context, false)
                        // NetStateUtil.getMac returns "unknown" when no MAC is available; the
                        // fallback is then a random UUID, which only the cache file keeps stable.
                        if (wifiMac != "unknown") {
                            // A name-based UUID gives the same result for the same MAC on every
                            // run.
                            uuid = UUID.nameUUIDFromBytes(wifiMac.toByteArray(Charset.forName("utf8"))).toString()
                            Logger.e("getUDID from wifiMac")
                        } else {
                            uuid = UUID.randomUUID().toString()
                            Logger.e("getUDID from random")
                        }
                    } else {

                        uuid = UUID.nameUUIDFromBytes(androidId.toByteArray(Charset.forName("utf8"))).toString()
                        Logger.e("getUDID from androidId")
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    uuid = UUID.randomUUID().toString()
                }
                // Whatever the source, the value is hashed and regrouped before it is stored, so
                // cached and fresh results have the same format.
                uuid = Md5Util.md5(uuid)
                uuid = uuid!!.splitWithLength("-", 4)

                val os = FileOutputStream(cache)
                os.write(uuid!!.toByteArray())
                os.close()
            } catch (e: Exception) {
                e.printStackTrace()

                // Any file or derivation error skips the cache and hashes ANDROID_ID directly;
                // nothing is written to disk on this path.
                uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                uuid = Md5Util.md5(uuid)
                uuid = uuid!!.splitWithLength("-", 4)
            }
        }
        Logger.e(uuid!!)
        return uuid!!
    }

}
