package com.ralnevan.chujian

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import com.hm.library.http.okhttp.OkHttpUtils
import com.luck.picture.lib.PictureSelector
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.controller.KmsgController
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.activity.welcome.LogoActivity
import com.ralnevan.chujian.ui.activity.welcome.SupplementaryActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * Base of the app's tests: Robolectric creates App; the replacement server runs in this JVM and the app's
 * fixed https hosts reach it through the JVM's proxy settings (its certificate is in the trust store that
 * the pom names).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        private var nextPhone = 13900000000L + (System.currentTimeMillis() / 1000 % 100000) * 1000
        fun newPhone() = (nextPhone++).toString()
    }

    val server: StubServer = StubServer.shared()

    /** The other user's phone on the message socket: online to the server; [next] reads what is pushed to it. */
    inner class Phone(who: Pair<Int, String>) : java.io.Closeable {
        private val socket = java.net.Socket("localhost", server.kmsgPort()).apply { soTimeout = 15000 }
        private val input = socket.getInputStream().bufferedReader()
        init {
            socket.getOutputStream().write("{\"op\":\"login\",\"uid\":${who.first},\"token\":\"${who.second}\"}\n".toByteArray())
            check(input.readLine().contains("\"code\":0"))
        }
        /** The data of the next message of [type] pushed to this phone (others are skipped; one of type [unless] before it fails). */
        fun next(type: Int, unless: Int = -1): org.json.JSONObject {
            while (true) org.json.JSONObject(input.readLine()).optString("body").takeIf { it.isNotEmpty() }?.let { org.json.JSONObject(it) }
                ?.let { check(it.optInt("type") != unless) { "a message of type $unless came first" }; if (it.optInt("type") == type) return it.getJSONObject("data") }
        }
        override fun close() = socket.close()
    }

    @Before
    fun pointAppAtServer() {
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", server.proxyPort().toString())
        MainActivity.instance = null
        App.ossToken = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    /** Each test is a new process to the app: the last one's session and socket end with it. */
    @After
    fun endSession() {
        App.isLogout = true
        KmsgController.close()
    }

    /** The permissions LogoActivity asks for; a user grants them, unless a test says otherwise. */
    open val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    )

    /** Runs the main looper until [done] holds, letting the server's answers arrive. */
    fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Lets [seconds] of the app's delayed work run. */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The controllers of the activities this test opened, to play Android's part in their later lifecycle. */
    val controllers = HashMap<Activity, ActivityController<*>>()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type)).setup().also { controllers[it.get()] = it }.get()

    /** The activity [from] started last, created as Android would; fails if it is of another class. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent?.component?.className == type.name) { "expected ${type.name}, started: ${intent?.component}" }
        return open(type, intent)
    }

    /** The user comes back to [activity] from a screen it opened: Android pauses and resumes it. */
    fun back(activity: Activity) = controllers.getValue(activity).pause().resume()

    /** Spins [wheel] as a finger does, a row at a time, until it shows [value]. */
    fun spin(wheel: NumberPicker, value: Int) = waitFor("the wheel at $value") {
        if (wheel.value != value && wheel.height > 0) {
            val up = if (wheel.value < value) -1 else 1 // a finger going up brings the next value
            val slop = ViewConfiguration.get(wheel.context).scaledTouchSlop + 1f
            val t = SystemClock.uptimeMillis()
            listOf(0f, slop, slop + wheel.height / 3f, slop + wheel.height / 3f).forEachIndexed { i, dy ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 3 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, action, wheel.width / 2f, wheel.height / 2f + up * dy, 0))
            }
        }
        wheel.value == value
    }

    fun click(activity: Activity, id: Int) = check(press(activity.findViewById(id)))

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** SMS login through LogoActivity, as a user does: code requested, code typed, agreement already ticked. */
    fun smsLogin(phone: String = newPhone()): LogoActivity {
        val logo = open(LogoActivity::class.java)
        later(2)
        type(logo, R.id.ed_mobile, phone)
        click(logo, R.id.btn_get_code)
        waitFor("sms code") { StubServer.lastSmsCode(phone) != null }
        type(logo, R.id.ed_code, StubServer.lastSmsCode(phone))
        click(logo, R.id.btn_login)
        return logo
    }

    /** A new user logged in, with the profile completed on SupplementaryActivity: the main screen. */
    fun login(phone: String = newPhone(), sex: Int = R.id.iv_man): MainActivity {
        val logo = smsLogin(phone)
        waitFor("the profile form") { shadowOf(logo).peekNextStartedActivity() != null }
        val form = follow(logo, SupplementaryActivity::class.java)
        val head = File(form.cacheDir, "head.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        PictureSelector.setChosenFiles(listOf(head.path))
        click(form, R.id.iv_head)
        later(1)
        type(form, R.id.ed_age, "25")
        click(form, sex)
        click(form, R.id.btn_update)
        waitFor("the main screen") { shadowOf(form).peekNextStartedActivity() != null }
        PictureSelector.setChosenFiles(emptyList())
        return follow(form, MainActivity::class.java)
    }

    /** What a GET of [url] answers, as a browser fetches it (through the proxy the app uses). */
    fun fetch(url: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body()!!.string() }

    /** Runs [block] with the app's requests to paths ending in [path] failing as with no network. */
    fun <T> offline(path: String, block: () -> T): T {
        val client = OkHttpUtils.getmOkHttpClient()
        OkHttpUtils.initClient(client.newBuilder().addInterceptor { chain ->
            if (chain.request().url().encodedPath().endsWith(path)) throw java.io.IOException("network is unreachable") else chain.proceed(chain.request())
        }.build())
        try { return block() } finally { OkHttpUtils.initClient(client) }
    }

    val app: App get() = App.instance
}

/** Presses [v] as a finger does, once the screen is drawn: only a shown view that draws something, a picture, a word or a shown part, can be seen and pressed. */
fun press(v: View): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    check(v.isShown && when (v) {
        is ImageView -> v.drawable != null || v.background != null
        is TextView -> v.text.isNotEmpty()
        is ViewGroup -> (0 until v.childCount).any { v.getChildAt(it).visibility == View.VISIBLE }
        else -> true
    }) { "$v draws nothing a user can see" }
    return v.performClick()
}
