/*
 * Receives the connection, login, message and log events forwarded by KmsgClient.
 */
package org.evvirio;

public interface KmsgClientListener {
    public void onConnect();
    public void onDisconnect();
    public void onLoginRespond(int respond, String error);
    public void onRecvMsg(String strMsg);
    public void onLog(String strLog);
}
