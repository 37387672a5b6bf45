/*
 * Stand-in for NAS devices on the network, which can't be had here. It answers the discovery
 * client's UDP protocol on port 22081 for the devices read from a file, one device a line: the
 * tab-separated fields a device reports (MAC, host name, IP, health lines, OS version, then the
 * optional fields 5 to 9), with \n written for the line breaks inside the health field. It listens
 * at the wildcard address for broadcasts, which reach every device, and at each device's own
 * address (127.0.0.x) for requests sent straight to it. To a discovery request (flag 0, sid
 * 0xFFFFFFFF) each device reached sends its record back; for every request it prints a line with
 * the device address, the flag and the cid.
 *
 *   java -cp stubs/target/classes standin.NasDevices stubs/devices.txt
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NasDevices implements Closeable {

    private static final int PORT = 22081;
    private static final int HEADER = 28;

    private final PrintStream log;
    private final Map<String, DatagramSocket> deviceSockets = new LinkedHashMap<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();

    public NasDevices(List<String> lines, PrintStream log) throws IOException {
        this.log = log;
        List<String> records = new ArrayList<>();
        Map<String, List<String>> byAddress = new LinkedHashMap<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String record = line.replace("\\n", "\n");
            records.add(record);
            byAddress.computeIfAbsent(address(record), a -> new ArrayList<>()).add(record);
        }
        for (Map.Entry<String, List<String>> device : byAddress.entrySet()) {
            deviceSockets.put(device.getKey(),
                listen(new InetSocketAddress(InetAddress.getByName(device.getKey()), PORT), device.getValue()));
        }
        listen(new InetSocketAddress(PORT), records);
    }

    private static String address(String record) {
        return record.split("\t")[2];
    }

    private DatagramSocket listen(InetSocketAddress at, List<String> devices) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(at);
        sockets.add(socket);
        Thread thread = new Thread(() -> serve(socket, devices), "nas " + at);
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private void serve(DatagramSocket socket, List<String> devices) {
        byte[] buf = new byte[2048 + HEADER];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
                if (request.getLength() < HEADER) {
                    continue;
                }
                ByteBuffer header = ByteBuffer.wrap(buf, 0, HEADER);
                int flag = header.getInt(8);
                int cid = header.getInt(12);
                int sid = header.getInt(16);
                for (String device : devices) {
                    log.println(address(device) + " flag " + flag + " cid 0x" + Integer.toHexString(cid));
                    if (flag == 0 && sid == -1) {
                        reply(device, request, cid, sid);
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.println("stand-in: " + e);
                }
            }
        }
    }

    private void reply(String record, DatagramPacket request, int cid, int sid) throws IOException {
        byte[] payload = record.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);                        // checksum, filled in below
        out.writeInt(1);                        // version
        out.writeInt(0);                        // flag
        out.writeInt(cid);
        out.writeInt(sid);
        out.writeInt(HEADER + payload.length);  // length
        out.writeInt(0);                        // offset
        out.write(payload);
        byte[] packet = bytes.toByteArray();
        int checksum = 0;
        for (int i = 4; i < packet.length; i++) {
            checksum += packet[i] & 0xFF;
        }
        ByteBuffer.wrap(packet).putInt(0, checksum);
        deviceSockets.get(address(record)).send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
    }

    @Override
    public void close() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        new NasDevices(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8), System.out);
        System.out.println("NAS stand-in listening on UDP port " + PORT);
        Thread.currentThread().join();
    }
}
