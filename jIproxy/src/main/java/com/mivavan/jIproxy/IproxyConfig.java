package com.mivavan.jIproxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <p>This class maintains globally useful constants.</p>
 */
final class IproxyConfig {

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private IproxyConfig() {
	}

	////////////////////////////////////////////////////////////
	//
	//	public constants
	//
	////////////////////////////////////////////////////////////

	/**
	 * <p>Default broadcast port for Proxy messages.</p>
	 */
	public static final int PROXY_PORT = 22081; // could grab this dynamically from /etc/services
	
	/**
	 * <p>Proxy messages fill this afield in the packet header.</p> 
	 */
	public static final int PROXY_SID = 66;

	/**
	 * <p>Proxy messages fill this cfield in the packet header.</p> 
	 */
	public static final int PROXY_CID = 7;
	/**
	 * <p>Default port number for java web server.</p>
	 */
	public static final int WEB_PORT = 80;
	
	/**
	 * <p>Default InetAddress for proxy from localhost.</p>
	 */
	public static InetAddress ADDR_LOCALHOST;
	
	/**
	 * <p>Default InetAddress for proxy broadcast messages.</p>
	 */
	public static InetAddress ADDR_BROADCAST;

	/**
	 * <p>Default InetAddress listen on any interface.</p>
	 */
	public static InetAddress ADDR_ANY;

	/**
	 * <p>Default InetAddress for proxy multicast  messages.</p>
	 */
	public static InetAddress ADDR_MULTICAST;

	/**
	 * <p>Default InetAddress for proxy unicast  messages.</p>
	 */
	public static InetAddress ADDR_UNICAST = null;

	/**
	 * <p>Default TTL limit for multicast UDP packets.</p>
	 */
	public static final int TTL_MULTICAST = 6;

	/**
	 * <p>Iproxy object is broadcast.</p>
	 */
	public static final int MODE_BROADCAST = 1;
	
	/**
	 * <p>Iproxy object is multcast.</p>
	 */
	public static final int MODE_MULTICAST = 2;

	/**
	 * <p>Iproxy object is unicast.</p>
	 */
	public static final int MODE_UNICAST = 4;

	/**
	 * <p>Iproxy object initiated connection with remote server.</p>
	 */
	public static final int MODE_CLIENT= 16;
	
	/**
	 * <p>Iproxy object responded to connection from remote client</p>
	 */
	public static final int MODE_SERVER= 32;	
	
	/**
	 * <p>Iproxy version.</p>
	 */
	public static final int IPROXY_PROTO_VERSION = 1;

	/**
	 * <p>Packet size: Ideally minimum MTU of underlying subnetworks (576).
	 * jIproxy gratuitously uses 2048.</p>
	 * 
	 * @see #PACKET_HDR_LEN
	 */
	public static final int PACKET_BUF_LEN = 2048;

	/**
	 * <p>Packet header length (setting default at 28 for IPv6).</p>
	 */
	public static final int PACKET_HDR_LEN = 28;

	/**
	 * <p>Special sid to denote a server list request.</p>
	 */
	public static final long IPROXY_LIST_SID = 0xFFFFFFFFL;
	
	/**
	 * <p>No flags are set.</p>
	 */
	public static final int IPROXY_NO_FLAG = 0;

	/**
	 * <p>Sender is disconnecting</p>
	 */	
	public static final int IPROXY_FIN_FLAG = 1;

	/**
	 * <p>Ack flag is set.</p>
	 */
	public static final int IPROXY_ACK_FLAG = 2;

	/**
	 * <p>Keepalive data packet</p>
	 */
	public static final int IPROXY_KEEPALIVE_FLAG = 3;
	
	/**
	 * <p>Locate packet.</p>
	 */
	public static final int LOCATE_FLAG = 4;

	/**
	 * <p>Test packet.</p>
	 */
	public static final int IPROXY_TESTFLAG = 5;

	/**
	 * <p>Reset packet.</p>
	 */
	public static final int RESET_FLAG = 6;

	/**
	 * <p>connection has been purged</p>
	 */
	public static final int STATUS_PURGED = 0;
	
	/**
	 * <p>connection is closed</p>
	 */
	public static final int STATUS_CLOSED = 1;

	/**
	 * <p>connection has been established</p>
	 */
	public static final int STATUS_READY = 2;	

	/**
	 * <p>Connection is established, but data received
	 * is out of sequence (unacked).</p>
	 */
	public static final int STATUS_UNACKED = 3;
	
	/**
	 * <p>Connection is established, but data sent
	 * is yet unconfirmed (pending).</p>
	 */
	public static final int STATUS_PENDING = 4;

	/**
	 * <p>An error has occurred.</p>
	 */	
	public static final int STATUS_ERR = -1;

	/**
	 * <p>Send keepalives in 5000 ms intervals.</p>
	 */
	public static final int KEEPALIVE_TIME = 5000;

	/**
	 * <p>Resend unack data after 5000 ms.</p>
	 */
	public static final int RESEND_TIMEOUT = 5000;

	/**
	 * <p>Expire connection after 150000ms without keepalive.</p>
	 */
	public static final int EXPIRE_TIMEOUT = 150000;

	////////////////////////////////////////////////////////////
	//
	//	static initializer
	//
	////////////////////////////////////////////////////////////

	static {
		// Every address is built from raw bytes, so no name lookup happens. getByAddress only
		// throws for a wrong array length, and each array here has four bytes.
		try {
			// Loopback address 127.0.0.1.
			ADDR_LOCALHOST = InetAddress.getByAddress(
			  new byte[] {(byte)0x7F,0x00,0x00,0x01});
			ADDR_BROADCAST = InetAddress.getByAddress(
			  new byte[] {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
			ADDR_ANY = InetAddress.getByAddress(
			  new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00});
			ADDR_MULTICAST = InetAddress.getByAddress(
			  new byte[] {(byte)0xE0,(byte)0x07,(byte)0x00,(byte)0x01});
		} catch (UnknownHostException e) {
			// A failure here leaves the address fields null, so the process stops rather than
			// running with them unset.
			System.err.println("can't initialize InetAddress: "+e);
			System.exit(-1);
		}
	}
	
}
