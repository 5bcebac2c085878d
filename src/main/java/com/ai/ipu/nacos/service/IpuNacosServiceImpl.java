/*
 * Implements the Nacos config and registration operations on top of one ConfigService and a
 * NamingService. The config client is created lazily from IpuNacosConfigProperty settings and
 * shared by every config call until resetService clears it. The sync methods pull text, parse it
 * as UTF-8 XML with Dom4jHelper, and pass the parsed result and "nacos" to a parseIpuConfig method
 * found by reflection. Registration turns a NacosService into an Instance, filling an empty IP or
 * a non-positive port from configuration. It then picks the shared naming client when the target
 * address matches the configured discovery address, and a new client otherwise.
 */
package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfigProperty;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.common.utils.Objects;

import java.net.SocketException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IpuNacosServiceImpl implements INacosService {
    /**
     * Supplies the config server settings and the discovery address, namespace, client IP and port
     * that are used as fallbacks.
     */
    @Autowired
    private IpuNacosConfigProperty ipuNacosConfig;

    /**
     * Can be null at this point; the first config call builds it through initConfigService.
     */
    @NacosInjected
    private ConfigService configService;
    /**
     * Shared naming client, built on the first registration whose server address matches the
     * configured discovery address.
     */
    @NacosInjected
    private NamingService namingService;


    /**
     * Double-checked so that concurrent first callers create only one client; the lock is on
     * ConfigService.class and so is shared by all instances of this class.
     */
    private void initConfigService() throws NacosException {
        if (this.configService == null) {
            synchronized (ConfigService.class) {
                if (this.configService == null) {
                    this.configService = NacosFactory.createConfigService(initConfigServer());
                }
            }
        }
    }

    protected ConfigService getConfigInstance() throws NacosException {
        if (this.configService == null) {
            initConfigService();
        }
        return this.configService;
    }

    /**
     * 重置当前Nacos Config对象
     */
    public void resetService() {
        // The old client is shut down and cleared, so the next getConfigInstance call builds a new
        // client from the current settings.
        if (this.configService != null) {
            try {
                // A failed shutdown is printed and not rethrown, and the field is still cleared
                // below, so a reset always forces a rebuild.
                this.configService.shutDown();
            } catch (NacosException e) {
                e.printStackTrace();
            }
            this.configService = null;
        }
    }

    @Override
    public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
        return getConfigInstance().getConfig(dataId, groupId, timeoutMs);
    }


    @Override
    public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException {
        // Fetches the content and registers the listener in a single client call instead of two
        // separate steps.
        return getConfigInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
    }


    /**
     * 添加监听器
     *
     * @param dataId
     * @param groupId
     * @param listener
     * @throws NacosException
     */
    @Override
    public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
        getConfigInstance().addListener(dataId, groupId, listener);
    }


    /**
     * 为该配置文件的dataId,group推送配置内容到服务端
     *
     * @param dataId
     * @param group
     * @param content
     * @throws NacosException
     */
    @Override
    public void pushConfigToServer(String dataId, String group, String content) throws NacosException {
        // publishConfig creates the dataId/group entry, or replaces its content if it already
        // exists.
        getConfigInstance().publishConfig(dataId, group, content);
    }

    /**
     * 从服务端拉取配置并同步到外部自定义Ipu配置对象
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfig) throws Exception {
        // The pull and the parse happen before the target is checked, so a null target still
        // contacts the server and can still throw on content that is not XML before false is
        // returned.
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfig)) {
            // 同步外部自定义Ipu
            ReflectUtil.invokeMethod(ipuConfig, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass) throws Exception {
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            // 同步外部自定义Ipu
            ReflectUtil.invokeStaticMethod(ipuConfigClass, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    @Override
    public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Listener listener, Object ipuConfig) throws Exception {
        // Only this initial content is synced here; later changes reach just the supplied
        // listener, which has to apply them itself.
        String configXml = pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(ipuConfig)) {
            // 同步外部自定义Ipu
            ReflectUtil.invokeMethod(ipuConfig, "parseIpuConfig", new Object[]{dh.getAll(), "nacos"});
            return true;
        }
        return false;
    }

    @Override
    public void deRegisterService(NacosService service) throws Exception {
        try {
            // The instance is built first, so a failed IP lookup stops the call before any naming
            // client is created.
            Instance instance = initInstance(service);
            // initInstance derives the same IP, port, cluster and instanceId that registerService
            // used, so the same NacosService data identifies the same instance.
            getRegisterNamingService(service).deregisterInstance(service.getServiceName(), service.getGroupName(), instance);
        } catch (Exception e) {
            // Printed here and then rethrown unchanged, so callers still receive the original
            // exception type.
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void registerService(NacosService service) throws Exception {
        try {
            Instance instance = initInstance(service);
            getRegisterNamingService(service).registerInstance(service.getServiceName(), service.getGroupName(), instance);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 服务注册到的nacos服务端的namingService
     */
    private NamingService getRegisterNamingService(NacosService service) throws NacosException {
        // The properties are built on every call, but once the shared client exists they are
        // ignored on the reuse path.
        Properties properties = initRegisterServer(service.getRegisterServer());
        // Objects.equals treats two nulls as equal. If the addresses differ, each call creates a
        // fresh client that is never stored, so a register and a later deregister use different
        // clients.
        if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), service.getRegisterServer().getServerAddr())) {
            // 注册地址与当前配置的发现地址一致，复用当前的namingService
            return getNamingService(properties);
        } else {
            return createNamingService(properties);
        }
    }

    /**
     * 初始化的是单个服务实例，设置客户端的Ip和Port等基本信息
     *
     * @return 单个服务实例
     */
    private Instance initInstance(NacosService service) throws SocketException {
        Instance instance = new Instance();
        try {
            // An empty service IP falls back to the configured or local IP. A SocketException is
            // printed and rethrown, so no instance is registered without an IP.
            instance.setIp(StringUtil.isEmpty(service.getClientIp()) ? ipuNacosConfig.getDiscoveryClientIp() : service.getClientIp());
        } catch (SocketException e) {
            e.printStackTrace();
            throw e;
        }
        // A port of 0 or below takes the configured discovery port, which itself defaults to 0 and
        // is narrowed to int.
        instance.setPort(service.getClientPort() <= 0 ? (int) ipuNacosConfig.getDiscoveryClientPort() : service.getClientPort());
        // The weight is passed through as given; no range check is applied on this path.
        instance.setWeight(service.getServiceWeight());
        instance.setEnabled(true);
        instance.setClusterName(service.getRegisterServer().getClusterName());
        instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#" + service.getRegisterServer().getNamespaces() + "#" + service.getGroupName() + "@@" + service.getServiceName());
        return instance;
    }


    /**
     * 注册服务发现
     */
    private NamingService getNamingService(Properties properties) throws NacosException {
        // The first caller's properties decide the shared client; later calls with other
        // credentials or a different namespace still receive that first client.
        if (this.namingService == null) {
            synchronized (NamingService.class) {
                if (this.namingService == null) {
                    this.namingService = createNamingService(properties);
                }
            }
        }
        return this.namingService;
    }

    /**
     * 开启服务发现
     *
     * @param properties 服务端地址等信息
     * @return NamingService
     */
    private NamingService createNamingService(Properties properties) throws NacosException {
        return NacosFactory.createNamingService(properties);
    }

    /**
     * 初始化nacos服务端地址和账号等信息
     *
     * @return Properties
     */
    private Properties initConfigServer() {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.SERVER_ADDR, this.ipuNacosConfig.getConfigServerAddr());
        // Credentials are added only when they are non-empty, so an anonymous setup sends no
        // USERNAME or PASSWORD keys; the namespace is always set.
        if (!StringUtil.isEmpty(this.ipuNacosConfig.getConfigUsername())) {
            properties.put(PropertyKeyConst.USERNAME, this.ipuNacosConfig.getConfigUsername());
        }
        if (!StringUtil.isEmpty(this.ipuNacosConfig.getConfigPassword())) {
            properties.put(PropertyKeyConst.PASSWORD, this.ipuNacosConfig.getConfigPassword());
        }
        properties.put(PropertyKeyConst.NAMESPACE, this.ipuNacosConfig.getConfigNamespace());
        return properties;
    }

    /**
     * sp或者其他服务注册到nacos服务端的server地址等信息
     *
     * @param server
     * @return Properties
     */
    private Properties initRegisterServer(RegisterServer server) {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.SERVER_ADDR, server.getServerAddr());
        if (!StringUtil.isEmpty(server.getUserName())) {
            properties.put(PropertyKeyConst.USERNAME, server.getUserName());
        }
        if (!StringUtil.isEmpty(server.getDesUserPassword())) {
            // The value from getDesUserPassword is passed as the password exactly as it is
            // returned.
            properties.put(PropertyKeyConst.PASSWORD, server.getDesUserPassword());
        }
        // An empty namespace on the register server falls back to the configured discovery
        // namespace.
        properties.put(PropertyKeyConst.NAMESPACE,
                StringUtil.isEmpty(server.getNamespaces()) ? this.ipuNacosConfig.getDiscoveryNamespace() : server.getNamespaces());
        return properties;
    }
}
