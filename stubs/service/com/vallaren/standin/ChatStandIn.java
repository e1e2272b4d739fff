/*
 * Stand-in for Facebook's chat server chat.facebook.com: enough of XMPP for Smack 3.2.1 clients.
 * The host name is fixed in XMPPTool, so runs map chat.facebook.com to 127.0.0.1 with
 * -Djdk.net.hosts.file=<file> and start this on port 5222.
 *
 * A stream gets a header from chat.facebook.com and features offering only SASL
 * X-FACEBOOK-PLATFORM (no TLS, no compression). The challenge is a form-encoded
 * "version=1&method=auth.xmpp_login&nonce=<random>"; the response must carry that method and
 * nonce, and its access_token is mapped to a user by FacebookStandIn.userForToken (unknown:
 * not-authorized). The restarted stream offers bind and
 * session; the user is bound as -<uid>@chat.facebook.com/<resource>. The roster is empty (the
 * service contract names no friend list for chat), presence is accepted, other iqs get
 * service-unavailable. A message goes to every bound session of the user named in "to", with
 * "from" set to the sender's full address and its children (body, thread, chat states) kept, so
 * body-less chat states arrive too. Messages to users not signed in are dropped.
 */
package com.vallaren.standin;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class ChatStandIn {
	public static final String DOMAIN = "chat.facebook.com";
	private static final String CLIENT_NS = "jabber:client";
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String MECHANISM = "X-FACEBOOK-PLATFORM";
	private static final String LOGIN_METHOD = "auth.xmpp_login";
	private static final Pattern USER_JID = Pattern.compile("-?([^@/]+)@chat\\.facebook\\.com(/.*)?",
			Pattern.CASE_INSENSITIVE);

	private final FacebookStandIn service;
	private final int port;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger streamIds = new AtomicInteger();
	private volatile ServerSocket serverSocket;

	public ChatStandIn(FacebookStandIn service, int port) {
		this.service = service;
		this.port = port;
	}

	/** Binds 127.0.0.1:port (0 = a free port) and serves each client on its own thread. */
	public synchronized void start() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		serverSocket = server;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Session session = new Session(server.accept());
						sessions.add(session);
						Thread t = new Thread(session, "ChatStandIn-client");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// stop() closed the socket, or one accept failed: the loop test decides
					}
				}
			}
		}, "ChatStandIn-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes the server socket and every client connection (each is told the stream ends). */
	public synchronized void stop() {
		if (serverSocket != null) {
			closeQuietly(serverSocket);
			serverSocket = null;
		}
		for (Session session : sessions) {
			session.send("</stream:stream>");
			session.close();
		}
	}

	/** Whether a session of this user is bound, so messages to it are delivered (tests wait on it). */
	public boolean isSignedIn(String uid) {
		for (Session session : sessions) {
			if (uid != null && uid.equals(session.uid) && session.jid != null) {
				return true;
			}
		}
		return false;
	}

	/** "-<uid>@chat.facebook.com[/resource]" -> uid; null for any other address. */
	static String uidOf(String jid) {
		Matcher m = USER_JID.matcher(jid == null ? "" : jid);
		return m.matches() ? m.group(1) : null;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return new BigInteger(1, b).toString(16);
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** An element read from the stream, kept to answer it or to forward it as it came. */
	static class Node {
		final String name;
		final String ns;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Object> children = new ArrayList<Object>();

		Node(XmlPullParser parser) throws Exception {
			name = parser.getName();
			ns = parser.getNamespace() == null ? "" : parser.getNamespace();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String prefix = parser.getAttributePrefix(i);
				attrs.put((prefix == null ? "" : prefix + ":") + parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					children.add(new Node(parser));
				} else if (event == XmlPullParser.TEXT) {
					children.add(parser.getText());
				} else if (event == XmlPullParser.END_DOCUMENT) {
					throw new IOException("stream cut inside <" + name + ">");
				}
			}
		}

		/** The first child element, or null. */
		Node child() {
			for (Object o : children) {
				if (o instanceof Node) {
					return (Node) o;
				}
			}
			return null;
		}

		String text() {
			StringBuilder sb = new StringBuilder();
			for (Object o : children) {
				sb.append(o instanceof Node ? ((Node) o).text() : (String) o);
			}
			return sb.toString();
		}

		void write(StringBuilder sb, String parentNs) {
			sb.append('<').append(name);
			if (!ns.equals(parentNs)) {
				sb.append(" xmlns=\"").append(escape(ns)).append('"');
			}
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
			}
			if (children.isEmpty()) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			for (Object o : children) {
				if (o instanceof Node) {
					((Node) o).write(sb, ns);
				} else {
					sb.append(escape((String) o));
				}
			}
			sb.append("</").append(name).append('>');
		}
	}

	/** One client connection: the stream, SASL, then stanzas once bound. */
	private class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		private Reader in;
		private XmlPullParser parser;
		private String nonce;
		private volatile String uid;
		private volatile String jid;
		private volatile boolean closed;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				in = new InputStreamReader(socket.getInputStream(), "UTF-8");
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				newParser();
				while (!closed) {
					int event = parser.next();
					if (event == XmlPullParser.END_DOCUMENT) {
						break;
					} else if (event == XmlPullParser.START_TAG) {
						if (parser.getDepth() == 1 && "stream".equals(parser.getName())) {
							openStream();
						} else {
							handle(new Node(parser));
						}
					} else if (event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
						send("</stream:stream>");
						break;
					}
				}
			} catch (Exception e) {
				// the client went away or sent something unreadable: the session ends
			} finally {
				close();
			}
		}

		private void newParser() throws Exception {
			parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in);
		}

		private void openStream() {
			StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream");
			sb.append(" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"");
			sb.append(DOMAIN).append("\" id=\"").append(streamIds.incrementAndGet()).append(randomHex(4));
			sb.append("\" version=\"1.0\" xml:lang=\"en\"><stream:features>");
			if (uid == null) {
				sb.append("<mechanisms xmlns=\"").append(SASL_NS).append("\"><mechanism>");
				sb.append(MECHANISM).append("</mechanism></mechanisms>");
			} else {
				sb.append("<bind xmlns=\"").append(BIND_NS).append("\"/>");
				sb.append("<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
			}
			send(sb.append("</stream:features>").toString());
		}

		private void handle(Node node) throws Exception {
			if (SASL_NS.equals(node.ns)) {
				if (uid == null) {
					handleSasl(node);
				}
			} else if ("iq".equals(node.name)) {
				handleIq(node);
			} else if ("message".equals(node.name) && jid != null) {
				String target = uidOf(node.attrs.get("to"));
				node.attrs.put("from", jid);
				StringBuilder sb = new StringBuilder();
				node.write(sb, CLIENT_NS);
				for (Session s : sessions) {
					if (target != null && target.equals(s.uid) && s.jid != null) {
						s.send(sb.toString());
					}
				}
			}
			// presence and anything else: accepted, nothing to answer
		}

		private void handleSasl(Node node) throws Exception {
			if ("auth".equals(node.name) && MECHANISM.equals(node.attrs.get("mechanism"))) {
				nonce = randomHex(16);
				byte[] challenge = ("version=1&method=" + LOGIN_METHOD + "&nonce=" + nonce).getBytes("UTF-8");
				send("<challenge xmlns=\"" + SASL_NS + "\">" + Base64.getEncoder().encodeToString(challenge)
						+ "</challenge>");
			} else if ("response".equals(node.name)) {
				Map<String, String> params = new HashMap<String, String>();
				try {
					String text = new String(Base64.getMimeDecoder().decode(node.text().trim()), "UTF-8");
					for (String pair : text.split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
									URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
						}
					}
				} catch (IllegalArgumentException e) {
					// not base64, or a bad %-escape: no parameters, so not authorized below
				}
				String user = null;
				if (nonce != null && nonce.equals(params.get("nonce")) && LOGIN_METHOD.equals(params.get("method"))
						&& params.get("access_token") != null) {
					user = service.userForToken(params.get("access_token"));
				}
				nonce = null;
				if (user == null) {
					send("<failure xmlns=\"" + SASL_NS + "\"><not-authorized/></failure>");
					return;
				}
				uid = user;
				// The client restarts the stream right after success: read it with a fresh parser.
				newParser();
				send("<success xmlns=\"" + SASL_NS + "\"/>");
			}
		}

		private void handleIq(Node iq) {
			String type = iq.attrs.get("type");
			String id = iq.attrs.get("id") == null ? "" : escape(iq.attrs.get("id"));
			Node query = iq.child();
			String queryNs = query == null ? "" : query.ns;
			StringBuilder sb = new StringBuilder("<iq type=\"result\" id=\"").append(id).append("\">");
			if ("result".equals(type) || "error".equals(type)) {
				return;
			} else if (uid != null && "set".equals(type) && BIND_NS.equals(queryNs)) {
				Node res = query.child();
				String resource = res == null ? "" : res.text().trim();
				jid = "-" + uid + "@" + DOMAIN + "/" + (resource.length() > 0 ? resource : "standin" + randomHex(4));
				sb.append("<bind xmlns=\"").append(BIND_NS).append("\"><jid>").append(escape(jid)).append("</jid></bind>");
			} else if (jid != null && "set".equals(type) && "urn:ietf:params:xml:ns:xmpp-session".equals(queryNs)) {
				// an empty result
			} else if (jid != null && "get".equals(type) && "jabber:iq:roster".equals(queryNs)) {
				sb.append("<query xmlns=\"jabber:iq:roster\"/>");
			} else {
				sb = new StringBuilder("<iq type=\"error\" id=\"").append(id).append("\" from=\"").append(DOMAIN);
				sb.append("\"><error type=\"cancel\"><service-unavailable");
				sb.append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error>");
			}
			send(sb.append("</iq>").toString());
		}

		void send(String xml) {
			Writer w = out;
			if (w == null || closed) {
				return;
			}
			try {
				synchronized (w) {
					w.write(xml);
					w.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			closed = true;
			sessions.remove(this);
			closeQuietly(socket);
		}
	}
}
