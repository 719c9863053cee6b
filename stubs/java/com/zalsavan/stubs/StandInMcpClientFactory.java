package com.zalsavan.stubs;

import com.zalsavan.mcp.client.HttpTransport;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.spi.Healthcheckable;
import com.zalsavan.spi.McpClientFactory;

import java.time.Duration;
import java.util.Map;

/**
 * STAND-IN for the MCP module's McpClientFactory: probes an MCP server URL by connecting,
 * initializing and listing tools through the stand-in {@link McpClient}, each step bounded by the
 * probe budget, then disconnecting.
 */
public class StandInMcpClientFactory implements McpClientFactory {

    @Override
    public Healthcheckable probeFor(String url, Map<String, Object> config) {
        return budget -> {
            long start = System.nanoTime();
            McpClient client = McpClient.builder().transport(new HttpTransport(url, Map.of()))
                    .clientName("zalsavan-probe").clientVersion("1").requestTimeout(budget).build();
            try {
                client.connect();
                client.initialize();
                client.listTools();
                return Healthcheckable.HealthStatus.healthy(Duration.ofNanos(System.nanoTime() - start));
            } catch (RuntimeException e) {
                return Healthcheckable.HealthStatus.unreachable(String.valueOf(e.getMessage()),
                        Duration.ofNanos(System.nanoTime() - start));
            } finally {
                try {
                    client.disconnect();
                } catch (RuntimeException ignored) {
                    // nothing was opened
                }
            }
        };
    }
}
