/*
 * A process-wide push connection. canReceive connects and logs in when needed; RevMsg then blocks
 * for one JSON line at a time and maps it to a UserMsgPackage. Close drops the connection so the
 * next canReceive starts over. A caller loops canReceive then RevMsg, and a non-null socket field
 * is what means connected.
 */
package com.elvilor.s520watch.service;

import android.content.Context;

import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.User;
import com.elvilor.s520watch.entity.UserMsgPackage;
import com.elvilor.s520watch.utils.JSONHelper;
import com.elvilor.s520watch.utils.NetHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push socket: one line of JSON per packet, {"CMD":"...","Parameters":[...]}. It logs in with
 * the user's login name and then receives "Push" packets.
 */
public class PopSocket {

	/** The login name the socket is registered as. */
	public static String GpsLoginName;
	private static PopSocket instance;

	private Context context;
	private volatile Socket socket;
	private volatile BufferedReader reader;

	private PopSocket() {
	}

	public static synchronized PopSocket getInstance(Context context) {
		if (instance == null) {
			instance = new PopSocket();
		}
		// Every call replaces the stored context with the caller's.
		instance.context = context;
		return instance;
	}

	/** Connects and logs in when not connected; waits 5 s and answers false when that fails. */
	public boolean canReceive() {
		if (socket != null) {
			return true;
		}
		User u = ManbuConfig.curUser;
		// With no current user the name comes from the stored Serialnumber; with no name there is
		// no address, and the call only waits.
		String name = u != null ? u.getLoginName() : ManbuConfig.getFromConfig(context, "Serialnumber", String.class);
		String address = name == null ? null : NetHelper.getInstance().GetTCPPopMsgAddress(context);
		if (address != null) {
			Socket s = new Socket();
			try {
				// The address is host:port, split at the last colon.
				int i = address.lastIndexOf(':');
				s.connect(new InetSocketAddress(address.substring(0, i), Integer.parseInt(address.substring(i + 1))), 15000);
				JSONObject login = new JSONObject().put("CMD", "Login").put("Parameters", new JSONArray().put(name));
				OutputStream out = s.getOutputStream();
				out.write((login.toString() + "\n").getBytes("UTF-8"));
				out.flush();
				// reader is published before socket, so code that sees the socket also finds its
				// reader.
				reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				socket = s;
				GpsLoginName = name;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					s.close();
				} catch (IOException ex) {
				}
			}
		}
		try {
			// On failure the pause keeps a retrying caller from reconnecting in a tight loop.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/** Blocks for the next packet; null when the line is not a packet or the socket ended (then closed). */
	public UserMsgPackage RevMsg() {
		// A local copy, as Close may clear the field from another thread.
		BufferedReader r = reader;
		String line = null;
		try {
			line = r == null ? null : r.readLine();
		} catch (IOException e) {
		}
		// End of stream or a read error closes the connection, so the next canReceive reconnects.
		if (line == null) {
			Close();
			return null;
		}
		try {
			return JSONHelper.parseObject(new JSONObject(line), UserMsgPackage.class);
		} catch (JSONException e) {
			return null;
		}
	}

	public void Close() {
		Socket s = socket;
		socket = null;
		reader = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
