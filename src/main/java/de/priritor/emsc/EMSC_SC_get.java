package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Base94;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_byteblock_old;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * HTTP GET tunnel. Outgoing frames travel as Base94 blocks in random request headers, and incoming
 * frames arrive as length-prefixed blocks in the response body.
 */
public class EMSC_SC_get extends EMSC_SC implements TimeOutable, Runq_Runnable
{
	final static int MAX_BUFFERSIZE_GET = 1500;
	final static int GET_MAX_QUEUE_SIZE = 50;

	final static int RANDOM_HEADER_LENGTH_MIN = 5;
	final static int RANDOM_HEADER_LENGTH_MAX = 10;


	final static int READ_TIMEOUT = 10000;
	public final static int DEFAULT_MIN_HOLDOFF  =    5;
	public final static int DEFAULT_TYP_HOLDOFF  =  500;
	public final static int DEFAULT_MAX_HOLDOFF  = 3000;
	public final static int DEFAULT_ERR_HOLDOFF  = 5000;
	public final static int DEFAULT_MIN_QUEUE    =    3;
	public final static int DEFAULT_MAX_BLOCKS   =   10;
	public final static int DEFAULT_MAX_BLOCK_SIZE = 2048;
	public final static int DEFAULT_MAX_CONNECTIONS = 2;
	public final static int DEFAULT_AVG_UPLINK_DUR = 500;
	public final static int DEFAULT_MIN_GET_SIZE = 3000;
	public final static int DEFAULT_MAX_GET_SIZE = 30000;

	final Base94 b94 = new Base94();
        final int min_holdoff;
        final int typ_holdoff;
        final int max_holdoff;
        final int err_holdoff;
	final int min_queue;
	final int max_blocks;
	final int max_block_size;
	final int max_connections;
	final int avg_uplink_dur;
	final int min_get_size;
	final int max_get_size;

	volatile int average_uplink_speed;
	volatile int current_uplink_speed;
	volatile int get_size;

	final CoDec_byteblock_old codec;

	final long session_id_numeric;

	long last_activity;

	volatile boolean error_condition;
	int running;

	boolean rx_activity;

	final TimeOuter to_run;
	Socket lastsocket;
	final Random random;

	volatile boolean stop;

	volatile boolean encryptionSet;
	volatile boolean connectionMethodReported;

