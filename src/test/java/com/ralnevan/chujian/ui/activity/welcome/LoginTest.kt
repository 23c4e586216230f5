package com.ralnevan.chujian.ui.activity.welcome

import com.ralnevan.chujian.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun newUserLogsInBySmsCompletesProfileAndReachesMainScreen() {
        val main = login(sex = com.ralnevan.chujian.R.id.iv_woman)
        assertTrue(app.getUid() > 0)
        assertEquals(2, app.getUserInfo()!!.sex)
        assertEquals(25, app.getUserInfo()!!.age)
        assertTrue(main.isTaskRoot || !main.isFinishing)
    }
}
