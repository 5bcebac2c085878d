package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.net.IpUtil;
import com.ai.ipu.basic.string.StringUtil;

import java.net.SocketException;

import org.springframework.beans.factory.annotation.Value;

@NonJavaDoc
public class IpuNacosBase {


    /**
     * 配置服务
     */
    @Value("${nacos.config.server-addr:}")
    protected String configServerAddr;
    @Value("${nacos.config.username:}")
    private String configUserName;
    @Value("${nacos.config.password:}")
    private String configPassword;
    @Value("${nacos.config.namespace:}")
    private String configNamespace;

    /**
     * 注册服务
     */
    @Value("${nacos.discovery.server-addr:}")
    private String discoveryServerAddr;
    @Value("${nacos.discovery.username:}")
    private String discoveryUserName;
    @Value("${nacos.discovery.password:}")
    private String discoveryPassword;
    @Value("${nacos.discovery.namespace:}")
    private String discoveryNamespace;
    @Value("${nacos.discovery.cluster-name:}")
    private String discoveryClusterName;
    @Value("${nacos.discovery.register.group:}")
    private String discoveryRegisterGroup;
    @Value("${nacos.discovery.register.service-name:}")
    private String discoveryRegisterService;
    @Value("${nacos.discovery.register.ip:}")
    private String discoveryClientIp;
    /**
     * The default of 0 means unset; the getter returns it unchanged, so callers decide what a
     * non-positive port means.
     */
    @Value("${nacos.discovery.register.port:0}")
    private long discoveryClientPort;
    /**
     * With the clamp in the getter, 0.5 stays 0.5, while the default 0.0, -1 or 1.5 all become
     * 1.0.
     */
    @Value("${nacos.discovery.register.weight:0.0}")
    private double discoveryRegisterWeight;


    //==============================config
    public String getConfigServerAddr() {
        return StringUtil.isEmpty(this.configServerAddr) ? System.getProperty("ipu.nacos.server-addr", "127.0.0.1:8848") : this.configServerAddr;
    }

    /**
     * Username and password have no default value, so they return null when neither the Spring
     * setting nor the system property is present.
     */
    public String getConfigUsername() {
        return StringUtil.isEmpty(this.configUserName) ? System.getProperty("ipu.nacos.username") : this.configUserName;
    }


    public String getConfigPassword() {
        return StringUtil.isEmpty(this.configPassword) ? System.getProperty("ipu.nacos.password") : this.configPassword;
    }

    public String getConfigNamespace() {
        return StringUtil.isEmpty(this.configNamespace) ? System.getProperty("ipu.nacos.config.namespace", "PUBLIC") : this.configNamespace;
    }

    public String getConfigServerIp() {
        return getConfigServerAddr().substring(0, getConfigServerAddr().indexOf(":"));
    }

    public long getConfigServerPort() {
        // 跳过冒号，只解析端口部分
        return Integer.parseInt(getConfigServerAddr().substring(getConfigServerAddr().indexOf(":") + 1));
    }



    //==============================discovery
    public String getDiscoveryServerAddr() {
        return StringUtil.isEmpty(this.discoveryServerAddr) ? System.getProperty("ipu.nacos.server-addr", "127.0.0.1:8848") : this.discoveryServerAddr;
    }

    public String getDiscoveryUsername() {
        return StringUtil.isEmpty(this.discoveryUserName) ? System.getProperty("ipu.nacos.username") : this.discoveryUserName;
    }


    public String getDiscoveryPassword() {
        return StringUtil.isEmpty(this.discoveryPassword) ? System.getProperty("ipu.nacos.password") : this.discoveryPassword;
    }

    /**
     * Reads ipu.nacos.config.namespace, the same system property the config namespace uses, so the
     * two can differ only when they are set through Spring.
     */
    public String getDiscoveryNamespace() {
        return StringUtil.isEmpty(this.discoveryNamespace) ? System.getProperty("ipu.nacos.config.namespace", "PUBLIC") : this.discoveryNamespace;
    }

    /**
     * An empty setting falls back to the host address from IpUtil, which can throw
     * SocketException, so this getter declares it.
     */
    public String getDiscoveryClientIp() throws SocketException {
        return StringUtil.isEmpty(this.discoveryClientIp) ? IpUtil.getHostAddress() : this.discoveryClientIp;
    }

    public long getDiscoveryClientPort() {
        return this.discoveryClientPort;
    }

    public double getDiscoveryRegisterWeight() {
        // The configured weight is kept only when it lies in (0, 1], else it is 1.0 as in Nacos.
        return this.discoveryRegisterWeight <= 0 || this.discoveryRegisterWeight > 1 ? 1.0D : this.discoveryRegisterWeight;
    }
}
