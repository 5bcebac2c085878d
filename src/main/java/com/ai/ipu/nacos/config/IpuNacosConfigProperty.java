package com.ai.ipu.nacos.config;

import org.springframework.stereotype.Component;

/**
 * Nacos配置与服务发现的Spring配置对象，取值规则见IpuNacosBase
 */
@Component
public class IpuNacosConfigProperty extends IpuNacosBase {
}
