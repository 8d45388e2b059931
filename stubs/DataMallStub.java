package com.eldetec.robert.robbusarr;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for LTA DataMall's BusArrivalv2 service, which can't be had here: a small HTTP server
 * on a free loopback port, started in the same JVM by the tests and the start. start() points the
 * JVM's standard proxy properties at it, so the app's own datamall2.mytransport.sg URL reaches it.
 * Arrivals are worked out from the current time and the timetable below.
 */
public class DataMallStub {

    /** Stop code: its services, each "ServiceNo Operator minutes-between-buses"; 0 runs no more buses. */
    static final Map<String, String> TIMETABLE = new HashMap<>();

    static {
        String[] stops = {"10011", "10019", "10021", "10029", "10031", "10039", "10041", "10049",
                "10051", "10059", "10061", "10069", "10071", "10079"};
        String[] services = {"12 SBST 8", "36 SMRT 35", "147 TTS 12", "970 SBST 0", "851 GAS 20"};
        for (int i = 0; i < stops.length; i++) {
            // each stop has three or four services, the first stop all of them
            String line = services[i % 5] + "," + services[(i + 1) % 5] + "," + services[(i + 3) % 5];
            TIMETABLE.put(stops[i], i == 0 ? String.join(",", services) : line);
        }
    }

    private static final DateTimeFormatter ISO8601 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.ofHours(8));

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ltaodataservice/BusArrivalv2", exchange -> {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                byte[] body = arrivals(query.get("BusStopCode"), query.get("ServiceNo"))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static String arrivals(String stop, String serviceNo) {
        StringBuilder json = new StringBuilder("{\"BusStopCode\":\"" + stop + "\",\"Services\":[");
        String line = TIMETABLE.get(stop);
        long now = Instant.now().getEpochSecond();
        String sep = "";
        for (String service : line == null ? new String[0] : line.split(",")) {
            String[] f = service.split(" ");
            if (serviceNo != null && !serviceNo.equals(f[0])) {
                continue;
            }
            json.append(sep).append("{\"ServiceNo\":\"").append(f[0])
                    .append("\",\"Operator\":\"").append(f[1]).append('"');
            long period = Long.parseLong(f[2]) * 60;
            for (int n = 1; n <= 3; n++) {
                // buses pass every period seconds counted from the epoch
                String eta = period == 0 ? ""
                        : ISO8601.format(Instant.ofEpochSecond((now / period + n) * period));
                json.append(",\"NextBus").append(n == 1 ? "" : String.valueOf(n))
                        .append("\":{\"EstimatedArrival\":\"").append(eta).append("\"}");
            }
            json.append('}');
            sep = ",";
        }
        return json.append("]}").toString();
    }
}
