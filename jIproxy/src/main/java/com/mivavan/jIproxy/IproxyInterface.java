/*
 * Lists the host's network interfaces, pairing each interface name with one of its IPv4 addresses.
 * getInterfaces walks every NetworkInterface and each of its addresses, keeps only Inet4Address
 * entries, stores the result in a static array and returns it; main prints that array. An
 * interface with two IPv4 addresses yields two entries sharing one name.
 */
package com.mivavan.jIproxy;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * <p>Network Interface representation.  Static method getInterfaces returns
 * an array of IproxyInterface.</p>
 */
final class IproxyInterface {
	
	private String name; //NetworkInterface name
	private InetAddress ia; // InetAddress object representing the interface
	/**
	 * Shared across calls; it is replaced only when a scan finds at least one IPv4 address, so a
	 * scan that finds none returns the previous array, or null if no scan ever found one.
	 */
	private static IproxyInterface[] iface = null; // Interfaces of this host

	////////////////////////////////////////////////////////////
	//
	//	constructor
	//
	////////////////////////////////////////////////////////////

	private IproxyInterface(String name, InetAddress ia) {
		this.name = name;
		this.ia = ia;
	}

	////////////////////////////////////////////////////////////
	//
	//	getName
	//
	////////////////////////////////////////////////////////////

	public String getName() {
		return name;
	}

	////////////////////////////////////////////////////////////
	//
	//	getInetAddress
	//
	////////////////////////////////////////////////////////////

	public InetAddress getInetAddress() {
		return ia;
	}

	////////////////////////////////////////////////////////////
	//
	//	toString
	//
	////////////////////////////////////////////////////////////

	public String toString() {
		return
		  new StringBuffer().append("interface: name=")
			.append(name).append(" ia=")
			.append(ia).toString();
	}

	////////////////////////////////////////////////////////////
	//
	//	statics
	//
	////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////
	//
	//	getInterfaces
	//
	////////////////////////////////////////////////////////////

	public static IproxyInterface[] getInterfaces() throws IproxyException {
		ArrayList list = new ArrayList();
		try {
		  for (Enumeration nie = NetworkInterface.getNetworkInterfaces();
			nie.hasMoreElements(); ) {
			  NetworkInterface ni = (NetworkInterface)nie.nextElement();
			  String name = ni.getName();
			  for (Enumeration nieaddrs = ni.getInetAddresses();
				nieaddrs.hasMoreElements(); ) {
					InetAddress ia = (InetAddress)nieaddrs.nextElement();
					// IPv4 addresses only
					if (ia instanceof Inet4Address)
						list.add(new IproxyInterface(name, ia));
			  }
		  }
		  // toArray fills the given one-element array only when exactly one entry exists and
		  // otherwise allocates one of the list's size, so the returned length always equals the
		  // count found.
		  if (list.size() > 0)
			iface = (IproxyInterface[]) list.toArray(new IproxyInterface[1]);
	  } catch (SocketException e) {
		// The SocketException is rewrapped so callers handle a single IproxyException type,
		// keeping the cause's text in the message.
		throw new IproxyException(
		  "SocketException when getting Interfaces: "+e);
	  }
	  return iface;
	}

	////////////////////////////////////////////////////////////
	//
	//	main
	//
	////////////////////////////////////////////////////////////

	public static void main(String argv[]) throws IproxyException {
		// Each entry prints through toString, indexed from 0, e.g. "IFACE[0]: interface: name=...
		// ia=...".
		IproxyInterface[] list = getInterfaces();
		for (int i=0; i< list.length; i++) {
		  System.out.println(
			new StringBuffer().append("IFACE[")
			  .append(i).append("]: ").append(list[i]).append("\n").toString());
		}
	}
	
}
