package com.ralnevan.chujian.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Time labels for lists and messages.
 */
object DateUtil {
    val DATE_FORMAT_TILL_SECOND = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
    fun timeShort(ms: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        val pattern = when {
            now.get(Calendar.YEAR) != then.get(Calendar.YEAR) -> "yyyy-MM-dd HH:mm"
            now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR) -> "MM-dd HH:mm"
            else -> "HH:mm"
        }
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(ms))
    }

    /** The same label for a time written with formatter (message ids); "" when it does not parse. */
    fun timeShort(time: String?, formatter: SimpleDateFormat): String {
        val date = try { formatter.parse(time ?: return "") } catch (e: Exception) { null } ?: return ""
        return timeShort(date.time)
    }

    fun timeFull(ms: Long): String = DATE_FORMAT_TILL_SECOND.format(Date(ms))

    /** "刚刚", "N分钟前", "N小时前", "N天前" for a "yyyy-MM-dd HH:mm:ss" time; older times as the date. */
    fun timeLogic(time: String?): String {
        val date = try { DATE_FORMAT_TILL_SECOND.parse(time ?: return "") } catch (e: Exception) { null } ?: return time ?: ""
        val seconds = (System.currentTimeMillis() - date.time) / 1000
        return when {
            seconds < 60 -> "刚刚"
            seconds < 3600 -> "${seconds / 60}分钟前"
            seconds < 86400 -> "${seconds / 3600}小时前"
            seconds < 86400 * 30 -> "${seconds / 86400}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
        }
    }

    /** A countdown in seconds as "HH:mm:ss". */
    fun secondToStr(second: Int): String {
        val s = if (second < 0) 0 else second
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    }
}
