// Stand-in for the WeldaTix LED controller device (an ESP32-class board on the Wi-Fi LAN).
// Run inside the LAN namespace of stubs/lan.sh, one process per controller:
//   ip netns exec wdx-lan java stubs/LedController.java --ip 10.213.7.2 --id 0001 \
//       --mac AABBCCDDEE01 --name Livingroom --type WeldaTix_Pc_Controller
//   optional: --vertical 8 --horizontal 16 --direction 7 --framedelay 50 --version 1.2
// UDP 1337: answers "HELLO WELDATIX DEVICES" with its announcement and announces once at start.
// HTTP 80: /getparamatersasjson, /setcolormode?mode=N, /sethuesupport?value=N, / (a plain page).
// TCP 1337: reads LED frames, checks them and prints each one's LEDs, or why it was rejected.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LedController {
    static final int PORT = 1337;
    static final String DISCOVER = "HELLO WELDATIX DEVICES";

    final Map<String, String> opt = new HashMap<>();
    final InetAddress ip;
    volatile int ledStatus = 0;

    LedController(String[] args) throws IOException {
        opt.put("vertical", "8");
        opt.put("horizontal", "16");
        opt.put("direction", "7");
        opt.put("framedelay", "50");
        opt.put("framelength", "10");
        opt.put("colorboost", "20");
        opt.put("colorboostmin", "10");
        opt.put("version", "1.0");
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        for (String key : new String[] {"ip", "id", "mac", "name", "type"}) {
            if (!opt.containsKey(key)) throw new IllegalArgumentException("--" + key + " is required");
        }
        ip = InetAddress.getByName(opt.get("ip"));
    }

    public static void main(String[] args) throws Exception {
        LedController controller = new LedController(args);
        controller.startHttp();
        new Thread(controller::serveFrames, "tcp").start();
        controller.serveDiscovery();
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    String announcement() {
        return "{\"DeviceType\":" + quote(opt.get("type")) + ",\"DeviceVersion\":" + quote(opt.get("version"))
                + ",\"DeviceID\":" + quote(opt.get("id")) + ",\"DeviceMAC\":" + quote(opt.get("mac"))
                + ",\"DeviceName\":" + quote(opt.get("name")) + ",\"DeviceIP\":" + quote(opt.get("ip"))
                + ",\"LedStatus\":" + ledStatus + "}";
    }

    String parameters() {
        StringBuilder json = new StringBuilder("{\"deviceid\":" + quote(opt.get("id"))
                + ",\"devicemac\":" + quote(opt.get("mac")) + ",\"devicetype\":" + quote(opt.get("type"))
                + ",\"devicename\":" + quote(opt.get("name")) + ",\"deviceversion\":" + quote(opt.get("version"))
                + ",\"deviceip\":" + quote(opt.get("ip")));
        for (String key : new String[] {"framelength", "framedelay", "vertical", "horizontal", "direction",
                "colorboost", "colorboostmin"}) {
            json.append(",\"").append(key).append("\":").append(Integer.parseInt(opt.get(key)));
        }
        return json.append("}").toString();
    }

    // ---- UDP: discovery ----
    void serveDiscovery() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(PORT));
        InetAddress broadcast = null;
        for (InterfaceAddress address : NetworkInterface.getByInetAddress(ip).getInterfaceAddresses()) {
            if (ip.equals(address.getAddress())) broadcast = address.getBroadcast();
        }
        announce(broadcast);
        log("UDP listening on port " + PORT + ", announced to " + broadcast.getHostAddress());
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
            if (text.equals(DISCOVER)) {
                log("DISCOVER from " + packet.getAddress().getHostAddress());
                announce(packet.getAddress());
            }
        }
    }

    void announce(InetAddress to) throws IOException {
        try (DatagramSocket sender = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            sender.setBroadcast(true);
            byte[] data = announcement().getBytes(StandardCharsets.UTF_8);
            sender.send(new DatagramPacket(data, data.length, to, PORT));
        }
    }

    // ---- HTTP: parameters and switches ----
    void startHttp() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        server.createContext("/", this::handle);
        server.start();
        log("HTTP listening on " + ip.getHostAddress() + ":80");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        int status = 200;
        String type = "application/json";
        String body;
        try {
            switch (path) {
                case "/getparamatersasjson":
                    body = parameters();
                    break;
                case "/setcolormode":
                    ledStatus = Integer.parseInt(query.get("mode"));
                    log("SETCOLORMODE mode=" + ledStatus);
                    body = "{\"ledstatus\":" + ledStatus + "}";
                    break;
                case "/sethuesupport":
                    ledStatus = Integer.parseInt(query.get("value"));
                    log("SETHUESUPPORT value=" + ledStatus);
                    body = "{\"ledstatus\":" + ledStatus + "}";
                    break;
                case "/":
                    type = "text/html";
                    body = "<html><body><h1>" + opt.get("name") + "</h1><p>" + opt.get("type") + " "
                            + opt.get("version") + " at " + opt.get("ip") + "</p></body></html>";
                    break;
                default:
                    status = 404;
                    type = "text/plain";
                    body = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            type = "text/plain";
            body = "bad request: " + e;
        }
        log("HTTP " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- TCP: LED frames ----
    void serveFrames() {
        try (ServerSocket server = new ServerSocket(PORT, 50, ip)) {
            log("TCP listening on " + ip.getHostAddress() + ":" + PORT);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> readFrames(client), "frames").start();
            }
        } catch (IOException e) {
            log("TCP stopped: " + e.getMessage());
        }
    }

    void readFrames(Socket client) {
        log("TCP connection from " + client.getInetAddress().getHostAddress());
        try (Socket socket = client; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                if (header[0] != 0 || header[1] != (byte) 0xFF || header[2] != 0x13 || header[3] != 0x37) {
                    log("REJECT bad magic " + hex(header, 0, 4));
                    return;
                }
                int count = header[4] & 0xFF;
                byte[] frame = new byte[8 + count * 4];
                System.arraycopy(header, 0, frame, 0, 8);
                in.readFully(frame, 8, count * 4);
                int crc = crc8(frame, 8, frame.length);
                if (crc != (header[7] & 0xFF)) {
                    log("REJECT crc " + Integer.toHexString(header[7] & 0xFF) + " expected " + Integer.toHexString(crc));
                    return;
                }
                StringBuilder leds = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int at = 8 + i * 4;
                    if (i > 0) leds.append(',');
                    leds.append(String.format("%02x%02x%02x", frame[at + 1] & 0xFF, frame[at + 2] & 0xFF, frame[at + 3] & 0xFF));
                }
                log("FRAME count=" + count + " start=" + (header[5] & 0xFF) + " leds=" + leds);
            }
        } catch (IOException e) {
            log("TCP connection closed: " + e.getMessage());
        }
    }

    static String hex(byte[] data, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) s.append(String.format("%02x", data[i] & 0xFF));
        return s.toString();
    }

    // CRC-8, polynomial 0x07, initial value 0: the app's checksum over the LED bytes
    static int crc8(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