	public EMSC_SC_get(EMS ems, Connection conn, String serv)
	{
		super(ems, conn, serv);
		// set defaults which will be used if config doesn't have a proper value

                min_holdoff  = Math.max(getConfigValue("get_min_holdoff", DEFAULT_MIN_HOLDOFF), 1);
                typ_holdoff  = Math.max(getConfigValue("get_typ_holdoff", DEFAULT_TYP_HOLDOFF), 5);
                max_holdoff  = Math.max(getConfigValue("get_max_holdoff", DEFAULT_MAX_HOLDOFF), 20);
                err_holdoff  = Math.max(getConfigValue("get_err_holdoff", DEFAULT_ERR_HOLDOFF), 1000);
                min_queue    = Math.max(getConfigValue("get_min_queue",   DEFAULT_MIN_QUEUE),   1);
                max_blocks   = Math.max(getConfigValue("get_max_blocks",  DEFAULT_MAX_BLOCKS),  1);
                max_block_size = Math.max(getConfigValue("get_max_block_size",  DEFAULT_MAX_BLOCK_SIZE),  100);
		max_connections = Math.max(getConfigValue("get_max_connections", DEFAULT_MAX_CONNECTIONS), 1);
                avg_uplink_dur = Math.max(getConfigValue("get_avg_uplink_dur", DEFAULT_AVG_UPLINK_DUR), 1);
                min_get_size   = Math.max(getConfigValue("get_min_get_size", DEFAULT_MIN_GET_SIZE), 100);
                // max_get_size is never below min_get_size.
                max_get_size   = Math.max(getConfigValue("get_max_get_size", DEFAULT_MAX_GET_SIZE), min_get_size);

		get_size = min_get_size;

		long sid_numeric = 0;
		Disguiser disguiser_get = null;
		Disguiser disguiser_post = null;
		boolean aes = false;

		// The session id is read as a base-26 number with 'a' as 0, so "ba" gives 1*26+0 = 26.
		// With at most 11 letters, as maxSessionIdLength returns, the value stays below 26^11
		// (about 3.7e15). That leaves bits 62 and 63 free for the flags set below.
		for(int a=0; a<session_id.length();++a)
			sid_numeric = sid_numeric*26+(session_id.charAt(a)-'a');

		// session_id encoding for 'GET'
		// char 0: crypto
		// upcased char 1: AES
		if (ems.newConfig.get(Config.ENCRYPTION, false))
		{
			// mark 'AES' by enabling the corresponding bit in the session_id
			aes = ems.newConfig.get(Config.ENCRYPTION, false) && ems.newConfig.get(Config.AES, false);
			// Each direction gets its own disguiser instance, so GET and POST state are never
			// shared.
			disguiser_get  = aes?new DisguiserAES():new DisguiserRandom();
			disguiser_post = aes?new DisguiserAES():new DisguiserRandom();
			// Bit 63 marks encryption and bit 62 marks AES. They are only set when encryption is
			// on, so a plain session id never has them.
			sid_numeric |= 1L<<63;
			if (aes)
				sid_numeric |= 1L<<62;
		}

		codec = new CoDec_byteblock_old(disguiser_get, disguiser_post);
		session_id_numeric = sid_numeric;
		codec.setSessionId(session_id_numeric);

		to_run = TimeOuterFactory.create("EMSC_SC_get run");
		random = new Random();
	}

	@Override
	public boolean isActive()
	{
		synchronized(this)
		{
			// Active means no error and some activity within the last 180 seconds.
			return !error_condition && (System.currentTimeMillis() - last_activity) <= 180000L;
		}
	}

    @Override
	public void stopLink()
	{
		stop = true;
		to_run.cancel();
		sendq.stop();
        
        // lastsocket is null before the first request; the NullPointerException catch covers that.
        try { lastsocket.close(); }
        catch(IOException e) { }
        catch(NullPointerException e) { }
	}

	@Override
	void triggerTX()
	{
		int max = max_connections;
		// Before authentication only one request may be in flight.
		if (!authenticated)
			max = 1;

		synchronized(this)
		{
			if (running>=max)
				return;
			if (stop)
				return;

                        long now = System.currentTimeMillis();
                        int holdoff;
			if (error_condition)
				holdoff = err_holdoff;
			else
			{
				int chosenHoldoff = max_holdoff;
				int qs = sendq.size();

				// Holdoff choice. Receive activity or a queue of at least min_queue gives
				// min_holdoff, and a non-empty queue gives typ_holdoff. An empty queue with a
				// request already running starts nothing. An empty queue with none running polls
				// after max_holdoff.
				if (rx_activity || qs>=min_queue)
					chosenHoldoff = min_holdoff;
				else if (qs>0)
					chosenHoldoff = typ_holdoff;
				else if (running>=1)
					return;

                                // This monitor is already held, so the nested block is reentrant
                                // and adds no exclusion.
                                synchronized(this)
                                {
                                        // The holdoff is measured from last_activity. With typ 500
                                        // and activity 200 ms ago, the wait is 300 ms.
                                        if ((now - last_activity) >= chosenHoldoff)
                                                holdoff = 0;
                                        else
                                                holdoff = (int) (last_activity - now + chosenHoldoff);
                                }
			}

			to_run.advance(holdoff);
		}
	}

	@Override
	public boolean sendFrame(Frame frame, int prio, boolean force)
	{
		boolean ret = sendq.enqueue(frame, null, prio, force);
		triggerTX();
		return ret;
	}

	@Override
	public String getServerConnectionLocalIP()
	{
		Socket sock = lastsocket;
		if (sock == null)
			return null;
		return sock.getLocalAddress().getHostAddress();
	}

