/*
 * Checks how IpuNacosConfigProperty resolves its settings. A Spring property wins, a blank one
 * falls back to the JVM system property, and without either a default applies. The context helper
 * builds the same component-scanned context an application would. It places a test property map
 * first among the sources so that its values outrank system properties and the environment.
 */
package com.ai.ipu.nacos.config;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class IpuNacosConfigPropertyTest {

    /**
     * A context over com.ai.ipu.nacos, as an IPU application makes it, with the given Spring
     * properties as name, value pairs.
     */
    public static AnnotationConfigApplicationContext context(String... properties) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Reads name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The source is added before scan and refresh, so beans see these values from their
        // creation.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
        context.scan("com.ai.ipu.nacos");
        context.refresh();
        return context;
    }

    @Test
    public void springPropertyWinsAndBlankFallsBackToJvmPropertyOrDefault() {
        String serverAddr = System.clearProperty("ipu.nacos.server-addr");
        System.setProperty("ipu.nacos.config.namespace", "jvm-ns");
        try (AnnotationConfigApplicationContext context = context("nacos.config.server-addr", "config-host:9848",
                "nacos.config.namespace", "", "nacos.discovery.namespace", "discovery-ns")) {
            IpuNacosConfigProperty settings = context.getBean(IpuNacosConfigProperty.class);
            assertEquals("config-host:9848", settings.getConfigServerAddr());
            // "config-host:9848" is split at the colon into host "config-host" and port 9848.
            assertEquals("config-host", settings.getConfigServerIp());
            assertEquals(9848, settings.getConfigServerPort());
            assertEquals("127.0.0.1:8848", settings.getDiscoveryServerAddr());
            assertEquals("jvm-ns", settings.getConfigNamespace());
            assertEquals("discovery-ns", settings.getDiscoveryNamespace());
            assertEquals(1.0, settings.getDiscoveryRegisterWeight(), 0);
            System.clearProperty("ipu.nacos.config.namespace");
            // The bean already exists when the JVM property is cleared, yet the answer changes to
            // PUBLIC, so the namespace is resolved on each call rather than cached.
            assertEquals("PUBLIC", settings.getConfigNamespace());
        } finally {
            System.clearProperty("ipu.nacos.config.namespace");
            if (serverAddr != null) {
                System.setProperty("ipu.nacos.server-addr", serverAddr);
            }
        }
    }
}
