package com.ai.ipu.nacos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfigPropertyTest;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stub.nacos.NacosServer;

public class IpuNacosServiceImplTest {

    private static final String GROUP = "IPU";
    private static NacosServer server;
    private static AnnotationConfigApplicationContext context;
    private static INacosService service;

    @BeforeClass
    public static void start() throws Exception {
        server = new NacosServer(0);
        System.setProperty("ipu.nacos.server-addr", "127.0.0.1:" + server.getPort());
        context = IpuNacosConfigPropertyTest.context();
        service = context.getBean(INacosService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop();
        System.clearProperty("ipu.nacos.server-addr");
    }

    private static Listener listener(final BlockingQueue<String> received) {
        return new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                received.add(configInfo);
            }
        };
    }

    @Test
    public void publishedConfigIsPulledAndAbsentOneIsNull() throws Exception {
        service.pushConfigToServer("pushed.xml", GROUP, "<config/>");
        assertEquals("<config/>", service.pullFromServer("pushed.xml", GROUP, 3000));
        assertNull(service.pullFromServer("absent.xml", GROUP, 3000));
    }

    @Test
    public void listenersReceiveLaterContent() throws Exception {
        BlockingQueue<String> added = new LinkedBlockingQueue<String>(), signed = new LinkedBlockingQueue<String>();
        service.addListener("added.xml", GROUP, listener(added));
        service.pushConfigToServer("signed.xml", GROUP, "first");
        assertEquals("first", service.pullFromServerWithListener("signed.xml", GROUP, 3000, listener(signed)));
        service.pushConfigToServer("added.xml", GROUP, "added");
        service.pushConfigToServer("signed.xml", GROUP, "second");
        assertEquals("added", added.poll(20, TimeUnit.SECONDS));
        assertEquals("second", signed.poll(20, TimeUnit.SECONDS));
    }

    public static class IpuConfig {
        public String parsed;

        public void parseIpuConfig(Map<String, Object> map, String node) {
            parsed = map + " " + node;
        }
    }

    public static class StaticIpuConfig {
        public static String parsed;

        public static void parseIpuConfig(Map<String, Object> map, String node) {
            parsed = map + " " + node;
        }
    }

    @Test
    public void pulledXmlIsSyncedIntoTheIpuConfig() throws Exception {
        service.pushConfigToServer("sync.xml", GROUP, "<config><name>ipu</name><db><url>jdbc:h2</url></db></config>");
        String parsed = "{name=ipu, db={url=jdbc:h2}} nacos";
        IpuConfig config = new IpuConfig(), listened = new IpuConfig();
        assertTrue(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, config));
        assertEquals(parsed, config.parsed);
        assertTrue(service.pullFromServerWithListenerAndSyncIpuConfig("sync.xml", GROUP, 3000, listener(new LinkedBlockingQueue<String>()), listened));
        assertEquals(parsed, listened.parsed);
        assertTrue(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, StaticIpuConfig.class.getName()));
        assertEquals(parsed, StaticIpuConfig.parsed);

        assertFalse(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, (Object) null));
        assertFalse(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, (String) null));
        service.pushConfigToServer("text.xml", GROUP, "not xml");
        assertThrows(Exception.class, () -> service.pullFromServerAndSyncIpuConfig("text.xml", GROUP, 3000, new IpuConfig()));
    }

    @Test
    public void resetServiceTakesTheSettingsAsTheyAreThen() throws Exception {
        IpuNacosServiceImpl impl = context.getBean(IpuNacosServiceImpl.class);
        service.pushConfigToServer("reset.xml", GROUP, "public");
        System.setProperty("ipu.nacos.config.namespace", "other");
        try {
            assertEquals("public", service.pullFromServer("reset.xml", GROUP, 3000));
            impl.resetService();
            assertNull(service.pullFromServer("reset.xml", GROUP, 3000));
        } finally {
            System.clearProperty("ipu.nacos.config.namespace");
            impl.resetService();
        }
    }
}
