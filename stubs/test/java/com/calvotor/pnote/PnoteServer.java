/*
 * Stand-in for the Pnote push server (a game's server, not rebuilt here): a small HTTP server on
 * this machine, at the address of the app's pnote_url string, that records the body of each post.
 */
package com.calvotor.pnote;

import android.content.Context;

import com.calvotor.bravemine.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PnoteServer {
	public static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<String>();
	private static HttpServer server;

	public static synchronized void start(Context context) throws IOException {
		if (server != null) {
			return;
		}
		URL url = new URL(context.getString(R.string.pnote_url));
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0; ) {
					body.write(buf, 0, n);
				}
				POSTS.add(exchange.getRequestMethod() + " " + body.toString("UTF-8"));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
	}
}
