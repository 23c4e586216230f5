/*
 * Chooses how each chat message is drawn by mapping it to a view style that one of the providers
 * registered in init handles. getItemType tests three contexts in order: a video call screen that
 * is in the foreground (or the message has room id 0) gets video overlay styles; a voice room
 * screen in the foreground (or a public room message) gets room styles; otherwise the message gets
 * a left or right bubble by its type. Own messages take the right (or first) style and others take
 * the left (or second).
 */
package com.ralnevan.chujian.ui.activity.message.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.UpFetchModule
import com.hm.library.expansion.then
import com.hm.library.util.ActivityUtil
import com.ralnevan.chujian.app.App
import com.ralnevan.chujian.app.AppCode
import com.ralnevan.chujian.config.MessageGroup
import com.ralnevan.chujian.config.MessageStyle
import com.ralnevan.chujian.config.MessageType
import com.ralnevan.chujian.db.model.MessageLocalData
import com.ralnevan.chujian.ui.activity.chatroom.priv.VoiceRoomActivity
import com.ralnevan.chujian.ui.activity.video.VideoCallActivity

class ChatProviderMultiAdapter : BaseProviderMultiAdapter<MessageLocalData>(), UpFetchModule {

    /**
     * Each provider declares one itemViewType, and every style getItemType returns must match a
     * provider added here, or the library has no view to build for it.
     */
    init {
        addItemProvider(TextItemLeftProvider())
        addItemProvider(TextItemRightProvider())

        addItemProvider(LocationItemLeftProvider())
        addItemProvider(LocationItemRightProvider())

        addItemProvider(RedEnvelopeItemLeftProvider())
        addItemProvider(RedEnvelopeItemRightProvider())

        addItemProvider(GiftItemLeftProvider())
        addItemProvider(GiftItemRightProvider())

        addItemProvider(ExpressionItemLeftProvider())
        addItemProvider(ExpressionItemRightProvider())

        addItemProvider(CallItemLeftProvider())
        addItemProvider(CallItemRightProvider())

        addItemProvider(VideoItemWhiteProvider())
        addItemProvider(VideoItemBlueProvider())
        addItemProvider(VideoItemWhiteBlueProvider())
        addItemProvider(VideoItemWhitePinkProvider())
        addItemProvider(VideoItemExpressionProvider())

        addItemProvider(HtmlTextItemProvider())
        addItemProvider(NickExpressionItemProvider())
    }

    override fun getItemType(data: List<MessageLocalData>, position: Int): Int {
        val messageType = data[position].type
        // When userInfo is null the right side is null, so messages count as from others unless
        // _fromUid() also yields null.
        val isMe = (data[position]._fromUid() == App.getInstance().userInfo?.uid)

        //在视频流中显示消息
        if (VideoCallActivity.getInstance() != null && (ActivityUtil.getForegroundActivity() == "ui.activity.video.VideoCallActivity" || data[position]._roomId() == 0)) {
            // Inside a video call, expression messages use one style whatever the sender.
            if (messageType == MessageType.TYPE_EXPRESSION_202) {
                return MessageStyle.TYPE_EXPRESSION_VIDEO
            }

            // Any exception while reading isVideoMode, such as the instance being cleared after
            // the null check so that !! throws, is swallowed and falls through to the video-mode
            // styles below.
            try {
                if (!(VideoCallActivity.getInstance()!!.isVideoMode)) {
                    // The then(cond, a) ?: b pattern gives a for own messages and b otherwise;
                    // with isVideoMode false, own messages get WHITE_BLUE and others WHITE_PINK.
                    return then(isMe, MessageStyle.TYPE_WHITE_BLUE_VIDEO) ?: MessageStyle.TYPE_WHITE_PINK_VIDEO
                }
            } catch (ex: Exception) {
            }

            // In video mode, or after the swallowed exception, own messages are white and others
            // blue.
            return then(isMe, MessageStyle.TYPE_WHITE_VIDEO) ?: MessageStyle.TYPE_BLUE_VIDEO
        }

        //在聊天室中显示消息
        if (VoiceRoomActivity.getInstance() != null && (ActivityUtil.getForegroundActivity() == "ui.activity.chatroom.priv.VoiceRoomActivity" || data[position]._roomId() == AppCode.public_roomId)) {
            // In the voice room, notice, manager, text and gift messages all render as one HTML
            // text row with no left or right split.
            if (messageType == MessageType.TYPE_NOTICE_106 || messageType == MessageType.TYPE_ROOM_MANAGER_107 || messageType == MessageType.TYPE_TEXT_201 || messageType == MessageType.TYPE_GIFT_203) {
                return MessageStyle.TYPE_HTML_TEXT
            }

            if (messageType == MessageType.TYPE_EXPRESSION_202) {
                return MessageStyle.TYPE_NICK_EXPRESSION
            }

            // Any other type in the voice room reuses the white/blue video styles.
            return then(isMe, MessageStyle.TYPE_WHITE_VIDEO) ?: MessageStyle.TYPE_BLUE_VIDEO
        }

        // These bubble styles are reached only when neither activity branch above has already
        // returned.
        if (messageType == MessageType.TYPE_TEXT_201) {
            return then(isMe, MessageStyle.TYPE_RIGHT_TEXT) ?: MessageStyle.TYPE_LEFT_TEXT
        }

        if (messageType == MessageType.TYPE_EXPRESSION_202) {
            return then(isMe, MessageStyle.TYPE_RIGHT_EXPRESSION) ?: MessageStyle.TYPE_LEFT_EXPRESSION
        }

        if (messageType == MessageType.TYPE_GIFT_203) {
            return then(isMe, MessageStyle.TYPE_RIGHT_GIFT) ?: MessageStyle.TYPE_LEFT_GIFT
        }

        if (messageType == MessageType.TYPE_LOCATION_204) {
            return then(isMe, MessageStyle.TYPE_RIGHT_LOCATION) ?: MessageStyle.TYPE_LEFT_LOCATION
        }

        if (messageType == MessageType.TYPE_RED_ENVELOPE_205) {
            return then(isMe, MessageStyle.TYPE_RIGHT_RED_ENVELOPE) ?: MessageStyle.TYPE_LEFT_RED_ENVELOPE
        }

        // Types in call_array get call bubbles; any other unmatched type falls back to the text
        // bubble, so it still shows as text.
        return if (MessageGroup.call_array.contains(messageType)) {
            then(isMe, MessageStyle.TYPE_RIGHT_CALL) ?: MessageStyle.TYPE_LEFT_CALL
        } else {
            then(isMe, MessageStyle.TYPE_RIGHT_TEXT) ?: MessageStyle.TYPE_LEFT_TEXT
        }
    }
}
