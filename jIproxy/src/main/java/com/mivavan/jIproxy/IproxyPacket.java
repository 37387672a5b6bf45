package com.mivavan.jIproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

/**
 * <pre>
 * Class    : com.mivavan.jIproxy.IproxyPacket
 * Package  : com.mivavan.jIproxy
 * Interface: none
 *
 * The IproxyPacket class encapsulates jIproxy application protocol (JIAP)
 * related data and behavior.
 *</pre>
 */
class IproxyPacket
{
    // communication data
    private long    checksum;   // data checksum
    /**
     * The header is seven 4-byte fields in this order (checksum, version, flag, cid, sid, length,
     * offset), 28 bytes in all. IproxyConfig.PACKET_HDR_LEN is that header size.
     */
    private int     version;    // packet version
    private int     flag;       // packet flag
    private long    cid;        // client id
    private long    sid;        // server id
    private int     length;     // length of the entire packet
    private long    offset;     // packet offset in a particular stream
    private byte[]  buf = null; // containing packet data

    /**
     * Constructor that sets packet values from supplied arguments.
     *
     * @param       cid  client id
     * @param       sid  server id
     * @param       flag packet flag
     * @param       length number of bytes in the packet
     * @param       offset packet offset into the stream
     * @param       makeBuffer allocate buffer if true
     */
    public IproxyPacket(long cid, long sid, int flag, int length,
        long offset, boolean makeBuffer)
    {
        // Packets built locally always start at version 1; only the datagram constructor takes the
        // version from the wire.
        this.version = IproxyConfig.IPROXY_PROTO_VERSION;
        this.cid = cid;
        this.sid = sid;
        this.flag = flag;
        this.length = length;
        this.offset = offset;
        // create buffer
        if (makeBuffer) {
            // The payload buffer is always 2048 bytes whatever length says. It is zeroed so bytes
            // past the payload are 0.
            buf = new byte[IproxyConfig.PACKET_BUF_LEN];
            IproxyUtil.zeroPacketBuf(buf);
        }
    }

    // Construct from UDP datagram packet
    /**
     * Constructor that unwraps packet data from an incoming
     * DatagramPacket.
     *
     * @param       pkt DatagramPacket containing packet data
     * @exception   IproxyException
     */
    public IproxyPacket(DatagramPacket pkt) throws IproxyException
    {
        // Anything shorter than 28 bytes cannot hold the seven header fields.
        if (pkt.getLength() < IproxyConfig.PACKET_HDR_LEN) {
            throw new IproxyException(
                "failed to construct IproxyPacket with datagram packet]: " +
                "the length of the data[" + pkt.getLength() + "] < " +
                IproxyConfig.PACKET_HDR_LEN);
        }

        // The stream covers the datagram's whole backing array, so readFully below needs 2048
        // bytes after the header (an array of at least 2076 bytes). Otherwise it throws
        // EOFException, rethrown as IproxyException.
        PacketInputStream ipsPkt = new PacketInputStream(pkt.getData());
        try {
            // Unsigned fields are kept in longs so values above 0x7FFFFFFF stay positive. The read
            // order must match the write order in getBytes.
            checksum = ipsPkt.readUnsignedInt();
            version = ipsPkt.readInt();
            flag = ipsPkt.readInt();
            cid = ipsPkt.readUnsignedInt();
            sid = ipsPkt.readUnsignedInt();
            length = ipsPkt.readInt();
            offset = ipsPkt.readUnsignedInt();

            // A header-only datagram leaves buf null.
            if (pkt.getLength() > IproxyConfig.PACKET_HDR_LEN) {
                buf = new byte[IproxyConfig.PACKET_BUF_LEN];
                ipsPkt.readFully(buf);
            }
        } catch (IOException e) {
            throw new IproxyException(
                "failed to construct IproxyPacket with datagram packet" +
                "[io error]: " + e);
        }

    }

    /**
     * Returns a serialized byte array representing this packet.
     *
     * @return      flattened byte array containing packet data
     * @exception   IOException
     */
    public byte[] getBytes() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream bytesStrm = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian, matching readUnsignedInt. The long fields keep only
        // their low 32 bits.
        bytesStrm.writeInt((int) checksum);
        bytesStrm.writeInt(version);
        bytesStrm.writeInt(flag);
        bytesStrm.writeInt((int) cid);
        bytesStrm.writeInt((int) sid);
        bytesStrm.writeInt(length);
        bytesStrm.writeInt((int) offset);

        // length counts the header, so length 100 writes 72 payload bytes. buf must then be
        // non-null and length at most 2076.
        if (length > IproxyConfig.PACKET_HDR_LEN) {
            bytesStrm.write(buf, 0, length - IproxyConfig.PACKET_HDR_LEN);
        }
        bytesStrm.flush();

