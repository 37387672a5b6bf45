/*
 * Bridges one TCP socket to a UDP peer by wrapping TCP bytes in IproxyPacket datagrams and
 * unwrapping received datagrams back onto the TCP stream. The constructor prepares buffers and
 * deadlines, and start() runs run(). run() opens the UDP sockets, sends one opening request, then
 * loops. Each pass first handles expiry, resend or a short TCP read, then polls every UDP socket
 * in turn. Outgoing data follows out_offset, waits in WAITACK until an ACK returns, and is kept in
 * packet for resends. Incoming datagrams must pass version, length, cid, sid and checksum checks.
 * Header-only packets are commands, and data is written in order by tot_offset and acknowledged.
 * endRun releases every socket.
 */
package com.mivavan.jIproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Runs as its own thread per TCP client socket; all mutable state below is used from run() and the
 * methods it calls.
 */
class IproxyConnection extends Thread {
    /**
     * Low 32 bits of the creation time; stamped on every outgoing packet, and incoming packets
     * with another cid are dropped.
     */
    private long cid;
    /**
     * Copied from jIproxyClient.iproxy_sid at construction; incoming packets must carry the same
     * value.
     */
    private long sid;
    public String[] serverInfo=null;
    /**
     * Filled with the UTF-8 payloads of packets received when sid equals
     * IproxyConfig.IPROXY_LIST_SID.
     */
    public ArrayList servers=new ArrayList();
    private Socket tcpSock;
    private InputStream tcpIn;
    private OutputStream tcpOut;
    private InetAddress udp_reply_addr;
    private InetAddress udp_peer_addr;
    private int udp_peer_port;
    private DatagramSocket[] udpSocks;
    
    /**
     * Set by openUdpSockets when any interface address starts with the bytes 192, 168, 168; it is
     * never reset.
     */
    public boolean staticIP=false;
    /**
     * Total bytes written to the TCP stream by writeTcp.
     */
    private long in_offset;
    /**
     * Total bytes sent from TCP to UDP; the next data packet carries this value as its offset.
     */
    private long out_offset;
    /**
     * One of the STATUS_* constants at the end of the class.
     */
    private int status;
    /**
     * Absolute time in ms after which run() calls timeout(); pushed forward by setTimeout.
     */
    private long expire;
    /**
     * Absolute time in ms after which a WAITACK connection resends packet.
     */
    private long resend;
    /**
     * Last data packet (sendReply) or END packet (sendEnd); resend() sends it again.
     */
    private IproxyPacket packet;
	private byte[] inTcpBuf;
    /**
     * Sized for a full payload plus header, so the largest packet fits in one receive.
     */
    private byte[] inDpBuf;
    private DatagramPacket inDp;
    private DatagramPacket outDp;
    private static final int POLL_TIME  = 250;       /* in milliseconds */


    /**
     * Takes the streams of tcpSock; a null socket leaves the streams null. On IOException it
     * closes whatever was opened and throws, so no half-built connection escapes.
     */
    public IproxyConnection(Socket tcpSock) throws IproxyException {
        this.tcpSock = tcpSock;
        this.tcpIn = null;
        this.tcpOut = null;
		this.udpSocks=null;

		this.inTcpBuf=null;
        this.inDpBuf=null;
        this.inDp=null;
        this.outDp=null;
        if ( this.tcpSock != null ) {
            try {
                this.tcpIn = this.tcpSock.getInputStream();
                this.tcpOut = this.tcpSock.getOutputStream();
            } catch (IOException e){
                try {
                    if (this.tcpIn != null) this.tcpIn.close();
                    if (this.tcpOut != null) this.tcpOut.close();
                    if (this.tcpSock != null) this.tcpSock.close();
                }catch (IOException ee) {
                    // Thrown only when closing also fails; the message then carries both
                    // exceptions, and the finally block still clears the fields first.
                    throw new IproxyException("IOException when new " +
                      "a IproxyConnection instance: " + e + ee);
                }finally{
                    this.tcpIn = null;
                    this.tcpOut = null;
                    this.tcpSock = null;
                }
                throw new IproxyException("IOException_when_new_a_IproxyConnection" +
                  " instance: " + e);
           }
        }
        // Peer address and port come from static settings in jIproxyClient; replies go to the same
        // address as the peer.
        this.udp_peer_addr = jIproxyClient.xcast_ip;
        this.udp_peer_port = jIproxyClient.iproxy_port;
        this.udp_reply_addr=this.udp_peer_addr;
        this.status = STATUS_ACTIVE;
        this.in_offset = 0;
        this.out_offset = 0;
		this.inTcpBuf = new byte[IproxyConfig.PACKET_BUF_LEN];
        this.inDpBuf = new byte[IproxyConfig.PACKET_BUF_LEN + IproxyConfig.PACKET_HDR_LEN];
        this.inDp = new DatagramPacket(this.inDpBuf,this.inDpBuf.length);
        // The one-byte buffer is a placeholder; sendPacket swaps in each packet's bytes, while
        // address and port stay fixed here.
        this.outDp =new DatagramPacket(new byte[1], 1, 
          this.udp_reply_addr, this.udp_peer_port );
        long now = System.currentTimeMillis();
        // Masking keeps the low 32 bits of the time, e.g. now 0x1_2345_6789 gives cid 0x2345_6789.
        this.cid = now&0xffffffffL;
        this.sid = jIproxyClient.iproxy_sid;
        // Both deadlines start counting at construction, before run() opens any socket.
        this.resend = now + IproxyConfig.RESEND_TIMEOUT;
        this.expire = now + IproxyConfig.EXPIRE_TIMEOUT;
    }
    
