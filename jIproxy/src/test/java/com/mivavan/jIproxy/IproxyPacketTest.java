/*
 * Checks IproxyPacket's wire form: a packet built with a payload and checksum must read back with
 * the same fields, and a datagram shorter than the 28-byte header is refused.
 */
package com.mivavan.jIproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;

import org.junit.Test;

public class IproxyPacketTest {

    @Test
    public void headerAndPayloadSurviveTheRoundTripWithTheirChecksum() throws Exception {
        // cid, sid and offset have their top bit set, so they only read back equal if the 32-bit
        // fields are taken as unsigned.
        IproxyPacket sent = new IproxyPacket(0xF0000001L, 0xFFFFFFFFL, 4, 31, 0x80000000L, true);
        sent.getBuf()[0] = (byte) 0xFF;
        sent.getBuf()[2] = 1;
        sent.setChecksum();
        byte[] wire = new byte[2076];
        // Only 31 of the 2076 bytes count: the 28-byte header plus three payload bytes.
        System.arraycopy(sent.getBytes(), 0, wire, 0, 31);

        IproxyPacket got = new IproxyPacket(new DatagramPacket(wire, 31));
        assertEquals(0xF0000001L, got.getCid());
        assertEquals(0xFFFFFFFFL, got.getSid());
        assertEquals(4, got.getFlag());
        assertEquals(31, got.getLength());
        assertEquals(0x80000000L, got.getOffset());
        assertEquals(1, got.getVersion());
        // bytes 4 to 30: version 1, flag 4, cid F0 00 00 01, sid 4 x FF, length 31, offset 80, payload FF 00 01
        assertEquals(1 + 4 + 0xF0 + 1 + 4 * 0xFF + 31 + 0x80 + 0xFF + 1, got.getChecksum());
        assertEquals(got.getChecksum(), got.computeChecksum());
    }

    @Test
    public void datagramShorterThanTheHeaderIsRefused() {
        try {
            // 27 bytes is one short of the header.
            new IproxyPacket(new DatagramPacket(new byte[2076], 27));
            fail();
        } catch (IproxyException expected) {
        }
    }
}
