// A stand-in for com.lzf.easyfloat.EasyFloat (1.3.x), written from the app's callers: an app-wide
// float is the inflated layout added to the window manager as an overlay, kept by its tag. Without
// the overlay permission nothing is shown and createResult reports false. The activity callbacks
// that init registers hide a float while an activity of its filter is in front (or while the app
// is in the background for ONLY_FOREGROUND, in the foreground for ONLY_BACKGROUND) and show it
// again otherwise, telling its hide and show callbacks.
package com.lzf.easyfloat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.lzf.easyfloat.anim.AppFloatDefaultAnimator
import com.lzf.easyfloat.anim.DefaultAnimator
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.FloatCallbacks
import com.lzf.easyfloat.permission.PermissionUtils

object EasyFloat {
    private const val DEFAULT_TAG = "default"
    private val floats = LinkedHashMap<String, Pair<View, FloatCallbacks>>()
    private val rules = HashMap<View, Pair<ShowPattern, List<Class<*>>>>()
    private var isDebug = false
    private var front: Activity? = null
    private var started = 0

    fun init(application: Application, isDebug: Boolean = false) {
        this.isDebug = isDebug
        front = null
        started = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) { started++ }
            override fun onActivityResumed(activity: Activity) { front = activity; update() }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) { if (--started <= 0) { started = 0; front = null; update() } }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { if (front === activity) front = null }
        })
    }

    /** Whether a float of [pattern] and [filter] shows now. */
    private fun shows(pattern: ShowPattern, filter: List<Class<*>>) =
        if (started > 0) pattern != ShowPattern.ONLY_BACKGROUND && filter.none { it.isInstance(front) }
        else pattern != ShowPattern.ONLY_FOREGROUND

    private fun update() = floats.values.toList().forEach { (view, callbacks) ->
        val (pattern, filter) = rules[view] ?: return@forEach
        val visible = shows(pattern, filter)
        if (visible == (view.visibility == View.VISIBLE)) return@forEach
        view.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) callbacks.show?.invoke(view) else callbacks.hide?.invoke(view)
    }

    fun with(context: Context) = Builder(context)

    fun appFloatIsShow(tag: String? = null): Boolean =
        floats[tag ?: DEFAULT_TAG]?.first?.visibility == View.VISIBLE

    fun getAppFloatView(tag: String? = null): View? = floats[tag ?: DEFAULT_TAG]?.first

    fun dismissAppFloat(tag: String? = null) {
        val (view, callbacks) = floats.remove(tag ?: DEFAULT_TAG) ?: return
        rules.remove(view)
        try {
            windowManager(view.context).removeView(view)
        } catch (e: Exception) {
        }
        callbacks.dismiss?.invoke()
    }

    private fun windowManager(context: Context) =
        context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    class Builder internal constructor(private val context: Context) {
        private var layoutId = 0
        private var tag: String? = null
        private var gravity = 0
        private var offsetX = 0
        private var offsetY = 0
        private var dragEnable = true
        private var showPattern = ShowPattern.ONLY_FOREGROUND
        private var sidePattern = SidePattern.DEFAULT
        private var filter: List<Class<*>> = emptyList()
        private val callbacks = FloatCallbacks()

        fun setLayout(layoutId: Int) = apply { this.layoutId = layoutId }
        fun setShowPattern(showPattern: ShowPattern) = apply { this.showPattern = showPattern }
        /**
         * The side pattern is stored but never read, so the float never sticks to a screen edge
         * after a drag, as EasyFloat's side patterns make it do.
         */
        fun setSidePattern(sidePattern: SidePattern) = apply { this.sidePattern = sidePattern }
        fun setGravity(gravity: Int, offsetX: Int = 0, offsetY: Int = 0) = apply {
            this.gravity = gravity
            this.offsetX = offsetX
            this.offsetY = offsetY
        }
        fun setTag(tag: String?) = apply { this.tag = tag }
        /**
         * The flag is stored but never read, so this stub's float does not move under touch,
         * unlike EasyFloat, whose floats can be dragged by default.
         */
        fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }
        /**
         * Both animator setters drop their argument and return the builder unchanged, so no enter
         * or exit animation plays, unlike EasyFloat.
         */
        fun setAnimator(animator: DefaultAnimator?) = this
        fun setAppFloatAnimator(animator: AppFloatDefaultAnimator?) = this
        fun setFilter(vararg classes: Class<*>) = apply { filter = classes.toList() }
        fun registerCallback(builder: FloatCallbacks.Builder.() -> Unit) = apply { callbacks.Builder().builder() }

        fun show() {
            val key = tag ?: DEFAULT_TAG
            if (floats.containsKey(key)) {
                callbacks.createResult?.invoke(false, "Tag exception. You need to set different EasyFloat tag.", null)
                return
            }
            if (!PermissionUtils.checkPermission(context)) {
                callbacks.createResult?.invoke(false, "No permission exception. You need to turn on overlay permissions.", null)
                return
            }
            if (layoutId == 0) {
                callbacks.createResult?.invoke(false, "No layout exception. You need to set up the layout file.", null)
                return
            }
            val view = LayoutInflater.from(context.applicationContext).inflate(layoutId, null)
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            )
            params.gravity = gravity
            params.x = offsetX
            params.y = offsetY
            val visible = shows(showPattern, filter)
            if (!visible) view.visibility = View.GONE
            windowManager(context).addView(view, params)
            floats[key] = view to callbacks
            rules[view] = showPattern to filter
            callbacks.createResult?.invoke(true, null, view)
            if (visible) callbacks.show?.invoke(view)
        }
    }
}
