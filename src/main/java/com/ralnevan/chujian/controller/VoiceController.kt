/*
 * Decides whether a phone call may be placed or answered while the user is in a voice chat room,
 * and wraps VideoCallController to join and leave the audio channel. canCallOut and canCallIn read
 * static state from RoomFloatView and VoiceRoomActivity (its room and instance). From that state
 * each one refuses with a warning toast, asks through a dialog, or shuts the room down before the
 * call goes ahead. Shutting down means calling exitChatRoom, closing the float view, clearing room
 * and chatRoomId, then leaving the channel or finishing the activity. callType turns a call mode
 * and the caller's sex into a numeric index.
 */
package com.ralnevan.chujian.controller

import android.content.Context
import android.view.View

import com.hm.agora.video.VideoCallController
import com.hm.library.app.Cacher
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.ui.resource.view.BaseDialog
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.R
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import com.ralnevan.chujian.ui.helper.MessageHelper
import com.ralnevan.chujian.ui.view.float_.RoomFloatView

object VoiceController {
    /**
     * Set to true only after VideoCallController.joinChannel returns without throwing, and to
     * false only after leaveChannel succeeds; nothing in this object reads it.
     */
    var isInChannel = false

    /**
     * When false, joinChannel, enableAudio and exitChannel skip every engine call and leave
     * isInChannel unchanged; exitChannel still clears VoiceRoomActivity.room.
     */
    var debug_enable = true

