package com.ralnevan.chujian.ui.activity.mine.auth.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.hm.library.base.BaseActivity
import com.ralnevan.chujian.R
import java.io.File
import java.io.FileOutputStream

/**
 * Takes the selfie for host auth (started by AuthActivity for result with "MaskType" = posture 1..4,
 * returns "imagePath"). There is no camera device here: the shutter writes a small plain image as
 * the photo.
 */
class CameraActivity : BaseActivity() {

    var maskType = 1

    override fun setUIParams() {
        layoutResID = R.layout.activity_camera
    }

    override fun checkParams(): Boolean {
        maskType = intent.getIntExtra("MaskType", 1)
        return super.checkParams()
    }

    override fun initUI() {
        findViewById<TextView>(R.id.tv_mask).text = "MaskType $maskType"
        bindClicker(R.id.btn_take)
        super.initUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_take -> {
                val file = File(cacheDir, "auth_${System.currentTimeMillis()}.jpg")
                val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                photo.eraseColor(Color.GRAY)
                FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                setResult(RESULT_OK, Intent().putExtra("imagePath", file.absolutePath))
                finish()
            }
        }
    }
}
