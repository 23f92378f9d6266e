/*
 * Stand-in for the tag game server the Test page's Tag tool talks to (tag.server.example, UDP
 * port 5521): one UDP socket on this machine, at the loopback address StandInServer's hosts file
 * gives the name. Each datagram is a JSON message followed by its CRC32, little-endian. The server
 * answers a "timestamp" message with its own, acks each "event" and sends it, numbered, to every
 * player it has heard from, sender included; it checks each datagram's CRC and drops bad ones.
 */
package com.garmevel.traxxaslink.stubs.web;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.CRC32;

public final class TagServer {
    public static final int kPort = 5521;

    private static TagServer instance;

    private final DatagramSocket socket;
    private final Set<SocketAddress> players = new LinkedHashSet<>();
    private int frame;
    private int eventId;

    private TagServer() throws Exception {
        StandInServer.get();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("tag.server.example"), kPort));
        Thread thread = new Thread(this::serve, "tag stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized TagServer get() throws Exception {
        if (instance == null) {
            instance = new TagServer();
        }
        return instance;
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                int length = packet.getLength() - 4;
                if (length <= 0) continue;
                CRC32 crc = new CRC32();
                crc.update(buffer, 0, length);
                if ((int) crc.getValue() != ByteBuffer.wrap(buffer, length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) continue;
                handle(new JSONObject(new String(Arrays.copyOf(buffer, length), StandardCharsets.UTF_8)), packet.getSocketAddress());
            }
            catch (Exception e) {
                // a malformed message is dropped, as a bad CRC is
            }
        }
    }

    private synchronized void handle(JSONObject message, SocketAddress from) throws Exception {
        players.add(from);
        String id = message.getString("id");
        if (id.equals("timestamp")) {
            send(from, message("timestamp", null));
        }
        else if (id.equals("event")) {
            send(from, message("ack", new JSONObject().put("ack_type", "event").put("ack_frame", message.getLong("frame"))));
            JSONObject event = new JSONObject().put("event_id", ++eventId).put("uid", message.getString("uid"))
                    .put("payload", message.getJSONObject("payload"));
            for (SocketAddress player : players) {
                send(player, message("event", event));
            }
        }
    }

    private JSONObject message(String id, JSONObject payload) throws Exception {
        JSONObject message = new JSONObject().put("id", id).put("uid", "server").put("frame", ++frame)
                .put("timestamp", System.currentTimeMillis());
        return payload == null ? message : message.put("payload", payload);
    }

    private void send(SocketAddress to, JSONObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(body);
        byte[] packet = ByteBuffer.allocate(body.length + 4).order(ByteOrder.LITTLE_ENDIAN).put(body).putInt((int) crc.getValue()).array();
        socket.send(new DatagramPacket(packet, packet.length, to));
    }
}
