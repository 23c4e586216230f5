/*
 * Singleton that prepares the SVGA parser and an HTTP response cache, asks OSSConfig for several
 * resource lists, looks up cached gift and emotion files on disk by numeric id, and plays ring
 * sounds through one shared MediaPlayer. init must run before playGift, because init assigns
 * svga_parser. loadMusic stores the ring file paths that playRingIncoming and playRingWaiting
 * later pass to playMusic. Each playMusic call stops and releases the previous player first, so
 * only one sound plays at a time.
 */
package com.ralnevan.chujian.controller

import android.content.Context
import android.media.MediaPlayer
import android.net.http.HttpResponseCache
import android.text.TextUtils
import com.hm.agora.video.VideoCallController
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppConfig
import com.ralnevan.chujian.app.AppPath
import com.ralnevan.chujian.app.AuthPack
import com.ralnevan.chujian.config.OSSConfig
import com.ralnevan.chujian.ui.activity.MainActivity
import com.ralnevan.chujian.ui.view.SVGAImageView
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object ResourceController {

    private lateinit var svga_parser: SVGAParser
    private var mediaPlayer: MediaPlayer?= null
    private var file_ring_incoming: String? = null
    private var file_ring_waiting: String? = null

    fun init(context :Context) {
        SVGAParser.shareParser().init(context)
        // The cache lives in GIFT_DIR/cache with a limit of 1024*1024*128 = 134,217,728 bytes,
        // which is 128 MiB.
        HttpResponseCache.install(File(AppPath.GIFT_DIR,"cache"),1024L*1024*128)

        svga_parser = SVGAParser.shareParser()
    }

    /**
     * The JSON argument is not read. Refreshing only redraws the main banner, if the activity
     * exists, and reruns every loader.
     */
    fun refresh(jsonObject:JSONObject) {
        MainActivity.instance?.refreshBanner()
        loadAll()
    }

    fun loadAll() {

        loadBeauty()
        loadMusic()
        loadGift()
        loadExpression()
        loadRecharge()
        loadPopWind()
    }

    fun loadPopWind(callback:(success:Boolean)->Unit={}) {
        OSSConfig.popWind_list() {

        }
    }


    fun loadBeauty(callback:(success:Boolean)->Unit={}) {
        // Initializes the video call layer with the app id and the recovered key bytes. On failure
        // it shows a warning toast.
        VideoCallController.init(
            App.instance,
            AppConfig.appID_agora,
            AuthPack.recoverKeyBytes(),
            callback = {
                //加载美颜
                if(!it)
                    TipsToast.showTipsWarning("视频通道初始化失败")
            })
    }

    fun loadMusic(callback:(success:Boolean)->Unit={}) {
        OSSConfig.music_list() {
            // Each path containing "ring_incoming" or "ring_waiting" overwrites the stored field,
            // so the last match in the list wins. Because of the else-if, a name containing both
            // goes only to incoming.
            it?.forEach {
                if(it.contains("ring_incoming"))
                    file_ring_incoming = it
                else if(it.contains("ring_waiting"))
                    file_ring_waiting = it
            }

        }
    }

    fun loadGift(callback:(success:Boolean)->Unit={}) {
        OSSConfig.gift_list() {
        }

    }

    fun loadRecharge(callback:(success:Boolean)->Unit={}) {
        OSSConfig.recharge_list() {
        }
    }

    fun loadExpression(callback:(success:Boolean)->Unit={}) {
        OSSConfig.emotion_list() {
        }
    }

    /**
     * Single-digit ids are zero-padded: 5 becomes "05", while 12 stays "12". Files are sorted
     * newest first, so the first name ending "_05.png" plus the cache suffix is the most recent
     * one. The method returns "" when no name matches.
     */
    fun getGiftPng(giftId: Int): String {
        var _giftId = giftId.toString()
        if(_giftId.length == 1)
            _giftId = "0" + _giftId
        File(AppPath.GIFT_DIR).listFiles()!!.let {
            if(it.size > 1) {
                it.sortByDescending { it.lastModified() }
            }

            it.forEach() {
                if(it.name.endsWith("_" + _giftId + ".png" + AppConfig.file_Cache_Suffix))
                    return it.absolutePath
            }
        }
        return ""
    }

    fun playGift(svga_view: SVGAImageView, giftId: Int) {
        var _giftId = giftId.toString()
        if (_giftId.length == 1)
            _giftId = "0" + _giftId
        var filePath = _giftId
        File(AppPath.GIFT_DIR).listFiles()!!.let {
            if(it.size > 1)
                it.sortByDescending { it.lastModified() }

            // once a file matches, later names are compared against its path, so the newest match is kept
            it.forEach() {
                if(it.name.endsWith("_" + filePath + ".svga" + AppConfig.file_Cache_Suffix)) {
                    filePath = it.absolutePath
                }
            }
        }

        // If nothing matched, filePath is still the bare padded id, such as "07". Normally no such
        // file exists, so the method returns without playing.
        if(!File(filePath).exists())
            return

        // Decoding reports back through the callback. On completion the parsed entity is passed to
        // the view to start the animation.
        svga_parser.decodeFromInputStream(FileInputStream(filePath), giftId.toString(), object : SVGAParser.ParseCompletion {
            override fun onError() {
            }

            override fun onComplete(videoItem: SVGAVideoEntity) {
                svga_view.startAnimation(videoItem)
            }
        })
    }

    /**
     * Same lookup as getGiftPng but in EMOTION_DIR. A null emid becomes the string "null", which
     * is four characters long, so it is not padded.
     */
    fun getExpressionPng(emid: Int?): String {
        var _emId = emid.toString()
        if(_emId.length == 1)
            _emId = "0" + _emId
        File(AppPath.EMOTION_DIR).listFiles()!!.let {
            if(it.size > 1) {
                it.sortByDescending { it.lastModified() }
            }

            it.forEach() {
                if(it.name.endsWith("_" + _emId + ".png" + AppConfig.file_Cache_Suffix))
                    return it.absolutePath
            }
        }
        return ""
    }

    fun playRingIncoming() {
        // Plays only when App.canSound is set. Any exception from playMusic, such as an
        // IOException from prepare, is caught here.
        try {
            if (App.canSound)
                playMusic(file_ring_incoming)
        }catch (e:Exception) {

        }
    }

    fun playRingWaiting() {
        try {

        if(App.canSound)
            playMusic(file_ring_waiting)
        }catch (e:Exception) {

        }
    }

    @Throws(IOException::class)
    fun playMusic(fileName:String?, loopPlay:Boolean = true) {
        // stop sits in its own try because MediaPlayer throws IllegalStateException from some
        // states. The player is then released and cleared, so a null or empty name simply stops
        // playback.
        try{
            mediaPlayer?.stop()
        }catch (e:Exception) {
        }
        mediaPlayer?.release()
        mediaPlayer = null
        if(TextUtils.isEmpty(fileName)) {
            return
        }

        if(File(fileName!!).exists()) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource(fileName)
        mediaPlayer?.prepare()
        mediaPlayer?.start()

        // Looping restarts the sound by calling stop, then the synchronous prepare, then start.
        // With loopPlay false, completion calls stopPlayMusic instead.
        mediaPlayer?.setOnCompletionListener {
            if (loopPlay) {
                try {
                    mediaPlayer?.stop()
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                stopPlayMusic()
            }
        }
        }
    }

    fun stopPlayMusic() {
        // Stops and releases the shared player in one try block. An exception from either call is
        // caught here.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }catch (e:Exception) {

        }
    }
}
