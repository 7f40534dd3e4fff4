/*
 * Posts a command name and a JSON payload as UTF-8 form fields to a fixed API URL and reports the
 * outcome through a ReplyReceiver. The whole response is read, the text between <body> and </body>
 * is taken out and parsed as JSON. A missing body, unparsable JSON or an IOException from execute
 * ends in receiveBadReply. Each instance reuses one HttpClient and one HttpPost across calls,
 * replacing the post's entity every time.
 */
package de.priritor.yf_androie;

import de.priritor.ByteBuffer;
import de.priritor.utils.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class YFAPI
{
	static final String API_URL = "https://www.tunnel-provider.example/api.php";
	
	/**
	 * Callbacks run on the thread that called sendCommand, inside httpClient.execute, before
	 * sendCommand returns; a null receiver means outcomes are not reported.
	 */
	public static interface ReplyReceiver
	{
		public void receiveReply(JSONObject result);
		
		public void receiveBadReply();
	}
	
	final HttpParams httpParams = new BasicHttpParams();
	
	final HttpClient httpClient = new DefaultHttpClient(httpParams);
	
	final HttpPost httpPost = new HttpPost(API_URL);
	
	boolean DEBUG = false;
	
	public void sendCommand(String cmd, JSONObject jo, final ReplyReceiver rr)
	{
		// jo must be non-null; its toString output becomes the "data" field.
		String jostr = jo.toString();
        
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmd", cmd));
        params.add(new BasicNameValuePair("data", jostr));
        try {
			// UTF-8 is always supported, so the catch is never expected to run.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		}
		
		try
		{
			if (DEBUG)	System.out.println("sending request");
			httpClient.execute(httpPost, new ResponseHandler<Object>()
			{
				@Override
				public Object handleResponse(HttpResponse response) throws IOException
				{
					if (DEBUG)	System.out.println("received reply");

					InputStream input = response.getEntity().getContent();
					ByteBuffer allIn = new ByteBuffer(256);
					byte[] buf = new byte[1024];
					int read;
					while (true) {
						read = input.read(buf);
						if (DEBUG)	System.out.println("read " + read + " bytes");
						// read returns -1 at end of stream; a 0 also ends the loop.
						if (read <= 0)
							break;
						allIn.append(buf, 0, read);
					}
					input.close();
					
					String reply = null;
					{
						// DOTALL lets the body span lines. The greedy parts take from the last
						// <body> that is followed by a </body> up to the last </body>, so
						// "<html><body>{"a":1}</body></html>" yields {"a":1}.
						Pattern bodyPattern = Pattern.compile(".*<body>(.*)</body>.*", Pattern.DOTALL);
						// Always decoded as UTF-8, whatever charset the response declares.
						String rawReply = new String(allIn.getBytes(), Charsets.UTF_8);
						Matcher m = bodyPattern.matcher(rawReply);
						if (m.matches()) {
							reply = m.group(1);
						} else {
							if (DEBUG)	System.out.println("body not found: " + rawReply);
							if (rr != null) rr.receiveBadReply();
							return null;
						}
					}
					if (DEBUG)	System.out.println("reply: " + reply);
					
					try
					{
						JSONObject retVal = new JSONObject(reply);
						if (rr != null) rr.receiveReply(retVal);
					}
					catch (JSONException ex)
					{
						if (rr != null) rr.receiveBadReply();
					}
					
					return null;
				}
			});
		}
		catch (IOException e)
		{
			if (rr != null) rr.receiveBadReply();
		}
	}
}
