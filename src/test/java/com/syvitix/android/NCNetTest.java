/*
 * Checks how NCNet falls back from HTTPS to plain HTTP, using a local test backend. NCNet.legacy
 * is static and keeps its value from one call to the next, so each scenario sets it to false
 * first. In the first test a failed HTTPS connection sets legacy and makes base() return
 * HOST_HTTP. The same session then logs in through ajax and reuses its cookie. The second test
 * shows that an HTTPS listener which accepts the connection leaves legacy false.
 */
package com.syvitix.android;

import static org.junit.Assert.*;

import com.syvitix.backend.Backend;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * NCNet on a plain JVM (no Robolectric: there the HTTPS attempt would reach android-all's own
 * org.apache.http classes). api.example resolves to 127.0.0.1, where nothing serves HTTPS.
 */
public class NCNetTest {
	@Test
	public void sessionAndFallback() throws Exception{
		Backend server=TestBackend.start("{\"users\":[{\"id\":1,\"login\":\"demo\",\"password\":\"pw1\",\"first_name\":\"Demo\"}]}");
		try{
			// The HTTPS address fails, so the call goes to plain HTTP, which is kept from then on.
			NCNet.legacy=false;
			try{
				// No login has happened yet, so counters() ends in SessionExpired, but the switch
				// to HTTP still happens on this call, as the asserts below show.
				NCNet.counters();
				fail();
			}catch(NCNet.SessionExpired x){}
			assertTrue(NCNet.legacy);
			assertEquals(NCNet.HOST_HTTP, NCNet.base());
			// Any other address that fails is not retried.
			try{
				NCNet.get("http://api.example:8081/api/counters.php");
				fail();
			}catch(IOException x){}

			// A wrong password is an answer, not an error; a right one gives the session cookie later calls carry.
			Hashtable<String, String> a=new Hashtable<String, String>();
			a.put("username", "demo");
			a.put("password", "bad");
			assertFalse(NCNet.ajax("login", a, true).optBoolean("success"));
			a.put("password", "pw1");
			assertTrue(NCNet.ajax("login", a, true).optBoolean("success"));
			// No credentials go with this call, so the profile comes back only because the session
			// from the successful login is carried.
			assertEquals("demo", NCNet.ajax("get_profile", null, false).getJSONObject("profile").getString("username"));
			// Once a session exists, counters() returns an object instead of throwing
			// SessionExpired.
			assertEquals(0, NCNet.counters().getInt("messages"));
		}finally{
			server.stop();
		}
	}

	@Test
	public void noFallbackOnceTheHttpsHostAnswers() throws Exception{
		// The socket is bound before the request is made, so the HTTPS connection finds a listener
		// on loopback.
		ServerSocket https=new ServerSocket(443, 5, InetAddress.getByName("127.0.0.1"));
		Backend server=TestBackend.start("{\"users\":[]}");
		// Something on 443 takes the connection and answers, not in TLS: the error stays the caller's, nothing goes over plain HTTP.
		new Thread(() -> {
			// Only one connection is accepted; the thread writes its bytes, closes the socket and
			// ends.
			try(Socket s=https.accept()){
				s.getOutputStream().write("HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}catch(IOException x){}
		}).start();
		try{
			NCNet.legacy=false;
			try{
				NCNet.get(NCNet.HOST_HTTPS+"/api/counters.php");
				fail();
			}catch(IOException x){}
			// Because legacy stays false, later calls would still go to the HTTPS host.
			assertFalse(NCNet.legacy);
		}finally{
			// If no connection ever came, closing the listener makes the thread's accept throw an
			// IOException, which the thread swallows.
			https.close();
			server.stop();
		}
	}
}
