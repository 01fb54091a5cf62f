/*
 * Holds the settings of a web proxy as a mutable bean: the host, an optional port, and the user,
 * password and domain credentials, all read back through the getters. The password is kept and
 * returned as a plain String.
 */
package ch.e2e.mailx;

/**
 * Web proxy for exchange and office365 connections.
 */
public class ConnectionProxy {

    private String host;

    /**
     * null lets the proxy's default port apply.
     */
    private Integer port;

    private String user;

    private String password;

    private String domain;

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }
}
