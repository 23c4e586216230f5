/*
 * Wraps a native messaging connection. init stores the credentials and a listener, and connect
 * passes them to the native side. The native code then reports events through the on* methods,
 * which forward them to the listener. Sending needs a successful login response, and close drops
 * both the connection handle and the login state.
 */
package org.evvirio;

public class KmsgClient {

    private int _uid;
    private String _token;
    private String _version;
    private String _usrInfo;
    private String _extra;

    private KmsgClientListener _listener = null;

    /**
     * Handle returned by the native side; -1 means no connection is open.
     */
    private long conncetObj = -1;
    private boolean _logined = false;

    //call back for jni
    public void onConnect() {
        if (_listener != null) {
            _listener.onConnect();
        }
    }

    public void onDisconnect() {
        if (_listener != null) {
            _listener.onDisconnect();
        }
    }

    public void onLoginRespond(int respond, String error) {
        // Any nonzero respond leaves the client logged out, so sendMsg refuses with -1.
        _logined = respond == 0;

        if (_listener != null) {
            _listener.onLoginRespond(respond, error);
        }
    }

    public void onRecvMsg(String strMsg) {
        if (_listener != null) {
            _listener.onRecvMsg(strMsg);
        }
    }

    public void onLog(String strLog) {
        if (_listener != null) {
            _listener.onLog(strLog);
        }
    }

    //公用接口
    public int init(int uid, String token, String version, String usrInfo, String extra, KmsgClientListener listener) {
        // Checks every argument before storing anything, so a rejected call keeps the earlier
        // settings; an empty usrInfo or extra is accepted, and only null is refused for those two.
        if (uid == 0 || token == null || token.length() == 0 || usrInfo == null || extra == null || version == null || version.length() == 0) {
            return -1;
        }

        _uid = uid;
        _token = token;
        _version = version;
        _usrInfo = usrInfo;
        _extra = extra;

        _listener = listener;

        _logined = false;

        return 0;
    }


    public int connect(String addr, int port, int tryTimes){
        // Reconnecting tears down the previous handle first, which also clears the login flag.
        if(conncetObj != -1)
            close();

        if(_uid == 0 || _token == null || _token.length() == 0 || _extra == null || _usrInfo == null|| _version == null || _version.length() == 0)
            return -1;

        // Returns 0 whatever handle the native call gives back; login success arrives later
        // through onLoginRespond.
        conncetObj = create_connect(addr, port, tryTimes, _uid, _token, _version, _usrInfo, _extra);

        return 0;
    }

    public int sendMsg(String msg){
        if(!_logined)
            return -1;

        // -1 means not logged in, and -2 means the native send reported failure.
        return send_message(conncetObj, msg) ? 0 : -2;
    }

    public int close(){
        if(conncetObj != -1){
            close_connect(conncetObj);
            conncetObj = -1;
        }
        _logined = false;

        return 0;
    }

    private native long create_connect(String addr, int port, int tryTimes, int uid, String token, String version, String usrInfo, String extra);
    private native void close_connect(long conncetObj);
    private native void release_connect(long conncetObj);

    private native boolean send_message(long conncetObj, String msg);

    static {
        // Loaded when the class is initialized, before any native method can run.
        System.loadLibrary("kmsgClient");
    }
}