    /**
     * Restarts both deadlines from now; called after sending data, ACK or END and after a received
     * ACK or keepalive.
     */
    void setTimeout() {
        long now = System.currentTimeMillis();
        this.resend = now + IproxyConfig.RESEND_TIMEOUT;
        this.expire = now + IproxyConfig.EXPIRE_TIMEOUT;
    }

    /**
     * Two-stage expiry: the first expiry closes the connection (sending END) and resets nothing.
     * If it expires again while CLOSED, it is purged, and the next run() pass ends the thread.
     * Returns false when that step failed.
     */
    boolean timeout() {
        boolean ret;
        if ( status == STATUS_CLOSED ) {
            ret = purge();
            if ( ret == false ) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)
                  +"]connection_timeout: connection_purge");
            }
        }else {
            ret = close();
            if ( ret == false ) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)
                  +"]connection_timeout: connection_close");
            }
        }
        return ret;
    }

    /**
     * Does nothing for CLOSED or PURGED connections. Otherwise it sends END before closing the TCP
     * side. Status becomes CLOSED even when a step fails; the false return reports that failure.
     */
    boolean close() {
        boolean ret = true;
        if ( status != STATUS_CLOSED && status != STATUS_PURGED ) {
            try {
                sendEnd();
            } catch (IproxyException e) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                  "]connection_close: connection_send_end, "+
                  "exception:"+e);
                ret = false;
            }
            try {
                if (this.tcpIn != null) this.tcpIn.close();
                if (this.tcpOut != null) this.tcpOut.close();
                if (this.tcpSock != null) this.tcpSock.close();
            } catch (IOException e) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                  "]connection_close: close tcp socket, "+
                  "exception:"+e);
                ret = false;
            }finally{
                this.tcpIn = null;
                this.tcpOut = null;
                this.tcpSock = null;
            }
            status = STATUS_CLOSED;
        }
        return ret;
    }

    /**
     * Only a CLOSED connection may become PURGED; any other status is logged and left unchanged.
     */
    boolean purge() {
        boolean ret = true;
        if ( status != STATUS_CLOSED ) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)+
               "]Oops trying to purge an unclosed connection");
            ret = false;
        }else
            status = STATUS_PURGED;
        return ret;
    }

    /**
     * Header-only packet with no flag and offset 0; sent by run() when no locate, test or reset
     * request applies.
     */
    void sendPrimer() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid, 
          IproxyConfig.IPROXY_NO_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0, false);
        p.setChecksum();
        sendPacket(p);
    }

    void sendLocatereq() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.LOCATE_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0,false);
        p.setChecksum();
        sendPacket(p);
    }

    /**
     * Releases all sockets right after sending, so run() returns at its udpSocks null check
     * without entering the loop.
     */
    void sendTestreq() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.IPROXY_TESTFLAG, IproxyConfig.PACKET_HDR_LEN,
          0, false);
        p.setChecksum();
        sendPacket(p);
        endRun();
    }
    
    /**
     * Like sendTestreq, ends the run immediately after the request goes out.
     */
    void sendResetreq() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.RESET_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0, false);
        p.setChecksum();
        sendPacket(p);
        endRun();
    }

    /**
     * Unlike sendAck it does not call setTimeout, so keepalives alone do not delay expiry.
     */
    void sendKeepalive() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.IPROXY_KEEPALIVE_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0, false);
        p.setChecksum();
        sendPacket(p);
    }

    void sendAck() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.IPROXY_ACK_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0,false);
        p.setChecksum();
        sendPacket(p);
        setTimeout();
    }

    /**
     * Stored in packet so a later resend() repeats END rather than an older data packet.
     */
    void sendEnd() throws IproxyException {
        IproxyPacket p = new IproxyPacket(this.cid, this.sid,
          IproxyConfig.IPROXY_FIN_FLAG, IproxyConfig.PACKET_HDR_LEN,
          0, false);
        p.setChecksum();
        this.packet = p;
        sendPacket(this.packet);
        setTimeout();
    }

    /**
     * Wraps len bytes of tcpbuf in a data packet whose offset is out_offset before this send. For
     * example, with out_offset 0 and len 100 the packet carries offset 0 and out_offset becomes
     * 100. Status WAITACK then stops further TCP reads until an ACK arrives. On failure, offset
     * and status are left unchanged and false is returned.
     */
    boolean sendReply(byte[] tcpbuf, int len) {
        boolean ret = true;
        IproxyPacket p = null;
        try {
            p = new IproxyPacket(this.cid,this.sid,
              IproxyConfig.IPROXY_NO_FLAG, IproxyConfig.PACKET_HDR_LEN+len,
              out_offset, false);
            p.setBuf(tcpbuf);
            p.setChecksum();
            sendPacket(p);
            if (jIproxyClient.iproxy_verbose)
                System.out.println("[cid:0x"+Long.toHexString(this.cid)+
                "]readTcp received tcp packet of size "+len+
                "and send it out");
            this.packet = p;
            out_offset += len;
            setTimeout();
            status = STATUS_WAITACK;
        } catch (IproxyException e) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)+
              "]connection end reply exception:"+e);
            ret = false;
        }
        return ret;
    }

    /**
     * Repeats packet and pushes only the resend deadline; expire is untouched, so an unanswered
     * packet still ends in timeout().
     */
    boolean resend() {
        boolean ret = true;
        try {
             sendPacket(this.packet);
             resend = System.currentTimeMillis() + IproxyConfig.RESEND_TIMEOUT;
        } catch (IproxyException e) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                "]connection_resend: send_packet, exception:"+e);
            ret = false;
        }
        return ret;
    }

    /**
     * Serialises p into outDp and sends it on the selected sockets. The send counts as successful
     * if at least one socket sent it; failures on single sockets are only logged.
     */
    void sendPacket(IproxyPacket p) throws IproxyException {
        boolean success=false;
        try {
            outDp.setData(p.getBytes());
        }catch (IOException e) {
            throw new IproxyException("failed to send packet"+
              "[construct datagram packet error]:"+e);
        }
        // in mode 4 the any-address socket is used too, otherwise only the per-interface sockets
        int n=jIproxyClient.iproxy_mode == IproxyConfig.MODE_UNICAST?
                   udpSocks.length:udpSocks.length-1;
        // For example, with three interfaces udpSocks has four entries; outside MODE_UNICAST n is
        // 3 and index 3 is skipped. In MODE_UNICAST the single socket is used.
        for ( int i = 0; i < n; i++ ) {
            try {
				udpSocks[i].send(outDp);
                success=true;
            }catch (PortUnreachableException pue) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                    "]send packet PortUnreachableException["+
                    udpSocks[i].getLocalSocketAddress()+"]:"+pue);
            }
			catch (IOException ioe) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                  "]send packet IOException["+
                  udpSocks[i].getLocalSocketAddress()+"]:"+ioe);
            }
        }
        // Thrown only when every selected socket failed.
        if(success==false)
            throw new IproxyException("failed to send packet [IOException]");
    }

    /**
     * Handles header-only packets by flag. ACK refreshes the timers and turns WAITACK back into
     * ACTIVE. A keepalive refreshes them unless an ACK is awaited. Any other flag closes the
     * connection and throws, which makes run() end the thread. If close() fails, no exception is
     * thrown and false is returned.
     */
    boolean processCommandPacket(IproxyPacket p) throws IproxyException {
        boolean ret = false;
        switch (p.getFlag()) {
            case IproxyConfig.IPROXY_ACK_FLAG: // ack
                if (status == STATUS_PURGED) {
                    System.err.println("[cid:0x"+Long.toHexString(this.cid)
                      +"]processCommandPacket: ack for purged connection");
                } else {
                    // Timers are refreshed before the status check, so an ACK on a CLOSED
                    // connection also delays its purge.
                    setTimeout();
                    // the ack of END leaves a closed connection closed
                    if (status != STATUS_CLOSED) status = STATUS_ACTIVE;
                    ret = true;
                }
                break;
            case IproxyConfig.IPROXY_KEEPALIVE_FLAG: // keepalive
                if (status == STATUS_PURGED) {
                    System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                      "]processCommandPacket: keepalive for purged_connection");
                }
                else if (status == STATUS_WAITACK) {
                    System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                      "]processCommandPacket: keepalive for unacked connection");
                } else {
                    setTimeout();
                    ret = true;
                }
                break;
            default:
                if ( status == STATUS_PURGED )
                    throw new IproxyException("terminate the connection");
                else {
                    if ( close() )
                        throw new IproxyException("terminate the connection");
                    else {
                        System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                          "]processCommandPacket: connection_close"); 
                    }
                }
        }
        return ret;
    }

    /**
     * Called from run() only while ACTIVE with a TCP socket. A true return means data was sent,
     * which run() counts as activity.
     */
    boolean readTcp(int intv) throws IproxyException {
        boolean ret = false;
        int rc=0;
        try {
            // The read blocks for at most intv ms. A timeout leaves rc at 0 and returns false; end
            // of stream gives -1 and closes the connection, which sends END.
            this.tcpSock.setSoTimeout(intv);
            rc = this.tcpIn.read(inTcpBuf,0,inTcpBuf.length);
        } catch ( SocketTimeoutException e ) {
            if (jIproxyClient.iproxy_verbose)
                System.err.println("[cid:0x"+Long.toHexString(this.cid)
                   +"]readTcp SocketTimeoutException: "+e);
        } catch ( IOException e ) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)+
              "]readTcp IOException:"+e);
            // Any other read failure closes the connection and throws; run() then ends the thread.
            if (!close())
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                   "]readTcp IOException: connection_close");
            throw new IproxyException("readTcp: failed to read "+
              "from tcp socket "+e);
        }
        // Successful reads are forwarded immediately. A failed forward closes the connection and
        // throws, just like a read failure.
        if (rc > 0) {
            if ( !sendReply(inTcpBuf, rc) ) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                   "]readTcp_send_reply");
                if (!close())
                    System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                       "]readTcp_IOException: connection close");
                throw new IproxyException("readTcp:failed to send reply");
            }
            ret = true;
        } else if (rc < 0) {
            // A closed TCP stream closes the connection but is not an error; the return stays
            // false.
            close();
        }
        return ret;
    }

    /**
     * Writes a received payload to TCP and counts it in in_offset. It refuses CLOSED or PURGED
     * connections. On IOException it only logs and returns false, leaving the connection open.
     */
    boolean writeTcp(byte[] tcpbuf, int len){
        boolean ret = false;
        if ( status == STATUS_CLOSED || status == STATUS_PURGED ) {
           System.err.println("[cid:0x"+Long.toHexString(this.cid)+
             "]writeTcp: connection closed");
        }else {
            try {
                this.tcpOut.write(tcpbuf,0,len); 
                this.in_offset += len;
                ret = true;
            }catch (IOException e) {
                System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                  "]writeTcp IOException:"+e);
            }
        }
        return ret;
    }

    /**
     * Binds the any-address socket to port 0, so the system picks the port, and joins the group
     * when in MODE_MULTICAST. MODE_UNICAST uses only that socket. Other modes add one socket per
     * interface, each bound to the same port.
     */
    void openUdpSockets() throws IproxyException {
        InetSocketAddress sadr = new InetSocketAddress(IproxyConfig.ADDR_ANY,0);
        DatagramSocket tmpSock=null;
        try {
            tmpSock = new MulticastSocket(sadr);
			if (jIproxyClient.iproxy_mode == IproxyConfig.MODE_MULTICAST) {
				((MulticastSocket) tmpSock).setTimeToLive(jIproxyClient.mcast_ttl);
				((MulticastSocket) tmpSock).joinGroup(jIproxyClient.xcast_ip);
            }
        } catch (SocketException e) {
            // On failure the partly set up socket is closed before throwing, since udpSocks does
            // not hold it yet.
            if (tmpSock!= null) tmpSock.close();
            throw new IproxyException("SocketException open "+
              "udp socket binding with INADDR_ANY:"+e);
        } catch (IOException e) {
            if (tmpSock!= null) tmpSock.close();
            throw new IproxyException("IOException open_udp_socket_binding_with "+
              "INADDR_ANY:"+e);
        }
        if (jIproxyClient.iproxy_mode == IproxyConfig.MODE_UNICAST) {
            this.udpSocks = new DatagramSocket[1];
            this.udpSocks[0] = tmpSock;
        } else {
            // one socket per interface on the same port, plus the any-address socket last
            IproxyInterface[] ifs = IproxyInterface.getInterfaces();
			// Without interfaces there is nothing to bind, so the any-address socket is closed
			// here and udpSocks stays null.
			if (ifs == null || ifs.length <= 0) {
                tmpSock.close();
                throw new IproxyException("no interface found"+
                   " on the current host");
            }
            this.udpSocks = new DatagramSocket[ifs.length+1];
            // The any-address socket goes last; sendPacket and the receive-timeout remainder both
            // rely on this position. It is stored first, so endRun closes it if a bind fails.
            this.udpSocks[ifs.length] = tmpSock;
            int port = tmpSock.getLocalPort();
            if ( port == -1 ) {
                throw new IproxyException("the udp socket binding with INADDR_ANY"
                  +" is not connected:port == -1");
            }
            try {
                for (int i = 0; i < ifs.length; i++ ) {
					byte[] bytes = ifs[i].getInetAddress().getAddress();
                    // Only the first three address bytes are compared; a match sets staticIP and
                    // prints it.
                    if (bytes[0] == (byte)192 &&
						bytes[1] == (byte)168 && bytes[2] == (byte)168) {
                       this.staticIP=true;
                       System.out.println("staticIP ="+this.staticIP);
                    }
                    InetSocketAddress bindAdr=new InetSocketAddress(
                       ifs[i].getInetAddress(),port);
					// Reuses the port chosen for the any-address socket, so every socket of this
					// connection shares one port number.
					this.udpSocks[i] = new MulticastSocket(bindAdr);
                    // MODE_BROADCAST enables broadcast on each socket; any other mode reaching
                    // this branch sets the TTL and joins the multicast group on each socket.
                    if ( jIproxyClient.iproxy_mode == IproxyConfig.MODE_BROADCAST ) {
						(this.udpSocks[i]).setBroadcast(true);
                    } else {
						((MulticastSocket) this.udpSocks[i]).setTimeToLive(
						jIproxyClient.mcast_ttl);
                        ((MulticastSocket) this.udpSocks[i]).joinGroup(
                         jIproxyClient.xcast_ip);
                    }
                }
            } catch (SocketException e) {
                throw new IproxyException("SocketException open udp socket:"+e);
            } catch (IOException e) {
                throw new IproxyException("IOException open udp socket:"+e);
            }
        }
    }

    /**
     * Order: open sockets, send one opening request, then poll until an error, a purge or the
     * list-sid idle exit. Each failure path calls endRun before returning.
     */
    public void run() {
        if (jIproxyClient.iproxy_verbose) {
            System.out.println("[cid:0x"+Long.toHexString(this.cid)+
                "]start running, dumping:");
            this.dump();
        }
        try {
            openUdpSockets();
        } catch (IproxyException e) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)
              +"]failed to open udp sockets:"+e);
            e.printStackTrace();
            endRun();
            return;
        }
        try {
           // A locate request ends the thread's sockets at once too.
           if ((jIproxyClient.iproxy_mode == IproxyConfig.MODE_UNICAST) 
              && (jIproxyClient.packet_flag == IproxyConfig.LOCATE_FLAG))
           {
              // The locate request is sent only in MODE_UNICAST; in other modes a locate flag
              // falls through to the primer.
              sendLocatereq();
              endRun();
           }
           else if ((jIproxyClient.iproxy_mode == IproxyConfig.MODE_UNICAST)
                  && (jIproxyClient.packet_flag == IproxyConfig.IPROXY_TESTFLAG)) 
           {
               // Likewise only in MODE_UNICAST; a test flag in other modes reaches sendPrimer
               // instead.
               sendTestreq();
           }
           else if((jIproxyClient.packet_flag == IproxyConfig.RESET_FLAG))
           {
              // A reset flag is honoured in every mode and also releases the sockets.
              sendResetreq();
           }
           else sendPrimer();
        } catch (IproxyException e) {
            System.err.println("[cid:0x"+Long.toHexString(this.cid)+
              "]failed to send primer packet:"+e);
            endRun();
            return;
        }
        // A request that released the sockets ends the thread here.
        if (udpSocks == null) return;
		// Offset of the next incoming byte expected; data packets with another offset are not
		// written.
		long tot_offset = 0;
        int waitTime=0;
        int remainderTime=0;
        // Milliseconds of consecutive idle passes, counted in POLL_TIME steps toward
        // KEEPALIVE_TIME.
        int timeout = 0;
        while ( true ) {
            boolean timeout_flag = true;
            int reTryTimes=0;
            waitTime=0;
            remainderTime=0;
            // Each pass does at most one of expiry handling, resending, or a TCP read, in that
            // priority.
            if ( ( status != STATUS_PURGED ) ) {
                long now = System.currentTimeMillis();
                if ( now > expire ) {
                    if ( !timeout() ) {
                        System.err.println("[cid:0x"+Long.toHexString(this.cid)
                        +"]connection timeout");
                    }
                }else if ( ( status == STATUS_WAITACK ) && ( now > resend ) ) {
                    if ( !resend() ) {
                        System.err.println("[cid:0x"+Long.toHexString(this.cid)
                        +"]connection resend");
                    }
				}else if ( ( status == STATUS_ACTIVE ) && ( tcpSock != null ) ) {
                    // POLL_TIME is shared by the TCP read and each UDP socket. With two UDP
                    // sockets, 250/3 gives 83 ms each, and the remainder is 250 - 249 = 1 ms,
                    // which goes to the last socket.
                    waitTime=IproxyConnection.POLL_TIME / (udpSocks.length+1);
                    remainderTime=IproxyConnection.POLL_TIME - 
                          waitTime * (udpSocks.length+1);
                    try {
                        if (readTcp(waitTime) ) {
                            timeout_flag = false;
                        }
                    }  catch (IproxyException e) {
                        System.err.println("[cid:0x"+Long.toHexString(this.cid)
                        +"]"+e);
                        endRun();
                        return;
                    }
                }
			} else {
                // A purged connection is over: its sockets are released and the thread ends.
                endRun();
                return;
            }
			// When no TCP read took place, the UDP sockets share the whole POLL_TIME. With three
			// sockets each gets 83 ms, and the last gets 84.
			if(waitTime==0)
            {
                try{
                    waitTime=IproxyConnection.POLL_TIME / udpSocks.length;
                    remainderTime=IproxyConnection.POLL_TIME - 
                               waitTime * udpSocks.length;
				}catch(NullPointerException e)
                {
                  System.err.println(e);
                }
            }
			// 1 means arm the timeout and move to the next socket after this one. A received
			// packet sets it to 0, so the same index is read again with the timeout already in
			// place.
			reTryTimes=1;
            if ( udpSocks != null ) {
                int i=0;
                // stay on the same socket while it keeps delivering packets
                for ( ;i < udpSocks.length; 
                         i = (0!=reTryTimes)?(i+1):i ) {
                    try {
                        if ( 0 != reTryTimes ){        
						    // The last index is the any-address socket outside MODE_UNICAST and
						    // also gets the leftover milliseconds.
						    if (i == udpSocks.length-1)
                                udpSocks[i].setSoTimeout(waitTime+remainderTime);
						    else 
						        udpSocks[i].setSoTimeout(waitTime);
                        }
						udpSocks[i].receive(inDp);
                        reTryTimes=0;
                        timeout_flag = false;
                        // Any receive counts as activity even if the packet is then dropped by the
                        // checks below.
                        IproxyPacket p = new IproxyPacket(inDp);
                        if ( p.getVersion() != IproxyConfig.IPROXY_PROTO_VERSION ) {
                            System.err.println("[cid:0x"
                              +Long.toHexString(this.cid)+
                              "]packet for unknown iproxy version: "
                              +p.getVersion()+" !="
                              +IproxyConfig.IPROXY_PROTO_VERSION);
                            continue;
                        }
						// The header's length field must equal the datagram size and cover at
						// least a header; otherwise the packet is dropped.
						if (p.getLength() != inDp.getLength() ||
                               (p.getLength() < IproxyConfig.PACKET_HDR_LEN)) 
                        {
                            System.err.println("[cid:0x"
                              +Long.toHexString(this.cid)+
                              "]length mismatch: "
                              +p.getLength());
                            continue;
                        }
						if (p.getCid() != this.cid) {
                            System.err.println("[cid:0x"
                              +Long.toHexString(this.cid)+
                              "]cid mismatch: 0x"
                              +Long.toHexString(p.getCid()));
                            continue;
                        }
                        if ( p.getSid() != this.sid )
                        {
                           System.err.println("[cid:0x"
                            +Long.toHexString(this.cid)+
                            "]sid mismatch: 0x"
                            +Long.toHexString(this.sid)+
                            " != 0x"+Long.toHexString(p.getSid()));
                           continue;
                        }

                       // Reached only when this connection's sid is the list sid. The payload is
                       // stored before any checksum check and is never acknowledged; header-only
                       // list packets are ignored.
                       if(  p.getSid() == IproxyConfig.IPROXY_LIST_SID )
                       {
                          if (p.getLength() > IproxyConfig.PACKET_HDR_LEN)
                          {
                               servers.add(new String(p.getBuf(),0,
                               p.getLength()-IproxyConfig.PACKET_HDR_LEN,
                               "UTF-8"));
                          }
                         continue;
                       }
                        // Checked only after the identity checks, so packets for other connections
                        // are never checksummed.
                        if (p.getChecksum() != p.computeChecksum()) { 
                            System.err.println("[cid:0x"
                              +Long.toHexString(this.cid)+
                              "]checksum mismatch: 0x"
                              +Long.toHexString(p.computeChecksum())
                              +" != 0x"+Long.toHexString(p.getChecksum()));
                            continue;
                        }
                        // A header-only packet carries no data and goes to processCommandPacket.
                        // Its exception means the connection was closed or purged, so the thread
                        // ends.
                        if (p.getLength() == IproxyConfig.PACKET_HDR_LEN ) {
                            try {
                                processCommandPacket(p);
                            } catch (IproxyException e) {
                                if (jIproxyClient.iproxy_verbose )
                                    System.err.println("[cid:0x"
                                      +Long.toHexString(this.cid)+
                                      "]processCommandPacket: "+e);
                                endRun();
                                return;
                            }
                            continue;
                        }
                        // A packet whose offset is not tot_offset, such as a repeat with offset 0
                        // after tot_offset reached 100, is not written. It still falls through to
                        // the ACK below.
                        if ( p.getOffset() != tot_offset) {
						if ( jIproxyClient.iproxy_verbose )
						  System.err.println("[cid:0x"
                            +Long.toHexString(this.cid)+
							"]out of order packet! 0x"
                            +Long.toHexString(tot_offset)+
							" != 0x"+Long.toHexString(p.getOffset())+
                            " | 0x"+Long.toHexString(p.getChecksum())+
                            " | status="+status+((tcpSock==null) ? 
                            " tcpSock==null": "")+"&&&& addr="+
                            udpSocks[i].getLocalAddress()+"["+i+"]");
                        } 
						else 
						{
							// Data that could not be written is neither counted nor acknowledged.
							if (!writeTcp(p.getBuf(), p.getLength() -
							  IproxyConfig.PACKET_HDR_LEN)) continue;
							if (jIproxyClient.iproxy_verbose)
					            System.out.println("[cid:0x"
                                +Long.toHexString(this.cid)+
							    "]writeTcp write tcp packet of size "
							    +(p.getLength()-IproxyConfig.PACKET_HDR_LEN)
							    +" to tcp socket"+" | 0x"
							    +Long.toHexString(p.getChecksum())+
						        " | status="+status+((tcpSock==null) ? 
                                "tcpSock==null" : "")+" &&&& addr="+
                                udpSocks[i].getLocalAddress()+"["+i+"]");

							// Advances by the payload size only, e.g. a packet of header plus 100
							// bytes moves tot_offset up by 100.
							tot_offset += p.getLength() -
							IproxyConfig.PACKET_HDR_LEN;
						}
						try {
							// Every written or out-of-order data packet is acknowledged, which
							// refreshes the timers.
							sendAck();
						} catch (IproxyException e) {
                            System.err.println("[cid:0x"+
                               Long.toHexString(this.cid)
                              +"]failed to send ACK packet: "+e);
                            endRun();
                            return;
						}
                    } 
					catch (SocketTimeoutException e) 
                    {
                        // A timeout moves on to the next socket and re-arms its timeout; after the
                        // last socket the pass ends.
                        if ( jIproxyClient.iproxy_verbose )
                            System.err.println("[cid:0x"
                             +Long.toHexString(this.cid)+
                             "]receive packet["+udpSocks[i].
                             getLocalSocketAddress()+"]: "+e);
                        reTryTimes=1;
                        continue;
					}
                    catch (Exception e) 
                    {
                        // reTryTimes is unchanged here, so after a packet was received the loop
                        // stays on the same socket.
                        System.err.println("2[cid:0x"+
                           Long.toHexString(this.cid)+
                           "]receive packet["+
                           udpSocks[i].getLocalSocketAddress()+"]: "+e);
                        continue;
                    }
                }
            }
            // A pass with no TCP data and no datagram adds POLL_TIME. Only when the total reaches
            // KEEPALIVE_TIME does the code below run, and then the count restarts from 0.
            if (timeout_flag) {
                timeout += IproxyConnection.POLL_TIME;
				if (timeout < IproxyConfig.KEEPALIVE_TIME)
					continue;
				timeout = 0;
                // When the client's sid is the list sid, an idle period of KEEPALIVE_TIME ends the
                // loop and the thread.
                if (jIproxyClient.iproxy_sid == IproxyConfig.IPROXY_LIST_SID ) {
					break;
				}
				// Closed or purged connections send no keepalives; their expiry is left to
				// timeout().
				if (status == STATUS_PURGED || status == STATUS_CLOSED ) {
					continue;
				}
            	try {
					sendKeepalive();
				} catch (IproxyException e) {
                    System.err.println("[cid:0x"+Long.toHexString(this.cid)+
                      "]failed to send keepalive packet: "+e);
                    endRun();
                    return;
                }
            } else
                timeout = 0;
        }
	}

    /**
     * Closes the TCP streams and socket and every UDP socket, then clears the references in
     * finally. An exception stops the remaining closes but the references are still cleared. A
     * second call finds the fields null and closes nothing, and status is not changed.
     */
    void endRun(){
        if ( jIproxyClient.iproxy_verbose ) {
            System.out.println("[cid:0x"+Long.toHexString(this.cid)+
              "]close connection, dumping(endRun):");
            this.dump();
        }
        try {
            if (this.tcpIn != null) this.tcpIn.close();
            if (this.tcpOut != null) this.tcpOut.close();
            if (this.tcpSock != null) this.tcpSock.close();
            if (this.udpSocks != null) {
                for ( int i = 0; this.udpSocks != null && i < this.udpSocks.length; i++ ) {
					if (this.udpSocks[i] != null) this.udpSocks[i].close();
                }
            }
        } catch (Exception e) {
             System.err.println("Exception when ending running "+
                "the thread [0x"+Long.toHexString(this.cid)+"]:"+e);
        }finally{
            packet = null;
            this.tcpIn = null;
            this.tcpOut = null;
            this.tcpSock = null;
            this.udpSocks = null;
        }
    }

    /**
     * Prints the connection state; expire and resend are absolute millisecond times shown in hex.
     */
    void dump() {
        System.out.println("IproxyConnection dumping:\n"+
          "    cid = 0x"+ Long.toHexString(this.cid)+"\n"+
          "    sid = 0x"+ Long.toHexString(this.sid)+"\n"+
          "    tcpSock = "+ this.tcpSock+"\n"+
          "    udp_reply_addr = "+this.udp_reply_addr+"\n"+
          "    udp_peer_addr = "+this.udp_peer_addr+"\n"+
          "    udp_peer_port = 0x"+Integer.toHexString(this.udp_peer_port) + "\n"+
          "    in_offset = 0x"+Long.toHexString(in_offset)+"\n"+
          "    out_offset = 0x"+Long.toHexString(out_offset)+"\n"+
          "    status = "+status+"\n"+
          "    expire = 0x"+Long.toHexString(expire)+"\n"+
          "    resend = 0x"+Long.toHexString(resend)+"\n"+
          "    packet = "+packet+ "\n\n");
    }

    public long getCid(){
        return this.cid;
    }

	/**
	 * Values are compared only for equality, never by order. sendReply moves ACTIVE to WAITACK, an
	 * ACK moves it back, close() leads to CLOSED, and purge() moves CLOSED to PURGED.
	 */
	private static final int STATUS_ACTIVE = 2;
    private static final int STATUS_WAITACK = 3;
    private static final int STATUS_CLOSED = 1;
    private static final int STATUS_PURGED = 0;
}
