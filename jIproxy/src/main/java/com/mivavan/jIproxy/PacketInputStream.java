package com.mivavan.jIproxy;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A PacketInputStream allows applications to read primitive Java
 * data types (int, char, etc.) from an underlying byte array, such as
 * the data of a network packet, with a settable read position.
 *
 * This implementation, which is a non-final subclass of the
 * java.io.ByteArrayInputStream class, represents an extension of the
 * basic data input stream capabilities.
 *
 * The read operations are implemented by delegating to a
 * java.io.DataInputStream wrapped around this stream.
 */
public class PacketInputStream extends ByteArrayInputStream
    implements DataInput
{

    // Data input stream representing this stream
    protected DataInputStream dataIn = null;

    // Store here the total byte count at construction time
    protected long cap = 0;

    /**
     * Creates a packet input stream for reading from an underlying byte array
     * buffer.
     *
     * @param buf   the input buffer
     */
    public PacketInputStream (byte[] buf)
    {
        this(buf, 0, buf.length);
    }

    /**
     * Sets up this packet input stream for reading from an underlying byte array
     * buffer.
     *
     * @param buf   the input buffer
     * @param off   the offset in the buffer of the first byte to read
     * @param len   the maximum number of bytes to read from the buffer
     *
     */
    public PacketInputStream(byte[] buf, int off, int len)
    {
        // The superclass limits the window to off..min(off+len, buf.length) and sets the mark to
        // off. For a 10-byte array with off 2 and len 5, cap is 5.
        super(buf, off, len);
        // dataIn reads back through this object, so its reads advance the same pos that
        // getPosition reports.
        dataIn = new DataInputStream(this);
        cap = super.available();
    }

    /**
     * Sets the byte offset into this stream at which the next read
     * operation will begin.
     *
     * @param n   the number of bytes into this stream at which
     *            to set the byte pointer
     *
     * @exception   java.io.IOException io error
     */
    public void setPosition(long n) throws IOException
    {
        // n equal to cap is allowed and places the pointer at end of stream.
        if (n > cap) {
            throw new IOException("setPosition beyond end of stream");
        }
        // reset to the marked position
        dataIn.reset();
        // now advance the pointer to the requested offset
        this.skip(n);
    }

    /**
     * Gets the byte offset into this stream at which the next read
     * operation will begin.
     *
     * @return     the number of bytes into this array stream at which
     *                the byte pointer is set
     */
    public long getPosition()
    {
        // This is the number of bytes consumed from the window: with cap 100 and 60 available, it
        // returns 40.
        return cap - available();
    }

    /**
     * Reads a java.lang.Boolean from this data input stream.
     *
     * @return     the next Boolean.
     * @exception  java.io.IOException io error
     */
    public final boolean readBoolean() throws IOException
    {
        return dataIn.readBoolean();
    }

    /**
     * Reads a java.lang.Byte from this data input stream.
     *
     * @return     the next byte.
     * @exception  java.io.IOException io error
     */
    public final byte readByte() throws IOException
    {
        return dataIn.readByte();
    }

    /**
     * Reads an (unsigned) java.lang.Byte from this data input stream.
     *
     * @return     the next byte.
     * @exception  java.io.IOException io error
     */
    public final int readUnsignedByte() throws IOException
    {
        return  dataIn.readUnsignedByte();
    }

    /**
     * Reads a java.lang.Character from this data input stream.
     *
     * @return     the next Character.
     * @exception  java.io.IOException io error
     */
    public final char readChar() throws IOException
    {
        return dataIn.readChar();
    }

    /**
     * Reads a java.lang.Float from this data input stream.
     *
     * @return     the next Float.
     * @exception  java.io.IOException io error
     */
    public final float readFloat() throws IOException
    {
        return dataIn.readFloat();
    }

    /**
     * Reads a java.lang.Double from this data input stream.
     *
     * @return     the next Double.
     * @exception  java.io.IOException io error
     */
    public final double readDouble() throws IOException
    {
        return dataIn.readDouble();
    }

    /**
     * Reads a java.lang.Short from this data input stream.
     *
     * @return     the next Short.
     * @exception  java.io.IOException io error
     */
    public final short readShort() throws IOException
    {
        return dataIn.readShort();
    }

    /**
     * Reads an (unsigned) java.lang.Short from this data input stream.
     *
     * @return     the next Short.
     * @exception  java.io.IOException io error
     */
    public final int readUnsignedShort() throws IOException
    {
        return dataIn.readUnsignedShort();
    }

    /**
     * Reads a java.lang.Integer from this data input stream.
     *
     * @return     the next Integer.
     * @exception  java.io.IOException io error
     */
    public final int readInt() throws IOException
    {
        return dataIn.readInt();
    }

    /**
     * Reads an (unsigned) java.lang.Integer from this data input stream.
     *
     * @return     the next java.lang.Integer.
     * @exception  java.io.IOException io error
     */
    public final long readUnsignedInt() throws IOException
    {
        // java.io.DataInputStream doesn't have an unsigned-int
        // read operation, so do it 'manually'
        return ((long) readUnsignedShort() << 16) +
            readUnsignedShort();
    }

    /**
     * Reads a java.lang.long from this data input stream.
     *
     * @return     the next long.
     * @exception  java.io.IOException io error
     */
    public final long readLong() throws IOException
    {
        return dataIn.readLong();
    }

    /**
     * Reads an array of data from this data input stream.
     *
     * @param b   the buffer into which the data is read.
     * @exception  java.io.IOException io error
     */
    public final void readFully(byte[] b) throws IOException
    {
        // This fills b completely or throws EOFException.
        dataIn.readFully(b);
    }

    /**
     * Reads an array of data from this data input stream.
     *
     * @param b   the buffer into which the data is read.
     * @param off offset in the buffer at which to start storing data
     * @param len length of byte range to read
     * @exception  java.io.IOException io error
     */
    public final void readFully(byte[] b, int off, int len) throws IOException
    {
         dataIn.readFully(b, off, len);
    }

    /**
     * Reads a single line of data from this data input stream.
     *
     * @return     a String converted from the read-in byte data
     * @exception  java.io.IOException io error
     */
    public final String readLine() throws IOException
    {
        // Each byte becomes one char with no charset decoding.
        return dataIn.readLine();
    }

    /**
     * Reads UTF data from this data input stream.
     *
     * @return     a String converted from the read-in byte data
     * @exception  java.io.IOException io error
     */
    public final String readUTF() throws IOException
    {
         return dataIn.readUTF();
    }

    /**
     * Reads UTF data from the given data input.
     *
     * @return     a String converted from the read-in byte data
     * @exception  java.io.IOException io error
     */
    public final String readUTF(DataInput in) throws IOException
    {
        // This reads from in, not from this stream.
        return DataInputStream.readUTF(in);
    }

    /**
     * Skips a number of bytes in this data input stream.
     *
     * @param n   a quantity of bytes to skip over in the stream
     * @exception  java.io.IOException io error
     */
    public final int skipBytes(int n) throws IOException
    {
        // Near the end of the stream, fewer than n bytes may be skipped. The return value is the
        // count actually skipped.
        return dataIn.skipBytes(n);
    }

    /**
     * Main is test driver for basic functions.
     *
     * @param args  command line arguments
     *
     * @exception        java.lang.Exception
     */
    public static void main(String[] args) throws Exception
    {
        try (FileInputStream fis = new FileInputStream(args[0])) {
            // Only the file's size is used; the array is not filled from the file.
            byte data[] = new byte[fis.available()];

            // test initial values
            PacketInputStream pbs = new PacketInputStream(data);
            System.out.println("@" + pbs.getPosition());
            System.out.println(pbs.available());

            // advance to the middle of the stream
            pbs.setPosition(pbs.available() / 2);
            System.out.println("@" + pbs.getPosition());
            System.out.println(pbs.available());

            // advance by the remaining byte count
            pbs.setPosition(pbs.available());
            // Because setPosition is absolute, a 10-byte file lands at @5 again here.
            System.out.println("@" + pbs.getPosition());
            System.out.println(pbs.available());

            // reset stream to initial view
            pbs.setPosition(0);
            System.out.println("@" + pbs.getPosition());
            System.out.println(pbs.getPosition());

            // advance incremental limit beyond end
            // of file stream
            pbs.setPosition(pbs.available() + 1);
            System.out.println("@" + pbs.getPosition());
            System.out.println(pbs.getPosition());
        } catch (Exception e) {
            // The final setPosition(cap + 1) ends here with "setPosition beyond end of stream", so
            // the last two prints never run. For an empty file this happens at setPosition(1).
            System.err.print(e.getClass().getName());
            System.err.println(" says " + e.getMessage());
        }
    }
}
