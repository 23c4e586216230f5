// A stand-in for the Agora RTC SDK 3.x, written from the app's callers (com/hm/agora/video/VideoCallController.kt,
// controller/VoiceController.kt, ui/activity/video/VideoCallActivity.kt).
// A plain media-engine stand-in: no audio or video is carried. Every call is recorded (calls, and the
// state fields). joinChannel succeeds: the event handler gets onJoinChannelSuccess, and engines of this
// process in the same channel see each other through onUserJoined; leaveChannel gives the others
// onUserOffline(uid, 0). Events are delivered on the main looper.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngine {
    /** Engines of this process by channel name. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(100000);

    public final String appId;
    private final IRtcEngineEventHandler handler;
    /** Every call made on this engine, as text ("enableLocalVideo(false)"), oldest first. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile String channel;
    public volatile int uid;
    public volatile boolean localVideoEnabled = true, localAudioEnabled = true;
    public volatile IVideoSource videoSource;
    public volatile VideoEncoderConfiguration encoderConfiguration;
    public final List<VideoCanvas> remoteCanvases = new CopyOnWriteArrayList<>();

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("appId is empty");
        return new RtcEngine(appId, handler);
    }

    public static String getSdkVersion() { return "3.x-stub"; }

    public static SurfaceView CreateRendererView(Context context) { return new SurfaceView(context); }

    public int enableVideo() { calls.add("enableVideo()"); return 0; }

    public int setChannelProfile(int profile) { calls.add("setChannelProfile(" + profile + ")"); return 0; }

    public int setClientRole(int role) { calls.add("setClientRole(" + role + ")"); return 0; }

    public int setAudioProfile(int profile, int scenario) { calls.add("setAudioProfile(" + profile + "," + scenario + ")"); return 0; }

    public int setParameters(String parameters) { calls.add("setParameters(" + parameters + ")"); return 0; }

    public boolean setVideoSource(IVideoSource source) {
        calls.add("setVideoSource()");
        videoSource = source;
        return true;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        calls.add("setVideoEncoderConfiguration()");
        encoderConfiguration = config;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        calls.add("enableLocalVideo(" + enabled + ")");
        localVideoEnabled = enabled;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        calls.add("enableLocalAudio(" + enabled + ")");
        localAudioEnabled = enabled;
        return 0;
    }

    /**
     * Only the canvas is recorded: nothing is drawn into its view, and no remote video or audio
     * state event is ever sent.
     */
    public int setupRemoteVideo(VideoCanvas canvas) {
        calls.add("setupRemoteVideo(" + canvas.uid + ")");
        remoteCanvases.add(canvas);
        return 0;
    }

    /** uid 0 lets the engine choose one. Answers -17 (rejected) while already in a channel. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        // The token is ignored, so no join is ever refused for it; the real SDK checks it against
        // the project's certificate.
        calls.add("joinChannel(" + channelName + "," + optionalUid + ")");
        if (channelName == null || channelName.isEmpty()) return -2;
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel != null) return -17;
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : NEXT_UID.incrementAndGet();
            List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        int me = uid;
        // Events arrive on the main looper here; the real SDK calls its handler from its own
        // worker thread, not the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null) handler.onJoinChannelSuccess(channelName, me, 0);
            for (RtcEngine o : others) {
                if (handler != null) handler.onUserJoined(o.uid, 0);
                if (o.handler != null) o.handler.onUserJoined(me, 0);
            }
        });
        return 0;
    }

    public int leaveChannel() {
        calls.add("leaveChannel()");
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel == null) return 0;
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) CHANNELS.remove(channel);
            others = new ArrayList<>(members);
            channel = null;
        }
        int me = uid;
        // The leaving engine's own handler gets no leave event, unlike the SDK, which sends it
        // onLeaveChannel.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (RtcEngine o : others) if (o.handler != null) o.handler.onUserOffline(me, 0);
        });
        return 0;
    }
}