    /**
     * Clears VideoCallController.isInitAudio, then joins. The trailing lambda passed to
     * joinChannel sets the audio profile and the codec and bitrate parameters on rtcEngine.
     */
    public fun joinChannel(channel: String,optionalUid: Int,enableLocalAudio:Boolean = false) {
        try {
            if(debug_enable){
                Logger.e("joinChannel:\nchannel:$channel\noptionalUid:$optionalUid\nenableLocalAudio:$enableLocalAudio")
                VideoCallController.isInitAudio = false
                VideoCallController.joinChannel(channel,optionalUid,false,enableLocalAudio){
                    VideoCallController.rtcEngine.setAudioProfile(4,3)
                    VideoCallController.rtcEngine.setParameters("{\"che.audio.specify.codec\":\"HEAAC_2ch\"}")
                    VideoCallController.rtcEngine.setParameters("{\"che.audio.codec.bitrate\":64000}")
                }
                // If the join throws, this line is skipped, isInChannel keeps its old value and a
                // warning toast is shown instead.
                isInChannel = true
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            TipsToast.showTipsWarning("加入语音频道失败")
        }
    }

    /**
     * Forwards straight to enableLocalAudio without checking isInChannel, so it may be called
     * before a join.
     */
    public fun enableAudio(isEnable:Boolean){
        if(debug_enable){
            Logger.e("VoiceController enableAudio:$isEnable")
            VideoCallController.enableLocalAudio(isEnable)
        }
    }

    public fun exitChannel(){
        // Runs outside the try and whatever debug_enable is, so the room reference is dropped even
        // when leaveChannel throws.
        VoiceRoomActivity.room = null
        try {
            if(debug_enable){
                Logger.e("exitChannel")
                VideoCallController.leaveChannel()
                // Not reached if leaveChannel throws; the exception is only printed and
                // isInChannel stays true.
                isInChannel = false
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The callback gets true only on paths that shut the room down or after the user confirms a
     * dialog. Host refusals and the null-context refusals show a toast and never call it. The
     * exception is the leftover-room host check, which calls it with false. Any exception is
     * caught and printed, and the callback is not called.
     */
    public fun canCallOut(context: Context?,callback:(Boolean)-> Unit = {}){
        try {
            // The float view is checked first, so a minimized room takes precedence over
            // VoiceRoomActivity state.
            if(RoomFloatView.isShowing){
                if(RoomFloatView.isHost()){
                    TipsToast.showTipsWarning("您当前开启聊天室，暂时不能拨打电话哟")
                }else{
                    // With no context no dialog can be built, so the user only gets a warning
                    // toast and the call does not go ahead.
                    if(context == null){
                        TipsToast.showTipsWarning("您当前已上麦，暂时不能拨打电话哟")
                    }else{
                        val builder = BaseDialog(context, R.layout.v_my_base_dialog).builder
                        builder.create()
                                .setTitle_2("温馨提示")
                                .setMessage_2("您当前已在聊天室，\n是否退出并拨打电话？")
                                .setCancelable_2(false).setCanceledOnTouchOutside_2(false)
                                .setOnLeftClickListener("取消")
                                .setOnRightClickListener("确定", View.OnClickListener {
                                    try {
                                        val roomId = RoomFloatView.roomId

                                        //退出聊天室
                                        ChatRoomController.exitChatRoom(roomId,2)
                                        RoomFloatView.close(roomId)
                                        VoiceRoomActivity.instance?.chatRoomId = -1
                                        VoiceRoomActivity.instance?.finish()

                                        // Inside the try, so callback(true) is skipped if any
                                        // teardown step above throws.
                                        callback(true)
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                }).show()
                    }
                }

            } else {
                // With no open activity, any leftover VoiceRoomActivity.room decides the outcome;
                // if room is null the method falls through to callback(true).
                if (VoiceRoomActivity.instance == null){
                    if(VoiceRoomActivity.room != null) try {
                        val roomId = VoiceRoomActivity.room!!.roomId
                        val hostId = VoiceRoomActivity.room!!.host?.hid
                        Logger.e("roomId:$roomId\nhostId:$hostId")
                        val uid = App.instance.uid
                        // A null host never counts as the current user; otherwise hostId is
                        // compared against uid.
                        if(hostId != null && hostId == uid){
                            TipsToast.showTipsWarning("您正在开播中，暂时不能接听电话哟")
                            callback(false)
                            return
                        }
                        //退出房间
                        ChatRoomController.exitChatRoom(roomId,2)
                        RoomFloatView.close(roomId)
                        VoiceRoomActivity.room = null
                        VoiceRoomActivity.instance?.chatRoomId = -1

                        //退出语音
                        exitChannel()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    // Runs even when teardown threw or room was null, so the caller goes ahead
                    // with the call.
                    callback(true)
                }else{

                    //打开了房间，拨打电话
                    if (VoiceRoomActivity.instance!!.isHost()) {
                        // Hosts of an open room are refused without calling the callback.
                        TipsToast.showTipsWarning("您正在开播中，暂时不能拨打电话哟")
                    } else if (VoiceRoomActivity.instance!!.isOnMic()) {
                     if(context == null){
                         TipsToast.showTipsWarning("您当前已上麦，暂时不能拨打电话哟")
                     }else{
                         val builder = BaseDialog(context, R.layout.v_my_base_dialog).builder
                         builder.create()
                                 .setTitle_2("温馨提示")
                                 .setMessage_2("您当前已上麦，是否下麦并拨打电话？")
                                 .setCancelable_2(false).setCanceledOnTouchOutside_2(false)
                                 .setOnLeftClickListener("取消")
                                 .setOnRightClickListener("确定", View.OnClickListener {
                                     try {
                                         // The room id comes from the activity's chatRoomId here,
                                         // not from RoomFloatView.roomId.
                                         val roomId = VoiceRoomActivity.instance!!.chatRoomId
                                         ChatRoomController.exitChatRoom(roomId,2)
                                         RoomFloatView.close(roomId)
                                         VoiceRoomActivity.room = null
                                         VoiceRoomActivity.instance?.chatRoomId = -1
                                         VoiceRoomActivity.instance?.finish()
                                     } catch (e: java.lang.Exception) {
                                     }
                                     // Outside the try, unlike the float-view dialog, so the
                                     // callback fires with true even if teardown throws.
                                     callback(true)
                                 }).show()
                     }
                    } else { //没有上麦，直接退出聊天室
                        // Only a positive chatRoomId is cached as autoExitRoomId. exitChatRoom
                        // below is still called with whatever chatRoomId holds, including -1.
                        if (VoiceRoomActivity.instance!!.chatRoomId > 0) {
                            //记录自动退出的房间id
                            Cacher.set(AppCode.autoExitRoomId, VoiceRoomActivity.instance?.chatRoomId)
                        }
                        ChatRoomController.exitChatRoom(VoiceRoomActivity.instance!!.chatRoomId, 2)
                        VoiceRoomActivity.instance?.finish()
                        callback(true)
                    }
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works like canCallOut but returns a result and never asks: a non-host is always taken out of
     * the room. It returns false only for a host, detected through the float view, the leftover
     * room's host id or the activity's isHost.
     */
    public fun canCallIn():Boolean{
        try {
            if(RoomFloatView.isShowing){
                if(RoomFloatView.isHost()){
                    TipsToast.showTipsWarning("您正在开播中，暂时不能接听电话哟")
                    return false
                }else{
                    // Teardown errors are swallowed here, so exitChannel and finish still run and
                    // true is returned.
                    try {
                        val roomId = RoomFloatView.roomId
                        //退出房间
                        ChatRoomController.exitChatRoom(roomId,2)
                        RoomFloatView.close(roomId)
                        VoiceRoomActivity.room = null
                        VoiceRoomActivity.instance?.chatRoomId = -1
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    //退出语音
                    exitChannel()
                    VoiceRoomActivity.instance?.finish()
                    return true
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Reached when the float view is not showing or its check threw.
        if (VoiceRoomActivity.instance == null){
            if(VoiceRoomActivity.room != null) try {
                val roomId = VoiceRoomActivity.room!!.roomId
                val hostId = VoiceRoomActivity.room!!.host?.hid
                Logger.e("roomId:$roomId\nhostId:$hostId")
                val uid = App.instance.uid
                // A null host id never matches, so a leftover room without a host is always shut
                // down.
                if(hostId != null && hostId == uid){
                    TipsToast.showTipsWarning("您正在开播中，暂时不能接听电话哟")
                    return false
                }
                //退出房间
                ChatRoomController.exitChatRoom(roomId,2)
                RoomFloatView.close(roomId)
                VoiceRoomActivity.room = null
                VoiceRoomActivity.instance?.chatRoomId = -1

                //退出语音
                exitChannel()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // Returned even when room was null or teardown threw.
            return true
        }else{
            if (VoiceRoomActivity.instance!!.isHost()) { //主持人
                TipsToast.showTipsWarning("您正在开播中，暂时不能接听电话哟")
                return false
            }

            //非主持人
            try {
                val roomId = VoiceRoomActivity.instance!!.chatRoomId
                // Unlike the non-mic branch of canCallOut, exitChatRoom is only called for a
                // positive id. exitChannel and finish below still run in every case.
                if (roomId > 0) {
                    //记录自动退出的房间id
                    Cacher.set(AppCode.autoExitRoomId, roomId)
                    ChatRoomController.exitChatRoom(roomId, 2)
                    VoiceRoomActivity.room = null
                    VoiceRoomActivity.instance!!.chatRoomId = -1
                }
            } catch (e: java.lang.Exception) {
            }

            //退出语音
            exitChannel()

            VoiceRoomActivity.instance?.finish()
            return true
        }



    }

    /**
     * Voice, video, multi-voice and multi-video map to 1–4 when fromSex is 1 and to 5–8 otherwise.
     * For example, call_Mode_Video with fromSex 2 gives 6. toSex does not affect the result, and
     * an unmatched type returns -1.
     */
    public fun callType(type:Int,fromSex:Int,toSex:Int):Int{
        var index = -1
        if(type == MessageHelper.call_Mode_Voice){
            index = if(fromSex == 1){
                1
            }else{
                5
            }
        }else if(type == MessageHelper.call_Mode_Video){
            index = if(fromSex == 1){
                2
            }else{
                6
            }
        }else if(type == MessageHelper.call_Mode_Voice_Multi){
            index = if(fromSex == 1){
                3
            }else{
                7
            }
        }else if(type == MessageHelper.call_Mode_Video_Multi){
            index = if(fromSex == 1){
                4
            }else{
                8
            }
        }
        return index
    }

}
