/*
 * Holds one Nacos server's address, user name, password and namespace as plain mutable fields with
 * no checks or defaults, so every field stays null until set.
 */
package com.ai.ipu.nacos.entity;

/**
 * nacos服务端的地址、账号与命名空间
 */
public class Server {

    /**
     * 服务端地址，ip:port
     */
    private String serverAddr;
    private String userName;
    /**
     * Stored and returned exactly as set; nothing in this class encodes or decodes it.
     */
    private String desUserPassword;
    /**
     * 命名空间
     */
    private String namespaces;

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDesUserPassword() {
        return desUserPassword;
    }

    public void setDesUserPassword(String desUserPassword) {
        this.desUserPassword = desUserPassword;
    }

    public String getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(String namespaces) {
        this.namespaces = namespaces;
    }
}
