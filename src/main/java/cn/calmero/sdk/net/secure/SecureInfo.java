/*
 * volatile lets a session set after a network reply be seen by other threads.
 */
package cn.calmero.sdk.net.secure;

/**
 * 平台登录后分配的会话
 */
public class SecureInfo {
    private volatile String session;

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