	@Override
	protected void startConnection()
	{
		if (refuseToRun())
			return;

		super.startConnection();

		to_run.init(this);
		sendVersion();
	}

	@Override
	public boolean fast_retransmit()
	{
		return true;
	}

	@Override
	public String getProtoName()
	{
		return "get";
	}

	@Override
	public String getAdditionalConnectionInfo()
	{
		return null;
	}

	String generateHeaderName()
	{
		// nextInt(5) yields 0..4, so len is 5..9 and the MAX value itself is never reached.
		int len = random.nextInt(RANDOM_HEADER_LENGTH_MAX-RANDOM_HEADER_LENGTH_MIN);
		len += RANDOM_HEADER_LENGTH_MIN;

		StringBuilder sb = new StringBuilder(len);

		// "X-" counts toward len, leaving 3..7 letters: the first upper case, the rest lower case,
		// as in "X-Kqzt".
		sb.append("X-"); len-=2;

		for(int i=0; i<len; ++i)
		{
			char c;

			if (i!=0)
				c = 'a';
			else
				c = 'A';

			// 'Z'-'A'+1 is 26, one of the 26 letters.
			c += random.nextInt('Z'-'A'+1);
			sb.append(c);
		}

		return sb.toString();
	}

	@Override
	public void timeout(TimeOuter to)
	{
		if (to == to_run)
			do_connection();
		else
			super.timeout(to);
	}

