package cn.alvevex;

import cn.alvevex.config.Configuration;
import cn.alvevex.fd.interface_.es.EsConfiguration;

import java.io.IOException;
import java.net.URI;

import stub.EsServer;
import stub.ModelServer;

/**
 * Starts the Elasticsearch and model service stand-ins once, on the configured ports.
 */
public class StandIns {
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (!started) {
            EsServer.start(EsConfiguration.port);
            ModelServer.start(URI.create(Configuration.embeddingUrl).getPort());
            started = true;
        }
    }
}