        return bytes.toByteArray();
    }

    /**
     * Returns a long value representing this packet's checksum.
     *
     * @return      the packet checksum
     * @exception   IproxyException
     */
    public long computeChecksum()
        throws IproxyException
    {
        byte[] bytes = null;

        try {
            // The sum covers bytes 4 up to length, so the checksum field is never summed; for
            // length 28 that is the 24 remaining header bytes. length must not exceed the
            // serialized size.
            bytes = getBytes();
        } catch (IOException e) {
            throw new IproxyException(
                "failed to compute packet checksum[io error]: " + e);
        }

        // the checksum field itself (first 4 bytes) is excluded
        return IproxyUtil.computeChecksum(bytes, 4,
            length);
    }

    // Accessors

    /**
     * Returns the checksum property.
     *
     * @return      the packet's checksum
     */
    public long getChecksum()
    {
        return checksum;
    }

    /**
     * Sets the packet's checksum property with a supplied value.
     */
    public void setChecksum(long checksum)
    {
        this.checksum = checksum;
    }

    /**
     * Sets the packet's checksum property with a computed value.
     */
    public void setChecksum()
        throws IproxyException
    {
        try {
            // The old checksum is outside the summed range, so this may be called again. Call it
            // after every other field and the payload are final.
            checksum = computeChecksum();
        } catch (IproxyException e) {
            throw new IproxyException(
                "failed to set packet checksum[compute error]: " + e);
        }
    }

    /**
     * Returns the version property.
     *
     * @return      the packet's version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Sets the packet's version property.
     */
    public void setVersion(int v)
    {
        version = v;
    }

    /**
     * Returns the flag property.
     *
     * @return      the packet's flag
     */
    public int getFlag()
    {
        return flag;
    }

    /**
     * Sets the packet's flag property.
     */
    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    /**
     * Returns the client id property.
     *
     * @return      the packet's cid
     */
    public long getCid()
    {
        return cid;
    }

    /**
     * Sets the packet's client id property.
     */
    public void setCid(long cid)
    {
        this.cid = cid;
    }

    /**
     * Returns the server id property.
     *
     * @return      the packet's sid
     */
    public long getSid()
    {
        return sid;
    }

    /**
     * Sets the packet's server id property.
     */
    public void setSid(long sid)
    {
        this.sid = sid;
    }

    /**
     * Returns the overall length property.
     *
     * @return      the packet's length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * Sets the packet's overall length property.
     */
    public void setLength(int length)
    {
        this.length = length;
    }

    /**
     * Returns the offset property.
     *
     * @return      the packet's offset
     */
    public long getOffset()
    {
        return offset;
    }

    /**
     * Sets the packet's offset property.
     */
    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    /**
     * Returns the data buffer property.
     *
     * @return  the data buffer
     */
    public byte[] getBuf()
    {
        return buf;
    }

    /**
     * Sets the data buffer property.
     *
     * @exception   IproxyException
     */
    public void setBuf(byte[] buf) throws IproxyException
    {
        // The 2048 size keeps getBytes and toString within bounds. The array is stored, not
        // copied, so later changes by the caller show up in the packet.
        if (buf.length != IproxyConfig.PACKET_BUF_LEN) {
            throw new IproxyException(
                "failed to set packet's data buffer: " +
                    "buffer length[" + buf.length + "] != " + IproxyConfig.PACKET_BUF_LEN);
        }
        this.buf = buf;
    }

    void dumpBytes()
    {
        System.out.println("\nIproxyPacket dumpBytes start");
        byte[] bytes = null;
        long checkSum = 0L;
        try {
            bytes = getBytes();
            for (int i = 0; i < bytes.length; i++) {
                int unsignedByte = IproxyUtil.getUnsignedByte(bytes[i]);
                System.out.print(
                    Integer.toHexString(unsignedByte) + " ");

                // The first 4 bytes are skipped as in computeChecksum, so the printed sum can be
                // compared with the checksum field.
                if (i >= 4) {
                    checkSum += unsignedByte;
                }
            }
        } catch (IOException e) {
            System.out.println("getBytes error:" + e);
        }
        System.out.println("\nchecksum:0x" + Long.toHexString(checkSum) +
           " IproxyPacket dumpBytes end\n");
    }

    // For debugging
    void dump()
    {
        System.out.println("IproxyPacket dumping:\n\n" + this + "\n\n");
    }

    /**
    * Override Object's toString method to simplify packet printing.
    */
    public String toString()
    {
        String strData = null;
        // With length 28 or less, the data prints as "null". Bytes outside ASCII decode to
        // replacement characters.
        if (length > IproxyConfig.PACKET_HDR_LEN) {
            try {
                strData = new String(buf, 0, length -
                    IproxyConfig.PACKET_HDR_LEN, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support US-ASCII, so this branch is not expected to
                // run.
                strData = "UnsupportedEncodingException " + e;
            }
        }

        return("cid=0x" + Long.toHexString(cid) +
            " sid=0x" + Long.toHexString(sid) +
            " checksum=0x" + Long.toHexString(checksum) +
            " version=" + version + " flag=" + flag +
            " length=0x" + Integer.toHexString(length) +
            " offset=0x" + Long.toHexString(offset) +
            "\n\ndata=" + strData);
    }
}
