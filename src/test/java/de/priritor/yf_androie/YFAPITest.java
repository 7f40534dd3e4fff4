package de.priritor.yf_androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.priritor.PageServer;
import de.priritor.stubs.NetworkStandIn;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONObject;
import org.junit.Test;

public class YFAPITest {
	static class Receiver implements YFAPI.ReplyReceiver {
		JSONObject reply;
		boolean bad;

		public void receiveReply(JSONObject result) {
			reply = result;
		}

		public void receiveBadReply() {
			bad = true;
		}
	}

	@Test
	public void replyJsonGoesToTheReceiver() throws Exception {
		NetworkStandIn net = new NetworkStandIn(null, null);
		YFAPI api = new YFAPI();
		api.httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", net.start()));
		Receiver r = new Receiver();
		api.sendCommand("status", new JSONObject().put("user", "demo"), r);
		net.stop();
		assertEquals("status", r.reply.getString("cmd"));
		assertEquals("demo", new JSONObject(r.reply.getString("data")).getString("user"));
	}

	@Test
	public void replyWithoutBodyOrWithBadJsonIsBad() throws Exception {
		for (String page : new String[] { "<html>no body</html>", "<html><body>{\"a\":</body></html>" }) {
			HttpServer server = PageServer.serve(page.getBytes(StandardCharsets.UTF_8));
			YFAPI api = new YFAPI();
			api.httpPost.setURI(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api.php"));
			Receiver r = new Receiver();
			api.sendCommand("status", new JSONObject(), r);
			server.stop(0);
			assertTrue(page, r.bad);
			assertNull(r.reply);
		}
	}
}
