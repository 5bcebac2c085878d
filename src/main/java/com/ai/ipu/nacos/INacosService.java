package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.NacosService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * 注册服务以及拉取配置服务
 */
public interface INacosService {

    /**
     * 为监控的dataId与group添加监听器
     *
     * @param dataId
     * @param groupId
     * @param listener
     * @throws NacosException
     */
    void addListener(String dataId, String groupId, Listener listener) throws NacosException;

    /**
     * 从服务端拉取字符串配置信息
     *
     * @param dataId
     * @param groupId
     * @param timeoutMs
     * @return String(xml) config
     * @throws NacosException
     */
    String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException;

    /**
     * 从服务端拉取字符串配置信息，并且注册监听器
     *
     * @param dataId
     * @param groupId
     * @param timeoutMs
     * @param listener
     * @return
     * @throws NacosException
     */
    String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException;

    /**
     * 推送配置到服务端
     *
     * @param dataId
     * @param group
     * @param content
     * @throws NacosException
     */
    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * 从服务端拉取字符串配置信息，并处理
     * 解析节点名称：nacos
     *
     * @param ipuConfig
     * @return
     * @throws Exception
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object ipuConfig) throws Exception;

    /**
     * 从服务端拉取字符串配置信息，并处理
     * 解析节点名称：nacos
     * @param dataId
     * @param groupId
     * @param timeoutMs
     * @param ipuConfigClass
     * @return
     * @throws Exception
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass) throws Exception;
    /**
     * 从服务端拉取字符串配置信息，添加监听器，并处理
     * 解析节点名称：nacos
     * @param dataId
     * @param groupId
     * @param timeoutMs
     * @param listener
     * @param ipuConfig
     * @return
     * @throws Exception
     */
    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Listener listener, Object ipuConfig) throws Exception;

    /**
     * 服务端注册服务发现
     * @param service nacos指定的单个服务实例对象（服务提供方）
     * @throws Exception nacos异常
     */
    void registerService(NacosService service) throws Exception;

    /**
     * 服务端注销服务
     * @param service nacos指定的单个服务实例对象（服务提供方）
     * @throws Exception
     */
    void deRegisterService(NacosService service) throws Exception;
}