	private void do_connection()
	{
		int bytes_sent = 0;
                InputStream is;
		boolean broken = true;

		if (detectStandby())
			return;

		if (stop)
			return;

                boolean ok = true;
		synchronized(this)
		{
			// Re-checked under the lock because the timer can fire while other requests are still
			// counted in running.
			if (running>=max_connections)
				return;
			running++;

			last_activity = System.currentTimeMillis();
			rx_activity = false;
		}

                List<Frame> flist = null;
		int blocks_per_get = max_blocks;

		List<String> headers = new ArrayList<String>();

		int block_size;
		// A request carries blocks while frames are queued, at most max_blocks of them, and only
		// until get_size bytes are used.
		for(bytes_sent=0 ; sendq.size()>0 && --blocks_per_get >= 0 && bytes_sent < get_size;)
		{
			byte block[];

			// A new frame is fed only once the codec has handed out all blocks of the previous
			// one.
			if (!codec.hasBlocks())
			{
				// The encryption secret is applied once, after authentication, and only between
				// frames.
				if (authenticated && !encryptionSet)
				{
					encryptionSet = true;
					if (ems.newConfig.get(Config.ENCRYPTION, Boolean.FALSE))
					{
						codec.setEncryptionSecret(encryption_secret);
						if (ems.newConfig.get(Config.REKEY, false))
						{
							codec.startUsingCredentials();
						}
					}
					reportConnectionMethod();
					signalConnectionStateChanged();
				}

				Frame frame = sendq.dequeue();
				if (frame == null)
					break;

                                if(flist==null)
                                        flist = new ArrayList<Frame>();
                                flist.add(frame);

				if (ems.dump != null)
					ems.dump.dumpSingleLine("S", frame.dump());
				codec.feedFrame(frame);

				// Both a completed and an interrupted sleep end block collection for this request.
				int delay = calculateSleep(frame, 0);
				if (delay > 0)
				{
					try
					{
						Thread.sleep(delay);
						break;
					}
					catch(InterruptedException e)
					{
						break;
					}
				}
			}

			// Blocks shrink to the remaining budget. With get_size 3000 and 2048 sent, the next
			// block is at most 952 bytes.
			block_size = Math.min(max_block_size, get_size-bytes_sent);
			block = codec.getBlock(block_size);
			if (block != null)
			{
				String name = generateHeaderName();
				// Each block is Base94-encoded into its own randomly named header.
				headers.add(name+": "+b94.encode(block));
				bytes_sent += block.length;
			}
			else
				break;
		}

		// A request with nothing queued still carries one block, produced from an empty frame.
		if (headers.isEmpty())
		{
			/* nothing to send */
			byte block[];
			while(true)
			{
				codec.feedFrame(Frame.getInstance(0));
				block = codec.getBlock(Integer.MAX_VALUE);
				if (block != null)
				{
					String name = generateHeaderName();
					headers.add(name+": "+b94.encode(block));
				}

				if (block!=null)
					break;
			}
		}

		/* let's roll */

		long connection_made_at = System.currentTimeMillis();

                // Counted before the request, whether or not it succeeds.
                sentBytes(bytes_sent);

                WebConnection conn = make_connection();
                conn.setPayloadHeaders(headers);

                try {
                    ok = conn.request(ems.newConfig.get(Config.CONNECT_TIMEOUT, 0), true);
                }
                catch(Exception e)
                {
                    if(ems.dump!=null)
                        Barfers.barf("EMSC_SC_get do_connection() request", e);

                    ok = false;
                }

                broken = ! ok;

                addConnectedVia(conn.connectedVia());

                Socket sock = conn.getSocket();
                lastsocket = sock;
                if(sock==null)
                {
                    if(ems.dump!=null)
                        ems.dump.dumpSingleLine("EMSC_SC_get do_connection", "no socket");

                    ok = false;
                    broken = true;
                }

                // flist is null when no frame was dequeued; the caught NullPointerException covers
                // that case. Frames are pushed back from last to first.
                if(!ok)
                {
                    try
                    {
                        for(int i=flist.size()-1; i>=0; i--)
                        {
                            Frame frame = flist.get(i);
                            sendq.pushback(frame);
                        }
                    }
                    catch(NullPointerException e) { }
                }

                is = null;
                if(ok)
                    try { is = sock.getInputStream(); }
                    catch(IOException e) { ok = false; }

                if(ok)
                {
                        byte buf[] = new byte[8192];
                        int bytes_in_buf = 0;
                        int result = 0;
                        boolean header_processed = false;
                        boolean need_more = false;
                        boolean read_ok = false;
                        int remaining_len = Integer.MAX_VALUE;

                        TimeOuter rtimer = TimeOuterFactory.create("EMSC_SC_get read timeout");
                        rtimer.init(sock);

			for(;;)
			{
                                if (result < 0 || remaining_len <= 0 || stop || !ok)
                                {
                                        read_ok = ok;
                                        break;
                                }

				// Before the header is complete, only bytes already available are read. need_more
				// forces a blocking read.
				if (!header_processed || need_more)
                                {
                                    int available = 8192-bytes_in_buf;
                                    int to_read = Math.min(available, remaining_len);
                                    // The buffer is full and still holds no complete block, or the
                                    // body is used up, so reading stops.
                                    if(to_read <=0)
                                    {
                                        read_ok = ok;
                                        break;
                                    }

                                    try {
                                        if(ems.dump != null)
                                            ems.dump.dumpSingleLine("EMSC_SC_get do_connection","waiting for server reply");
                                        rtimer.pushback(READ_TIMEOUT);

                                        // unless more data is required, only read what is already there
                                        if (!need_more && is.available()<=0)
                                            result = 0;
                                        else
                                        {
                                            result = is.read(buf, bytes_in_buf, to_read);
                                            if(result<0)
                                            {
                                                read_ok = false;
                                                break;
                                            }

                                            if (ems.dump != null)
                                            {
                                                // this only shows how much we read, not how much the server sent
                                                ems.dump.dumpSingleLine("EMSC_SC_get do_connection", "received "+result+" bytes");
                                                if(!header_processed && result>0)
                                                    ems.dump.dump("EMSC_SC_get do_connection server reply", buf, bytes_in_buf, result);
                                            }

                                            if (result>0)
                                                bytes_in_buf += result;
                                            need_more = false;
                                        }
                                    }
                                    catch(IOException e)
                                    {
                                        // An IOException before any byte arrived marks this
                                        // connection representation as bad.
                                        if(bytes_in_buf==0)
                                        {
                                            if(ems.dump != null)
                                                ems.dump.dumpSingleLine("EMSC_SC_get do_connection", "caught IOException while waiting for reply and nothing received; probably a timeout");
                                            conn.markLastRepresentationAsBad();
                                        }
                                        read_ok = false;
                                        break;
                                    }

                                    if (result>0)
                                        receivedBytes(result);
                                }

				if (header_processed)
                                {
                                    if (remaining_len <= 0)
                                    {
                                        read_ok = ok;
                                        break;
                                    }

                                    // we're over the header
                                    if (bytes_in_buf >= 2)
                                    {
                                        // The body is a sequence of blocks, each with a 2-byte
                                        // length prefix. current_block_size includes the prefix: a
                                        // prefix of 16 consumes 18 bytes.
                                        int current_block_size = Misc.bytesToShort(buf);
                                        final int current_header_size = 2;

                                        current_block_size += current_header_size;

                                        if (bytes_in_buf >= current_block_size)
                                        {
                                            byte tmp[] = Arrays.copyOfRange(buf, current_header_size, current_block_size);
                                            remaining_len -= current_block_size;
                                            bytes_in_buf -= current_block_size;
                                            // Shifts the unparsed rest to the front of buf, so the
                                            // next block always starts at index 0.
                                            System.arraycopy(buf, current_block_size, buf, 0, bytes_in_buf);
                                            codec.feedBlock(tmp);

                                            Frame frame = codec.getFrame();

                                            if (frame != null)
                                            {
                                                synchronized(this)
                                                {
                                                    last_activity = System.currentTimeMillis();
                                                    rx_activity = true;
                                                }
                                                receiveFrame(frame);
                                            }
                                            // Parses further blocks already in buf before reading
                                            // again.
                                            continue;
                                        }
                                    }

                                    // Either fewer than 2 bytes are buffered or the block is
                                    // incomplete, so a blocking read is forced.
                                    need_more = true;
                                    continue;
				}

                                // search for double CR/NL
                                int doublecrlf = 0;
                                int i;

                                // Counts consecutive '\n' and ignores '\r', so both CRLFCRLF and
                                // LFLF end the header. Any other byte resets the count. Afterwards
                                // i points just past the second '\n'.
                                for(i=0; doublecrlf<2 && i<bytes_in_buf; ++i)
                                {
                                    if (buf[i]=='\n')
                                        ++doublecrlf;
                                    else if (buf[i] == '\r')
                                    {}
                                    else
                                        doublecrlf = 0;
                                }

                                if (doublecrlf<2)
                                {
                                    need_more = true;
                                    continue;
                                }

                                // Uplink speed in bytes per second, measured up to the arrival of
                                // the reply header. 3000 bytes in 600 ms gives 5000. A zero
                                // interval is raised to 1 ms to avoid division by zero.
                                long time_since_sent = System.currentTimeMillis() - connection_made_at;
                                if(time_since_sent==0)
                                    time_since_sent = 1;
                                current_uplink_speed = (int)((bytes_sent*1000L)/time_since_sent);

                                // now in buf[0..i] we have a header, process it
                                boolean good_reply = false;

                                // check for an "HTTP... 200" status line
                                {
                                    int pos = 0;
                                    // Requires "HTTP" at the start, then skips to the first space
                                    // and parses the status code. pos+3 < bytes_in_buf ensures
                                    // three digits fit.
                                    if (buf[pos++]=='H') if(buf[pos++]=='T') if(buf[pos++]=='T') if(buf[pos++]=='P')
                                    {
                                        while(pos < bytes_in_buf && buf[pos] != ' ')
                                            ++pos;

                                        if(pos < bytes_in_buf)
                                        {
                                            ++pos;
                                            if(pos+3 < bytes_in_buf && Misc.extractInt(buf,pos,bytes_in_buf) == 200)
                                                good_reply = true;
                                        }
                                    }
                                }

                                // The reply is rejected: queued frames are put back, and with ok
                                // false the loop ends on its next check.
                                if(!good_reply)
                                {
                                    if(ems.dump != null)
                                    {
                                        String reply = new String(buf, 0, bytes_in_buf, Charsets.ISO_8859_1);
                                        ems.dump.dump("received bad server reply", reply);
                                        conn.markLastRepresentationAsBad();
                                    }

                                    try {
                                        for(int npb = flist.size()-1; npb>=0; npb--)
                                        {
                                            Frame frame = flist.get(npb);
                                            sendq.pushback(frame);
                                        }
                                    }
                                    catch(NullPointerException e) { }

                                    ok = false;
                                    broken = true;
                                    // Setting header_processed keeps the header search from
                                    // running again on the same buffer.
                                    header_processed = true;
                                    continue;
                                }

                                // mark the connection method as working
                                conn.markConnectionMethodAsGood();

                                if (ems.dump != null)
                                {
                                    String reply = new String(buf, 0, bytes_in_buf, Charsets.ISO_8859_1);
                                    ems.dump.dump("received good server reply", reply);
                                }

                                byte content_length_header[] = "Content-Length: ".getBytes(Charsets.US_ASCII);
                                // If no Content-Length is found, remaining_len stays at
                                // Integer.MAX_VALUE. Reading then ends only on EOF, error, stop or
                                // a full buffer.
                                int content_length_pos = Misc.find_bytes(buf, 0, bytes_in_buf, content_length_header, false);
                                if (content_length_pos>=0)
                                    remaining_len = Misc.extractInt(buf, content_length_pos+content_length_header.length, bytes_in_buf);

                                // remove header, next round we parse data
                                bytes_in_buf -= i;
                                System.arraycopy(buf, i, buf, 0, bytes_in_buf);

                                header_processed = true;
			}

                        rtimer.cancel();
                        ok = read_ok;
                }

                // The connection method is reported only once, after the first successful
                // authenticated exchange.
                if(ok && authenticated && !connectionMethodReported)
                {
                    connectionMethodReported = true;
                    reportConnectionMethod(conn);
                    signalConnectionStateChanged();
                }

		synchronized(this)
		{
			last_activity = System.currentTimeMillis();

			// Exponential average weighted 0.7 old and 0.3 new. Avg 10000 and current 20000 give
			// 13000.
			average_uplink_speed = (int)(average_uplink_speed*0.7f + current_uplink_speed*0.3f);

			long a = average_uplink_speed;
			a *= avg_uplink_dur;a/=1000;
                        int r = running;
                        if(r<=0)
                            r = 1;
			// Sizes the next request to what the uplink moves in avg_uplink_dur per running
			// request. 13000 B/s over 500 ms is 6500, and with 2 running that is 13000. The result
			// is floored at min_get_size.
			get_size = (int)(r*a);

                        if (get_size < min_get_size)
                            get_size = min_get_size;

			if (ems.dump != null)
				ems.dump.dumpSingleLine("GET_SIZE", "get_size="+get_size+" avg_uplink_speed="+average_uplink_speed+" current_uplink_speed="+current_uplink_speed+" running="+running);
			// running is decremented only here, after it was used as the multiplier above, so the
			// count includes this request.
			--running;
		}

                triggerTX();
                error_condition = broken;
	}

