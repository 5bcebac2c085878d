/*
 * Describes one service-provider instance that the example and the tests fill in and pass to
 * INacosService.registerService and deRegisterService. It holds the service name, group, client
 * address, weight and the RegisterServer whose address decides which Nacos server receives the
 * instance. Only the group getter derives a value; every other member is a plain getter or setter.
 */
package com.ai.ipu.nacos.entity;

import com.ai.ipu.basic.string.StringUtil;

/**
 * nacos指定的单个服务实例对象（服务提供方）
 */
public class NacosService {

    private String serviceName;
    private String groupName;
    private String clientIp;
    private int clientPort;
    /**
     * 权重，与nacos的Instance一样默认为1.0
     */
    private double serviceWeight = 1.0D;
    /**
     * 服务注册到的nacos服务端
     */
    private RegisterServer registerServer;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGroupName() {
        // A null or empty group name is reported as "DEFAULT_GROUP".
        return StringUtil.isEmpty(this.groupName) ? "DEFAULT_GROUP" : this.groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public double getServiceWeight() {
        return serviceWeight;
    }

    public void setServiceWeight(double serviceWeight) {
        this.serviceWeight = serviceWeight;
    }

    public RegisterServer getRegisterServer() {
        return registerServer;
    }

    public void setRegisterServer(RegisterServer registerServer) {
        this.registerServer = registerServer;
    }
}
