package com.ai.ipu.nacos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfigPropertyTest;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;
import java.util.Map;
import java.util.Properties;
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
    private static NacosServer server, otherServer;
    private static AnnotationConfigApplicationContext context;
    private static INacosService service;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; address() reads the real one back through
        // getPort.
        server = new NacosServer(0);
        otherServer = new NacosServer(0);
        // Must be set before the context is built, since the resetService test shows that the
        // service takes its settings when it is created or reset.
        System.setProperty("ipu.nacos.server-addr", address(server));
        context = IpuNacosConfigPropertyTest.context("nacos.discovery.register.ip", "127.0.0.2",
                "nacos.discovery.register.port", "8090");
        service = context.getBean(INacosService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop();
        otherServer.stop();
        System.clearProperty("ipu.nacos.server-addr");
    }

    /**
     * Queues each content it is handed, so a test can wait with a bounded poll instead of
     * sleeping.
     */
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
        // A dataId that was never published gives null rather than an exception; the server
        // answers 404 for it.
        assertNull(service.pullFromServer("absent.xml", GROUP, 3000));
    }

    @Test
    public void listenersReceiveLaterContent() throws Exception {
        BlockingQueue<String> added = new LinkedBlockingQueue<String>(), signed = new LinkedBlockingQueue<String>();
        // The listener is added before added.xml exists, so its first delivery is the later
        // "added" content.
        service.addListener("added.xml", GROUP, listener(added));
        service.pushConfigToServer("signed.xml", GROUP, "first");
        // This call both returns the current content and subscribes the listener, which must then
        // report "second", not "first" again.
        assertEquals("first", service.pullFromServerWithListener("signed.xml", GROUP, 3000, listener(signed)));
        service.pushConfigToServer("added.xml", GROUP, "added");
        service.pushConfigToServer("signed.xml", GROUP, "second");
        // The 20-second waits leave time for the client's long poll to report a change; if nothing
        // arrives, poll returns null and the assertion fails.
        assertEquals("added", added.poll(20, TimeUnit.SECONDS));
        assertEquals("second", signed.poll(20, TimeUnit.SECONDS));
    }

    public static class IpuConfig {
        public String parsed;

        public void parseIpuConfig(Map<String, Object> map, String node) {
            parsed = map + " " + node;
        }
    }

    /**
     * The static variant is reached by class name alone, without an instance.
     */
    public static class StaticIpuConfig {
        public static String parsed;

        public static void parseIpuConfig(Map<String, Object> map, String node) {
            parsed = map + " " + node;
        }
    }

    @Test
    public void pulledXmlIsSyncedIntoTheIpuConfig() throws Exception {
        service.pushConfigToServer("sync.xml", GROUP, "<config><name>ipu</name><db><url>jdbc:h2</url></db></config>");
        // The nested db element becomes a nested map, and elements keep document order, so the
        // parsed map prints as {name=ipu, db={url=jdbc:h2}}, followed by the node name nacos.
        String parsed = "{name=ipu, db={url=jdbc:h2}} nacos";
        IpuConfig config = new IpuConfig(), listened = new IpuConfig();
        assertTrue(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, config));
        assertEquals(parsed, config.parsed);
        assertTrue(service.pullFromServerWithListenerAndSyncIpuConfig("sync.xml", GROUP, 3000, listener(new LinkedBlockingQueue<String>()), listened));
        assertEquals(parsed, listened.parsed);
        assertTrue(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, StaticIpuConfig.class.getName()));
        assertEquals(parsed, StaticIpuConfig.parsed);

        // The casts select the Object and String overloads; a null target in either one returns
        // false instead of throwing.
        assertFalse(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, (Object) null));
        assertFalse(service.pullFromServerAndSyncIpuConfig("sync.xml", GROUP, 3000, (String) null));
        service.pushConfigToServer("text.xml", GROUP, "not xml");
        // Content that is not XML makes the sync throw rather than return false.
        assertThrows(Exception.class, () -> service.pullFromServerAndSyncIpuConfig("text.xml", GROUP, 3000, new IpuConfig()));
    }

    @Test
    public void resetServiceTakesTheSettingsAsTheyAreThen() throws Exception {
        IpuNacosServiceImpl impl = context.getBean(IpuNacosServiceImpl.class);
        service.pushConfigToServer("reset.xml", GROUP, "public");
        System.setProperty("ipu.nacos.config.namespace", "other");
        try {
            // The service still holds the earlier namespace, so the content is found. After the
            // reset the service reads from namespace "other", where reset.xml was never published,
            // and gets null.
            assertEquals("public", service.pullFromServer("reset.xml", GROUP, 3000));
            impl.resetService();
            assertNull(service.pullFromServer("reset.xml", GROUP, 3000));
        } finally {
            System.clearProperty("ipu.nacos.config.namespace");
            // Resetting again after clearing the property returns later tests to the default
            // namespace.
            impl.resetService();
        }
    }

    private static String address(NacosServer nacosServer) {
        return "127.0.0.1:" + nacosServer.getPort();
    }

    /**
     * The instances that the stand-in lists for the service, read by nacos-client.
     */
    private static List<Instance> instances(NacosServer nacosServer, String namespace, String serviceName, String group) throws Exception {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.SERVER_ADDR, address(nacosServer));
        properties.put(PropertyKeyConst.NAMESPACE, namespace);
        return NacosFactory.createNamingService(properties).getAllInstances(serviceName, group, false);
    }

    /**
     * Builds a NacosService for "orders" with no IP or port set, so those come from the register
     * settings.
     */
    private static NacosService nacosService(NacosServer nacosServer, String namespace, String group, String cluster) {
        RegisterServer registerServer = new RegisterServer();
        registerServer.setServerAddr(address(nacosServer));
        registerServer.setNamespaces(namespace);
        registerServer.setClusterName(cluster);
        NacosService nacosService = new NacosService();
        nacosService.setServiceName("orders");
        nacosService.setGroupName(group);
        nacosService.setRegisterServer(registerServer);
        return nacosService;
    }

    @Test
    public void serviceIsRegisteredAtTheDiscoveryAddressUntilDeregistered() throws Exception {
        // An explicit namespace, group, cluster, IP and port are used exactly as given.
        NacosService nacosService = nacosService(server, "discovery", "IPU_GROUP", "north");
        nacosService.setClientIp("127.0.0.3");
        nacosService.setClientPort(8081);
        service.registerService(nacosService);
        List<Instance> instances = instances(server, "discovery", "orders", "IPU_GROUP");
        assertEquals(1, instances.size());
        assertEquals("127.0.0.3:8081 north", instances.get(0).toInetAddr() + " " + instances.get(0).getClusterName());
        service.deRegisterService(nacosService);
        assertTrue(instances(server, "discovery", "orders", "IPU_GROUP").isEmpty());
    }

    @Test
    public void serviceAtAnotherAddressLandsThereWithTheSettingsForEmptyIpAndPort() throws Exception {
        NacosService nacosService = nacosService(otherServer, "", "", "");
        service.registerService(nacosService);
        List<Instance> instances = instances(otherServer, "PUBLIC", "orders", "DEFAULT_GROUP");
        assertEquals(1, instances.size());
        assertEquals("127.0.0.2:8090 DEFAULT", instances.get(0).toInetAddr() + " " + instances.get(0).getClusterName());
        // Nothing is registered at the configured server, which shows that the RegisterServer
        // address decides where the instance goes.
        assertTrue(instances(server, "PUBLIC", "orders", "DEFAULT_GROUP").isEmpty());
        service.deRegisterService(nacosService);
        assertTrue(instances(otherServer, "PUBLIC", "orders", "DEFAULT_GROUP").isEmpty());
    }
}
