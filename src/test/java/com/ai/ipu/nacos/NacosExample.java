/*
 * Runs the library end to end from the command line. It starts a Spring context over
 * com.ai.ipu.nacos and publishes an XML file as a config. It reads that config back, first as
 * plain text and then parsed into ExampleConfig. Finally it registers a service instance and at
 * once deregisters it. With fewer than four arguments it fails before anything is sent, while a
 * missing or non-numeric port fails only after the config has been published and read.
 */
package com.ai.ipu.nacos;

import com.ai.ipu.nacos.config.IpuNacosConfigProperty;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：如IPU应用一样使用本库，服务端地址取自 -Dipu.nacos.server-addr
 * 参数：dataId group xml文件路径 服务名 端口
 */
public class NacosExample {

    /**
     * 示例自己的Ipu配置对象
     */
    public static class ExampleConfig {
        /**
         * Receives the XML's elements as a map plus a node name; it has the same public
         * parseIpuConfig(Map, String) shape as the tests' IpuConfig, where the node arrives as
         * "nacos".
         */
        public void parseIpuConfig(Map<String, Object> config, String node) {
            System.out.println("parseIpuConfig: " + config + ", node " + node);
        }
    }

    public static void main(String[] args) throws Exception {
        String dataId = args[0], group = args[1], serviceName = args[3];
        // The whole file is read into memory and decoded as UTF-8 before any connection is made.
        String xml = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.nacos")) {
            INacosService service = context.getBean(INacosService.class);
            service.pushConfigToServer(dataId, group, xml);
            System.out.println("published " + group + "/" + dataId);
            System.out.println("pulled: " + service.pullFromServer(dataId, group, 3000));
            System.out.println("synced: " + service.pullFromServerAndSyncIpuConfig(dataId, group, 3000, new ExampleConfig()));

            NacosService nacosService = new NacosService();
            nacosService.setServiceName(serviceName);
            nacosService.setClientPort(Integer.parseInt(args[4]));
            // The client IP is never set, so, going by the tests, the registered address takes its
            // IP from the nacos.discovery.register.ip setting.
            nacosService.setRegisterServer(new RegisterServer());
            // The service is registered at the address that the library's own discovery settings
            // resolve to, so it lands on the same server the bean would use.
            nacosService.getRegisterServer().setServerAddr(context.getBean(IpuNacosConfigProperty.class).getDiscoveryServerAddr());
            service.registerService(nacosService);
            System.out.println("registered " + serviceName + " at port " + args[4]);
            service.deRegisterService(nacosService);
            System.out.println("deregistered " + serviceName);
        }
    }
}
