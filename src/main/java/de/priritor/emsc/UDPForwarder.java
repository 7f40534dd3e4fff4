/*
 * Relays UDP datagrams between a local socket and a Connection as type-10 frames. Each instance
 * binds a port from a shared 64000 to 65000 range, registers itself by id in a static table, and
 * starts a loop that prefixes each received datagram with id, host and port text before sending it
 * over the connection. Frames coming back are routed by the static receiveFromConnection to the
 * matching instance, which writes the payload to the learned client. In socks5 mode that payload
 * is wrapped in a SOCKS5 UDP header. An idle timer, stop() and close() end a forwarder and drop it
 * from the table.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPForwarder implements TimeOutable {
    Thread t;
    Connection c;
    Config config;
    boolean need_rtcp;
    DatagramSocket ss;
    public DatagramSocket ss_rtcp;
    public volatile int sourceport;
    public volatile String sourcehost;
    public String desthost;
    public int destport;
    char oddeven;
    int uaid;
    public static volatile int last_uaid;
    /**
     * Live forwarders by id, guarded by synchronizing on the table itself; incoming frames are
     * routed to their forwarder through it.
     */
    public static final SparseArray<UDPForwarder> forwarders = new SparseArray<UDPForwarder>();
    static final int PORT_TRIES = 200, DEFAULT_EXPIRY = 10000, PORTRANGE_START = 64000, PORTRANGE_END = 65000, DEFAULT_TIMEOUT = 60000;
    static volatile int last_port;
    static final boolean DEBUG = false;
    /**
     * sport is the bound local port; timeout is the idle limit in milliseconds, with 0 meaning
     * none.
     */
    int sport = 0, timeout;
    boolean fixup_desthost;
    volatile boolean stop = false;
    boolean socks5;
    InetAddress client;
    volatile String serveraddress;
    volatile int serverport;
    TimeOuter to_timeout;
    
    public UDPForwarder(Connection c, String sourcehost, int sourceport, String desthost, int destport, char oddeven) {
        this(c, sourcehost, sourceport, false, desthost, destport, oddeven);
    }
    
    /**
     * SOCKS5 mode: the destination comes from each datagram's header, so none is given here.
     */
    public UDPForwarder(Connection c, String sourcehost, int sourceport) {
        this(c, sourcehost, sourceport, true, null, 0, (char) 0);
    }
    
    UDPForwarder(Connection c, String sourcehost, int sourceport, boolean socks5, String desthost, int destport, char oddeven) {
        this(c, sourcehost, sourceport, socks5, desthost, destport, oddeven, null);
    }
    
    public UDPForwarder(Connection c, String sourcehost, int sourceport, String desthost, int destport, DatagramSocket ss) {
        this(c, sourcehost, sourceport, false, desthost, destport, (char) 0, ss);
    }
    
    UDPForwarder(Connection c, String sourcehost, int sourceport, boolean socks5, String desthost, int destport, char oddeven, DatagramSocket ss) {
        this.c = c;
        this.sourcehost = sourcehost;
        this.sourceport = sourceport;
        this.socks5 = socks5;
        this.desthost = desthost;
        this.destport = destport;
        this.oddeven = oddeven;
        // 'E' asks for an even port plus a second socket on the next odd port. The local copy
        // becomes 'e' so the parity test below uses it, while the field keeps 'E' for the frame
        // prefixes.
        if (oddeven == 'E') {
            need_rtcp = true;
            oddeven = 'e';
        }
        this.config = (Config) c.getConfig();
        // The id is taken and registered under the lock, so concurrent constructors never share an
        // id; the instance is in the table before its socket exists.
        synchronized (forwarders) {
            uaid = ++last_uaid;
            forwarders.put(uaid, this);
        }
        if (ss == null) {
            try {
                this.ss = null;
                this.ss_rtcp = null;
                // With --tries > 0 there are at most 199 attempts, and a port skipped for parity
                // still uses one.
                int tries = PORT_TRIES;
                while (this.ss == null && --tries > 0) {
                    synchronized (forwarders) {
                        Thread.yield();
                        sport = ++last_port;
                        // last_port is shared by all instances; once it leaves 64000..65000,
                        // including its first use at 0, it restarts at 64000. With 'e' and
                        // last_port 64000, 64001 is skipped and 64002 is tried on the next pass.
                        if (last_port < PORTRANGE_START || last_port > PORTRANGE_END) {
                            sport = last_port = PORTRANGE_START;
                        }
                        if (oddeven == 'o' && (sport & 1) == 0)
                            continue;
                        if (oddeven == 'e' && (sport & 1) != 0)
                            continue;
                    }
                    try {
                        this.ss = new DatagramSocket(sport);
                        if (need_rtcp)
                            this.ss_rtcp = new DatagramSocket(sport + 1);
                    } catch (SocketException e1) {
                        // A failed bind of either socket closes both, so the pair is retried on a
                        // fresh port.
                        if (this.ss != null)
                            this.ss.close();
                        this.ss = null;
                        if (this.ss_rtcp != null)
                            this.ss_rtcp.close();
                        this.ss_rtcp = null;
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A caller-supplied socket is used as is, and no RTCP socket is opened.
            this.ss = ss;
            sport = ss.getLocalPort();
        }
        try {
            // Connecting fixes the only peer the socket accepts. With port 0 or a wildcard host,
            // the client is instead learned from the first datagram in receive().
            if (sourcehost != null && !"0.0.0.0".equals(sourcehost)) {
                client = InetAddress.getByName(sourcehost);
                if (sourceport != 0)
                    this.ss.connect(client, sourceport);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // The receive loop is run through TimeOuterFirer. Any exception ends it and stops the
        // forwarder, and it is reported only on server-side connections.
        TimeOuterFirer.fire(new Runnable() {
            @Override
            public void run() {
                try {
                    UDPForwarder.this.receive();
                } catch (Exception e) {
                    if (c instanceof EMSC_ServerConnection)
                        Barfers.barf("UDPForwarder", e);
                    UDPForwarder.this.stop();
                }
            }
        });
    }
    
    public void useTimeout() {
        useTimeout(DEFAULT_TIMEOUT);
    }
    
    /**
     * Sets the idle limit in milliseconds and arms it now; each forwarded datagram in either
     * direction re-arms it.
     */
    public void useTimeout(int to) {
        timeout = to;
        resetTimeout();
    }
    
    /**
     * When set, a reply from a source that is not dotted IPv4 redirects later outbound datagrams
     * to that source name and port.
     */
    public void fixup_desthost(boolean b) {
        fixup_desthost = b;
    }
    
    /**
     * A timeout of 0 leaves the timer off; the TimeOuter is created on first use and afterwards
     * only rescheduled.
     */
    void resetTimeout() {
        if (timeout == 0)
            return;
        if (to_timeout == null) {
            to_timeout = TimeOuterFactory.create("UDPForwarder timeout");
            to_timeout.init(this);
        }
        to_timeout.reschedule(timeout);
    }
    
    @Override
    public void timeout(TimeOuter to) {
        // Only this forwarder's own timer closes it, which also notifies the far side.
        if (to == to_timeout) {
            close();
        }
    }
    
    /**
     * The stop flag makes repeated calls return at once. Closing the socket unblocks receive(),
     * whose IOException path calls stop() again. NullPointerExceptions from cleared sockets or
     * timer are ignored, so the table entry is still removed.
     */
    void stop() {
        if (stop)
            return;
        stop = true;
        try {
            if (to_timeout != null) {
                try {
                    to_timeout.cancel();
                } catch (NullPointerException n) {
                }
                to_timeout = null;
            }
            if (t != null)
                t.interrupt();
            if (ss_rtcp != null)
                ss_rtcp.close();
            ss.close();
            ss = ss_rtcp = null;
        } catch (NullPointerException n) {
        }
        synchronized (forwarders) {
            forwarders.remove(uaid);
        }
    }
    
    public int getLocalPort() {
        return sport;
    }
    
    /**
     * Cache of the SOCKS5 address encoding for the last reply source, rebuilt only when the source
     * string changes.
     */
    byte r_last_addrtype;
    byte[] r_last_srcaddrX;
    String r_last_srcaddr;
    
    /**
     * Asks the far side for its address and port with a frame whose port is 0 and which carries no
     * payload. It then polls every 500 ms for up to 10000 ms, 20 checks, until the static
     * receiveFromConnection fills serverport; an interrupt ends the wait early.
     */
    private void figureOutServerDetails() {
        StringBuilder cmd = new StringBuilder();
        cmd.append(uaid).append("::");
        if (oddeven != 0)
            cmd.append(oddeven);
        cmd.append("0:");
        Frame f = Frame.getInstance(10, cmd.toString().getBytes());
        f.setExpiry(DEFAULT_EXPIRY);
        c.sendFrame(f);
        try {
            int ms = DEFAULT_EXPIRY;
            while (ms > 0 && serverport <= 0) {
                Thread.sleep(500);
                ms = ms - 500;
            }
        } catch (InterruptedException i) {
        }
        if (serverport == 0) {}
    }
    
    public int getClientPort() {
        return sourceport;
    }
    
    public String getClientAddress() {
        return sourcehost;
    }
    
    /**
     * Queries only while serverport is 0, and can still return 0 if no reply arrives within the
     * wait.
     */
    public int getServerPort() {
        if (serverport == 0)
            figureOutServerDetails();
        return serverport;
    }
    
    public String getServerAddress() {
        if (serveraddress == null)
            figureOutServerDetails();
        return serveraddress;
    }
    
    /**
     * Blocks on the socket until stop is set; each datagram becomes one frame, and the idle timer
     * is re-armed after each send.
     */
    void receive() {
        int lastport = 0;
        String lasthost = null;
        // DatagramSocket.receive truncates datagrams longer than these 2048 bytes.
        byte[] buffer = new byte[2048];
        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
        byte[] preface = null;
        while (!stop) {
            try {
                ss.receive(p);
            } catch (PortUnreachableException d) {
                // this can happen if the client has crashed; retry reading
                continue;
            } catch (NoRouteToHostException d) {
                // this can happen if the client has crashed; retry reading
                continue;
            } catch (java.io.IOException e) {
                // Any other I/O error, including the socket being closed by stop(), ends the loop.
                stop();
                return;
            }
            // With no known client, the first sender becomes the client that replies go to.
            if (client == null || sourcehost == null || sourceport == 0) {
                client = p.getAddress();
                sourcehost = client.getHostAddress();
                sourceport = p.getPort();
            }
            byte[] buf2 = p.getData();
            int buf2len = p.getLength();
            if (p.getOffset() != 0) {
                Log.getLog().error("datagram offset != 0, not supported");
                continue;
            }
            int payload_offset = 0;
            // SOCKS5 UDP header: two reserved bytes, a fragment byte, an address type, the address
            // and a two-byte big-endian port. Only the payload after it is forwarded.
            if (socks5) {
                // Ten bytes is the smallest IPv4 header; shorter datagrams are dropped.
                if (buf2len < 10)
                    continue;
                payload_offset = 2;
                // fragmented datagrams are not supported
                if (buf2[payload_offset] != 0)
                    continue;
                // Type 1 is IPv4: four address bytes at offset 4, the port at 8 and 9, and the
                // payload at 10.
                if (buf2[payload_offset + 1] == 1) {
                    desthost = Misc.IPBytesToDotted(buf2, payload_offset + 2);
                    destport = ((buf2[payload_offset + 6] & 0xff) << 8) | (buf2[payload_offset + 7] & 0xff);
                    payload_offset += 8;
                } else if (buf2[payload_offset + 1] == 3) {
                    int pos = 4;
                    int domainnamelen = (buf2[pos] & 0xff);
                    if (pos + 1 + domainnamelen + 2 > buf2len)
                        continue;
                    desthost = new String(buf2, pos + 1, domainnamelen);
                    pos += domainnamelen + 1;
                    destport = ((buf2[pos] & 0xff) << 8) | (buf2[pos + 1] & 0xff);
                    payload_offset = pos + 2;
                } else
                    continue;
            }
            // With DNS redirection on, port-53 traffic goes to a fixed resolver. The original host
            // is kept in untranslated_destaddr for labelling replies in receiveFromConnection.
            if (destport == 53 && config.get(Config.REDIRECT_DNS)) {
                untranslated_destaddr = desthost;
                desthost = "8.8.8.8";
            }
            if (preface == null || lasthost == null || lastport != destport || !lasthost.equals(desthost)) {
                StringBuilder frame_preface = new StringBuilder(128);
                frame_preface.append(uaid).append(':').append(desthost).append(':');
                if (this.oddeven != 0)
                    frame_preface.append(oddeven);
                frame_preface.append(destport).append(':');
                preface = frame_preface.toString().getBytes();
                lastport = destport;
                lasthost = desthost;
            }
            byte[] buf3;
            // In SOCKS5 mode the header bytes before payload_offset are left out of the frame.
            if (socks5) {
                buf3 = new byte[preface.length + buf2len - payload_offset];
                System.arraycopy(preface, 0, buf3, 0, preface.length);
                System.arraycopy(buf2, payload_offset, buf3, preface.length, buf2len - payload_offset);
            } else {
                buf3 = new byte[preface.length + buf2len];
                System.arraycopy(preface, 0, buf3, 0, preface.length);
                System.arraycopy(buf2, 0, buf3, preface.length, buf2len);
            }
            Frame f = Frame.getInstance(10, buf3);
            f.setExpiry(DEFAULT_EXPIRY);
            c.sendFrame(f);
            resetTimeout();
        }
    }
    
    String untranslated_destaddr;
    
    /**
     * Tells the far side to drop this id with a frame holding only the id, then stops; the stop
     * check keeps repeated calls from sending it again.
     */
    public void close() {
        if (stop)
            return;
        Frame f = Frame.getInstance(10, ("" + uaid).getBytes());
        c.sendFrame(f, 0, true);
        stop();
    }
    
    /**
     * Routes an incoming frame of the form id:address:port:data to the forwarder with that id,
     * dropping frames for unknown ids.
     */
    public static void receiveFromConnection(Frame f) {
        if (forwarders == null)
            return;
        byte[] buffer = f.getDataBuffer();
        int buflen = f.getDataLength(), i;
        for (i = 0; i < buflen; i++)
            if (buffer[i] == ':')
                break;
        // extractInt is given the buffer from offset 0; the colon position i is used below only to
        // find where the address starts.
        int remote_uaid = Misc.extractInt(buffer, 0, buflen);
        UDPForwarder uf;
        synchronized (forwarders) {
            uf = forwarders.get(remote_uaid);
        }
        if (uf == null)
            return;
        i++;
        // pull remote client address
        int j = i;
        for (; j < buflen; j++)
            if (buffer[j] == ':')
                break;
        String remote_addr = new String(buffer, i, j - i);
        j++;
        // pull remote client port
        int remote_port = Misc.extractInt(buffer, j, buflen);
        // scan ahead to data, if any
        for (; j < buflen; j++)
            if (buffer[j] == ':')
                break;
        if (buflen - j == 0) {
            // OK, this is the response from our request from the remote side to
            // get the server details
            uf.serveraddress = remote_addr;
            uf.serverport = remote_port;
            return;
        }
        uf.receiveFromConnection(remote_addr, remote_port, buffer, j + 1, buflen - j - 1);
    }
    
    /**
     * Writes a payload from the connection back to the client; until a client port is known, data
     * is dropped.
     */
    void receiveFromConnection(String srcaddr, int srcport, byte[] buffer, int buf_offset, int buf_len) {
        if (sourceport == 0) {
            return;
        }
        if (r_last_srcaddr == null || !r_last_srcaddr.equals(srcaddr)) {
            // Dotted IPv4 is encoded as type 1. When Misc.IPDottedToBytes gives null, type 3 is
            // used: example.org becomes the length byte 11 followed by its 11 characters.
            r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
            if (r_last_srcaddrX != null) {
                r_last_addrtype = 1;
            } else {
                r_last_addrtype = 3;
                int len = srcaddr.length();
                r_last_srcaddrX = new byte[len + 1];
                r_last_srcaddrX[0] = (byte) len;
                System.arraycopy(srcaddr.getBytes(), 0, r_last_srcaddrX, 1, len);
                if (fixup_desthost) {
                    desthost = srcaddr;
                    destport = srcport;
                }
            }
            if (srcaddr.equals("127.0.0.1"))
                r_last_srcaddrX = Misc.IPDottedToBytes(untranslated_destaddr);
        }
        if (socks5) {
            if (r_last_srcaddrX == null) {
                r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
            }
            int pos = 0;
            // The reply size is 6 header bytes plus the address encoding plus the payload; for
            // IPv4 and 100 payload bytes that is 6 + 4 + 100 = 110.
            byte[] buf2 = new byte[6 + r_last_srcaddrX.length + buf_len];
            // reserved, must be 0
            buf2[pos++] = 0;
            buf2[pos++] = 0;
            // fragment number, not fragmented
            buf2[pos++] = 0;
            buf2[pos++] = r_last_addrtype;
            System.arraycopy(r_last_srcaddrX, 0, buf2, pos, r_last_srcaddrX.length);
            pos += r_last_srcaddrX.length;
            // Port in network byte order: 5004 becomes 0x13 then 0x8C.
            buf2[pos++] = (byte) ((srcport >> 8) & 0xff);
            buf2[pos++] = (byte) (srcport & 0xff);
            System.arraycopy(buffer, buf_offset, buf2, pos, buf_len);
            DatagramPacket dp = new DatagramPacket(buf2, buf2.length, client, sourceport);
            try {
                ss.send(dp);
            } catch (PortUnreachableException p) {
                Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
                return;
            } catch (NoRouteToHostException p) {
                Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
                return;
            } catch (java.io.IOException e) {
                e.printStackTrace();
                stop();
                return;
            }
        } else {
            byte[] buf2 = new byte[buf_len];
            System.arraycopy(buffer, buf_offset, buf2, 0, buf_len);
            DatagramPacket dp = null;
            try {
                // The client address is resolved from sourcehost here when neither the constructor
                // nor receive() set it.
                if (client == null)
                    client = InetAddress.getByName(sourcehost);
                dp = new DatagramPacket(buf2, buf2.length, client, sourceport);
                ss.send(dp);
            } catch (PortUnreachableException p) {
                Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
                return;
            } catch (NoRouteToHostException p) {
                Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
                return;
            } catch (java.io.IOException e) {
                e.printStackTrace();
                stop();
                return;
            }
        }
        // Reached only after a successful send, so failed sends do not extend the idle timeout.
        resetTimeout();
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(128);
        buf.append("UDPForwarder ");
        buf.append("sourcehost=").append(sourcehost).append(' ');
        buf.append("sourceport=").append(sourceport).append(' ');
        buf.append("desthost=").append(desthost).append(' ');
        buf.append("destport=").append(destport).append(' ');
        buf.append("serverport=").append(serverport);
        return buf.toString();
    }
    
    /**
     * Returns one toString line per registered forwarder.
     */
    public static String list() {
        StringBuilder buf = new StringBuilder(512);
        if (forwarders.size() == 0)
            return "No UDPForwarders\n";
        synchronized (forwarders) {
            int size = forwarders.size();
            for (int i = 0; i < size; i++) {
                buf.append(forwarders.valueAt(i));
                buf.append("\n");
            }
        }
        return buf.toString();
    }
    
    public static int numberOfForwarders() {
        synchronized (forwarders) {
            return forwarders.size();
        }
    }
}
