package com.mivavan.jIproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A connection that carries a local TCP client's stream over the UDP protocol, with this test as
 * the device on the other end (mode 4, on 127.0.0.1). Run inside a private network namespace.
 */
public class IproxyConnectionTest {

    private final DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    private Socket client;
    private Socket accepted;
    private IproxyConnection ic;
    private SocketAddress connection;

    public IproxyConnectionTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // These are static settings the connection reads, so they are set before it is built;
        // tearDown restores the port.
        jIproxyClient.iproxy_mode = 4;
        jIproxyClient.packet_flag = 0;
        jIproxyClient.iproxy_sid = 0x42;
        jIproxyClient.xcast_ip = InetAddress.getByName("127.0.0.1");
        jIproxyClient.iproxy_port = device.getLocalPort();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client = new Socket("127.0.0.1", listener.getLocalPort());
            accepted = listener.accept();
        }
        ic = new IproxyConnection(accepted);
        ic.start();
        assertEquals(0, receive(2000).getFlag());   // the primer
    }

    @After
    public void tearDown() throws Exception {
        // The connection is closed and then expired so its thread ends; the bounded join keeps a
        // stuck thread from hanging the run.
        ic.close();
        ic.timeout();
        ic.join(2000);
        client.close();
        device.close();
        jIproxyClient.iproxy_port = 22081;
    }

    /** The next packet the connection sends, or null if none comes within the time. */
    private IproxyPacket receive(int millis) throws Exception {
        // Room for the 28-byte header and 2048 bytes of payload.
        DatagramPacket dp = new DatagramPacket(new byte[2076], 2076);
        device.setSoTimeout(millis);
        try {
            device.receive(dp);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // sendData sends to this address, so a packet must have been received first; setUp's
        // primer sees to that.
        connection = dp.getSocketAddress();
        return new IproxyPacket(dp);
    }

    @Test
    public void endOfTheTcpStreamSendsEndAndThePurgedConnectionReleasesItsSockets() throws Exception {
        client.close();
        IproxyPacket end = receive(2000);
        assertEquals(1, end.getFlag());

        Thread.sleep(500);  // the connection is closed by now
        ic.timeout();   // the closed connection expires and is purged
        ic.join(2000);
        assertFalse(ic.isAlive());
        // Binding throws if the connection's socket still holds the address.
        new DatagramSocket(connection).close();   // its port is free again
    }

    /** Sends six bytes of data at the offset, as the device does. */
    private void sendData(long offset) throws Exception {
        // The length is the 28-byte header plus six bytes; the offset counts stream bytes, so the
        // second send uses 6.
        IproxyPacket p = new IproxyPacket(ic.getCid(), 0x42, 0, 28 + 6, offset, true);
        System.arraycopy("hello\n".getBytes("US-ASCII"), 0, p.getBuf(), 0, 6);
        // This comes only after the copy, since the checksum covers the payload.
        p.setChecksum();
        byte[] wire = p.getBytes();
        device.send(new DatagramPacket(wire, wire.length, connection));
    }

    @Test
    public void dataIsWrittenToTcpAndAcknowledgedOnlyWhenTheWriteSucceeds() throws Exception {
        sendData(0);
        assertEquals(2, receive(2000).getFlag());
        assertEquals("hello", new Scanner(client.getInputStream(), "US-ASCII").nextLine());

        accepted.shutdownOutput();  // writing to the TCP client fails from now on
        sendData(6);
        assertNull(receive(1000));
    }
}
