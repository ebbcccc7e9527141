package com.brivovia.gamecenter.fastdownload;

import android.content.Intent;
import android.net.Uri;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Small HTTP server on the device's loopback address for web pages opened on the device:
 * <ul>
 * <li>GET /download?id=&lt;gameId&gt; (or ?9pk=1&amp;id=&lt;gameId&gt; for a game with a data
 * pack, or ?gf=&lt;url-encoded game JSON&gt;&amp;id=&lt;gameId&gt;) hands the request on to
 * AppManagerActivity, which starts the download;</li>
 * <li>GET /tasks answers the running download tasks as JSON.</li>
 * </ul>
 */
public class WebSocketService {

	public static final int PORT = 18094;

	private static final String HOST = "127.0.0.1";

	private ServerSocket mServerSocket;

	/**
	 * Binds the port and serves on a thread of its own. Throws when the port is taken, e.g. by a
	 * server started earlier in this process.
	 */
	public void start() throws IOException {
		mServerSocket = new ServerSocket(PORT, 50, InetAddress.getByName(HOST));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "WebSocketService");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptLoop() {
		while (!mServerSocket.isClosed()) {
			try {
				final Socket socket = mServerSocket.accept();
				TaskExecutor.executeTask(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				});
			} catch (IOException e) {
				LogUtils.e("WebSocketService accept failed", e);
			}
		}
	}

	private void handle(Socket socket) {
		try {
			socket.setSoTimeout(10000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = reader.readLine();
			// The headers are read to the blank line but not used.
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				answer(socket, "400 Bad Request", "{\"result\":\"bad request\"}");
				return;
			}
			String target = parts[1];
			int queryStart = target.indexOf('?');
			String path = queryStart < 0 ? target : target.substring(0, queryStart);
			if (path.equals("/tasks")) {
				DownloadService service = BrivoViaApplication.getInstance().getBoundDownloadService();
				answer(socket, "200 OK", service == null ? "{}" : service.getCurrentDownloadingTasksAsJSONObject().toString());
			} else if (path.equals("/download")) {
				if (queryStart < 0 || !target.contains("id=")) {
					answer(socket, "400 Bad Request", "{\"result\":\"no id\"}");
					return;
				}
				startDownload(target);
				answer(socket, "200 OK", "{\"result\":\"ok\"}");
			} else {
				answer(socket, "404 Not Found", "{\"result\":\"not found\"}");
			}
		} catch (Exception e) {
			LogUtils.e("WebSocketService request failed", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * AppManagerActivity reads the game id (and the gf JSON or the 9pk mark) from the data string,
	 * which is the request URL as the page sent it.
	 */
	private void startDownload(String target) {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		Intent intent = new Intent(app, AppManagerActivity.class);
		intent.setData(Uri.parse("http://" + HOST + ":" + PORT + target));
		intent.putExtra("from_fastdownload", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(intent);
	}

	private void answer(Socket socket, String status, String body) throws IOException {
		byte[] content = body.getBytes("UTF-8");
		String head = "HTTP/1.1 " + status + "\r\n"
				+ "Content-Type: application/json; charset=utf-8\r\n"
				// The asking page comes from another origin, so it may read the answer only with
				// this header.
				+ "Access-Control-Allow-Origin: *\r\n"
				+ "Content-Length: " + content.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes("ISO-8859-1"));
		out.write(content);
		out.flush();
	}
}