	WebConnection make_connection()
	{
                String host = ems.newConfig.get(Config.TUNNELHOST);
		int pos, port = 0;
                String uri;

		if ((pos = host.indexOf('/')) >= 0) host = host.substring(0, pos);

                port = ems.newConfig.get(Config.TUNNELPORT, 0);

                uri = null;
                // Only a '/' after at least one character counts as a path. "tunnel:8080/gw" gives
                // host "tunnel", port 8080 and uri "/gw". Without a path, the port comes from
                // TUNNELPORT.
                if (ems.newConfig.get(Config.TUNNELHOST).indexOf('/') > 0)
                {
                    // we have something like host:port/path
                    if(( pos = ems.newConfig.get(Config.TUNNELHOST).indexOf('/')) >= 0)
                    {
                            host = ems.newConfig.get(Config.TUNNELHOST).substring(0, pos);
                            uri = ems.newConfig.get(Config.TUNNELHOST).substring(pos);
                            pos = host.indexOf(':');
                            if (pos > 0)
                            {
                                    port = Misc.extractInt(host.substring(pos+1));
                                    host = host.substring(0, pos);
                            }
                    }
                }

		WebConnection conn = new WebConnection(ems.dump);

                if (! ems.newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false))
                    current_server = ems.newConfig.get(Config.TUNNELHOST);

