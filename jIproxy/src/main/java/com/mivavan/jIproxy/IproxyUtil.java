package com.mivavan.jIproxy;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <pre>
 * Class    : com.mivavan.jIproxy.IproxyUtil
 * Package  : com.mivavan.jIproxy
 * Interface: none
 *
 * The IproxyUtil class serves as a repository for application-related
 * utility methods.  The class itself is final (i.e., it cannot be
 * extended).
 *</pre>
 */
final class IproxyUtil
{
    /**
     * This is the zero template that zeroPacketBuf copies from; it is 2048 bytes to match packet
     * buffers.
     */
    private static byte[] zeroPacketBufMaster = null;          // static 2K buffer;

    // multipurpose:
    private static final String WIN_ID = "Windows";
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";

    static {
        // initialize static 2K buffer
        zeroPacketBufMaster = new byte[IproxyConfig.PACKET_BUF_LEN];
        bytefill(zeroPacketBufMaster, (byte) 0);
    }

    public IproxyUtil() {}

    /**
     * Returns the sum of the unsigned byte values in the specified range
     * of the byte array.
     */
    public static long computeChecksum(byte[] bytes, int startIndex,
        int endIndex)
    {
        // endIndex is exclusive, and an empty range returns 0. Each term is 0..255, so the long
        // cannot overflow for any array size; bytes FF 01 give 256.
        long sum = 0;

        for (int i = startIndex; i < endIndex; i++) {
            sum += getUnsignedByte(bytes[i]);
        }

        return sum;
    }

    /**
     * Resets the packet's data buffer with zeroes.
     */
    public static void zeroPacketBuf(byte[] buf)
    {
        // buf must hold at least 2048 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(zeroPacketBufMaster, 0, buf, 0,
            IproxyConfig.PACKET_BUF_LEN);
    }

    /**
     * Fills a byte array with the specified value.
     */
    public static void bytefill(byte b[], byte value)
    {
        int n = b.length;

        if (n > 0) {
            b[0] = value;
        }
        // Each pass doubles the filled prefix, so it takes log2(n) copies. For n=5 it copies 1
        // byte to [1], 2 bytes to [2..3], then 1 byte to [4].
        for (int i = 1; i < n; i += i) {
            System.arraycopy(b, 0, b, i, (n - i < i) ? n - i : i);
        }
    }

    /**
     * Returns the unsigned value of a byte.
     */
    public static int getUnsignedByte(byte bByte)
    {
        // The mask drops sign extension, so byte -1 gives 255.
        return(bByte & 0xff);
    }

    /**
     * Returns the unsigned value of a short.
     */
    public static char getUnsignedShort(short s)
    {
        // A char is 16-bit unsigned, so -1 gives 65535.
        return(char) s;
    }

    /**
     * Returns the unsigned value of an int.
     */
    public static long getUnsignedInt(int i)
    {
        // -1 gives 4294967295.
        return(i & 0xffffffffL);
    }

    /**
     * Reverses the byte order of an int.
     */
    public int swap(int v)
    {
        int a0 = (v & 0x000000FF);
        int a1 = (v >> 8)  & 0x000000FF;
        int a2 = (v >> 16) & 0x000000FF;
        // Masking after the shift removes sign extension from the top byte. 0x11223344 becomes
        // 0x44332211.
        int a3 = (v >> 24) & 0x000000FF;

        a0 = a0 << 24;
        a1 = a1 << 16;
        a2 = a2 << 8;

        return (a0 | a1 | a2 | a3);
    }

    /**
     * Returns the int beginning at the specified array index, read in
     * big- or little-endian order.
     */
    public int readInt(byte data[], int i, boolean bigEndian)
    {
        int result = 0;

        // This reads data[i..i+3], so i+3 must be inside the array. Bytes 01 02 03 04 give
        // 0x01020304 big-endian and 0x04030201 little-endian.
        if (bigEndian) {
            for (int j = i; j < i + 4; j++) {
                result = result << 8 | (data[j] & 0xff);
            }
        } else {
            for (int j = i + 3; j >= i; j--) {
                result = result << 8 | (data[j] & 0xff);
            }
        }
        return result;
    }

    /**
     * Computes a file resource path, using a bundle resource to map a key
     * into a resource file name, and returns it.
     */
    public static String getPath(String specificProperty)
    {
        // The bundle maps the key to a resource name, resolved relative to the jIproxyClient
        // class. A missing resource makes url null, and toString throws NullPointerException.
        ResourceBundle resLocalBundle =
            ResourceBundle.getBundle("com/mivavan/jIproxy/localBundle",
                Locale.getDefault());

        // get a resource within the JAR file as a URL object.
        URL url = jIproxyClient.class.getResource(
            resLocalBundle.getString(specificProperty));

        String documentFileName = url.toString();

        // Filter out the (typical) path extraneous info
        String tmpName = documentFileName.replaceFirst("jar:file:/", "");
        // For example, "jar:file:/C:/app/JIproxyClient.jar!/com/mivavan/jIproxy/help.html" becomes
        // "C:/app/HelpDoc/help.html". Both replaceFirst arguments are regular expressions.
        tmpName = tmpName.replaceFirst("JIproxyClient.jar!/com/mivavan/jIproxy",
            "HelpDoc");

        // Filter out any encoded space chars.
        return tmpName.replaceAll("%20", " ");
    }


    /**
     * Opens a URL in the system browser.
     *
     */
    public static void displayURL(String url, boolean vm6)
    {
        boolean windowsHost = isWindowsPlatform();
        String cmd = null;
        try {
            // On Windows, rundll32 is launched without waiting for it to exit.
            if (windowsHost && vm6) {
                cmd = WIN_PATH + ' ' + WIN_FLAG + ' ' + url;
                Runtime.getRuntime().exec(cmd);
            } else if (windowsHost && !vm6) {
                cmd = WIN_PATH + ' ' + WIN_FLAG + ' ' + url;
                Runtime.getRuntime().exec(cmd);
            // everything else defaults here
            } else {
                // Try rundll32 first; if it exits with an error,
                // fall back to netscape.
                cmd = WIN_PATH + ' ' + WIN_FLAG + ' ' + '\\' + url;
                // waitFor blocks until rundll32 exits, and only a nonzero exit code falls back to
                // netscape. If rundll32 cannot be started, exec throws IOException, which is
                // caught below, and netscape is not tried.
                Process p = Runtime.getRuntime().exec(cmd);
                try {
                    if (p.waitFor() != 0) {
                        cmd = UNIX_PATH + ' ' + url;
                        Runtime.getRuntime().exec(cmd);
                    }
                } catch (InterruptedException e) {
                    System.err.println("Error bringing up browser, cmd='" +
                        cmd + "'");
                    System.err.println("Caught: " + e);
                }
            }
        } catch (IOException x) {
            System.err.println("Could not invoke browser, command=" + cmd);
            System.err.println("Caught: " + x);
        }
    }


    /**
     * Returns iff we're running on windows.
     *
     */
    public static boolean isWindowsPlatform()
    {
        String os = System.getProperty("os.name");
        // A missing os.name counts as non-Windows.
        if (os != null && os.startsWith(WIN_ID)) {
            return true;
        }
        else {
            return false;
        }
    }
}