		conn.fool_pix(ems.newConfig.get(Config.FOOL_PIX, false));
		conn.setProtocol("http");
		conn.setIPVersion(ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0));
		conn.setAvoidDNS(ems.newConfig.get(Config.AVOID_DNS, false));
		conn.setMethod("GET");
		conn.setTarget(U2.decode( host ), port);
		if(ems.newConfig.get(Config.USE_HTTP11, false))
			conn.setHTTP11();
		else
			conn.setHTTP10();

		if(ems.newConfig.get(Config.PROXYHOST) != null && ems.newConfig.get(Config.PROXYPORT, 0) != 0)
		{
			conn.setProxy(ems.newConfig.get(Config.PROXYHOST), ems.newConfig.get(Config.PROXYPORT, 0));
			if ( ems.newConfig.get(Config.PROXYUSER) != null )
				conn.setProxyAuth(ems.newConfig.get(Config.PROXYUSER), ems.newConfig.get(Config.PROXYPASS), ems.newConfig.get(Config.PROXYDOMAIN), ems.newConfig.get(Config.PROXYAUTH));
		}

		if (ems.newConfig.get(Config.USERAGENT) != null)
			conn.setUserAgent(ems.newConfig.get(Config.USERAGENT));

                // Without a path in the tunnel host the URI is just "/" and carries no session id.
                // Otherwise the id goes into the query string. Encryption is flagged by
                // upper-casing its first letter, and AES by upper-casing the second as well:
                // "abcdef" with AES becomes "ABcdef". This mirrors bits 63 and 62 of
                // session_id_numeric.
                if (uri == null)
                    uri = "/";
                else
                {
                    StringBuilder sb = new StringBuilder(uri);
                  
                    sb.append('?');
                    sb.append(genSidTag(true));
                    sb.append("=");
                    if (ems.newConfig.get(Config.ENCRYPTION, false))
                    {
                        sb.append(Character.toUpperCase(session_id.charAt(0)));
                        if (ems.newConfig.get(Config.AES, false))
                        {
                                sb.append(Character.toUpperCase(session_id.charAt(1)));
                                sb.append(session_id.substring(2));
                        }
                        else
                                sb.append(session_id.substring(1));
                    }
                    else
                            sb.append(session_id);

                    uri = sb.toString();
                }

                conn.setURI(uri);
		conn.addHeader("Accept", "text/html,application/*");
		conn.addHeader("Pragma", "no-cache");

                Map<String,String> headers = ems.newConfig.get(Config.HEADER);
		if(headers != null)
			conn.setAdditionalHeaders(headers);

                conn.setTweaks(ems.newConfig.get(Config.TWEAKS));

		return conn;
	}

	@Override
	public int getDesirableQueueSize()
	{
		return GET_MAX_QUEUE_SIZE;
	}

	@Override
	public int getMaxBufferSize()
	{
		return MAX_BUFFERSIZE_GET;
	}

	@Override
	protected void calcTxBufferSize()
	{
		desirableQueueSize = MAX_QUEUESIZE;
		buffersize = MAX_BUFFERSIZE_GET;
	}

	@Override
	boolean avoidServerHopping()
	{
		return true;
	}

	@Override
	protected int maxSessionIdLength()
	{
		return 11;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey()
	{
		return false;
	}


}
