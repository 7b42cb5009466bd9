// Stands in for the aSmack fork's org.jivesoftware.smack.XMPPConnection: a plain-TCP XMPP client
// (no TLS, no SASL, no compression) with non-SASL login, roster, and a reader thread on XmlPullParser.
package org.jivesoftware.smack;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.jivesoftware.smack.util.StringUtils.escapeForXML;
import static org.jivesoftware.smack.util.StringUtils.parseBareAddress;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPConnection extends Connection {
	private static final int TIMEOUT = 10000;
	private static final String RESOURCE = "Smack";
	private static final String CLIENT_NS = "jabber:client";
	private static final String STREAMS_NS = "http://etherx.jabber.org/streams";
	private static final String DELAY_NS = "urn:xmpp:delay";

	/** An IQ whose child (any element no provider handles) is kept as XML text. */
	private static final class RawIQ extends IQ {
		private final String childXML;

		RawIQ(String childXML) { this.childXML = childXML; }

		@Override
		public String getChildElementXML() { return childXML; }
	}

	/** An extension no provider handles, kept whole as XML text. */
	private static final class RawExtension implements PacketExtension {
		private final String element, namespace, xml;

		RawExtension(String element, String namespace, String xml) {
			this.element = element;
			this.namespace = namespace;
			this.xml = xml;
		}

		@Override
		public String getElementName() { return element; }

		@Override
		public String getNamespace() { return namespace; }

		@Override
		public String toXML() { return xml; }
	}

	private final ConnectionConfiguration config;
	private final Roster roster;
	private ChatManager chatManager;
	private Socket socket;
	private volatile Writer writer;
	private Thread reader;
	private volatile boolean connected, authenticated, reConnect = true;
	private volatile String serviceName, user;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
		this.roster = new Roster(this);
	}

	@Override
	public String getServiceName() { return serviceName != null ? serviceName : config.getHost(); }

	/** The full JID after login (user@service/Smack), null before. */
	@Override
	public String getUser() { return user; }

	@Override
	public boolean isConnected() { return connected; }

	@Override
	public boolean isAuthenticated() { return authenticated; }

	/** The fork's flag: true until disconnect() is called on this connection. */
	public boolean isReConnect() { return reConnect; }

	public Roster getRoster() { return roster; }

	public synchronized ChatManager getChatManager() {
		if (chatManager == null) chatManager = new ChatManager(this);
		return chatManager;
	}

	/** Opens the socket and the stream, and waits for the server's stream header and features. */
	public synchronized void connect() throws XMPPException {
		if (connected) return;
		Socket s = new Socket();
		CountDownLatch ready = new CountDownLatch(1);
		boolean[] featured = {false};
		try {
			s.connect(new InetSocketAddress(config.getHost(), config.getPort()), TIMEOUT);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(s.getInputStream(), UTF_8));
			Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8));
			socket = s;
			writer = w;
			serviceName = null;
			user = null;
			reader = new Thread(() -> readLoop(s, parser, ready, featured), "Smack reader " + config.getHost());
			reader.setDaemon(true);
			reader.start();
			synchronized (w) {
				w.write("<?xml version='1.0'?><stream:stream to='" + escapeForXML(config.getHost())
						+ "' xmlns='jabber:client' xmlns:stream='" + STREAMS_NS + "' version='1.0'>");
				w.flush();
			}
			if (!ready.await(TIMEOUT, TimeUnit.MILLISECONDS) || !featured[0]) throw new IOException("No stream from the server.");
		} catch (Exception e) {
			socket = null;
			close(s);
			throw new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort() + ": " + e, e);
		}
		connected = true;
	}

	/** Non-SASL login (jabber:iq:auth, resource Smack), then the roster is loaded and presence sent. */
	public void login(String username, String password) throws XMPPException {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		if (authenticated) throw new IllegalStateException("Already logged in to server.");
		// Sends the password as plain text in a single set request; Smack's non-SASL login first
		// asks the server which fields it takes and sends a digest when one is offered.
		String child = "<query xmlns='jabber:iq:auth'><username>" + escapeForXML(username) + "</username><password>"
				+ escapeForXML(password) + "</password><resource>" + RESOURCE + "</resource></query>";
		IQ auth = new RawIQ(child);
		auth.setType(IQ.Type.SET);
		Packet reply = sendAndWait(auth);
		if (reply == null) throw new XMPPException("No response from the server.");
		if (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.ERROR) {
			if (reply.getError() != null) throw new XMPPException(reply.getError());
			throw new XMPPException("Authentication failed.");
		}
		user = username + "@" + getServiceName() + "/" + RESOURCE;
		authenticated = true;
		sendAndWait(new Roster.RosterIQ());
		sendPacket(new Presence(Presence.Type.available));
	}

	/** Sends unavailable presence and the stream end, closes the socket, then tells the listeners. */
	public void disconnect() {
		Socket s;
		Thread r;
		synchronized (this) {
			reConnect = false;
			s = socket;
			r = reader;
			if (s == null) return;
			socket = null;
		}
		try {
			synchronized (writer) {
				writer.write(new Presence(Presence.Type.unavailable).toXML() + "</stream:stream>");
				writer.flush();
			}
			s.shutdownOutput();
			if (r != null && r != Thread.currentThread()) r.join(1000);
		} catch (Exception ignored) {
		}
		connected = false;
		authenticated = false;
		close(s);
		for (ConnectionListener l : connectionListeners) {
			try {
				l.connectionClosed();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes and flushes on the caller's thread, so this call blocks until the socket takes the
	 * bytes; Smack queues each packet for a separate writer thread.
	 */
	@Override
	public void sendPacket(Packet packet) {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		String xml = packet.toXML();
		Socket s;
		synchronized (this) {
			s = socket;
		}
		Writer w = writer;
		try {
			synchronized (w) {
				w.write(xml);
				w.flush();
			}
		} catch (IOException e) {
			failed(s, new XMPPException("Connection closed: " + e, e));
		}
	}

	/** Sends and waits (TIMEOUT) for the packet with the same id; null on timeout. */
	private Packet sendAndWait(Packet request) throws XMPPException {
		BlockingQueue<Packet> replies = new ArrayBlockingQueue<>(4);
		PacketListener l = replies::offer;
		addPacketListener(l, new PacketIDFilter(request.getPacketID()));
		try {
			sendPacket(request);
			long end = System.currentTimeMillis() + TIMEOUT;
			while (System.currentTimeMillis() < end) {
				Packet p = replies.poll(100, TimeUnit.MILLISECONDS);
				if (p != null) return p;
				if (!connected) throw new XMPPException("Connection closed.");
			}
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XMPPException("Interrupted.", e);
		} finally {
			removePacketListener(l);
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** The connection s broke (unless it was already closed): close it and tell the listeners. */
	private void failed(Socket s, Exception e) {
		synchronized (this) {
			if (s == null || socket != s) return;
			socket = null;
			connected = false;
			authenticated = false;
		}
		close(s);
		// Only connectionClosedOnError is fired here, and nothing retries; in Smack, when the
		// configuration allows reconnection, its reconnection manager reacts to this notice and
		// calls reconnectingIn and the other reconnection methods.
		for (ConnectionListener l : connectionListeners) {
			try {
				l.connectionClosedOnError(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	// ---- reading ----

	private void readLoop(Socket s, XmlPullParser p, CountDownLatch ready, boolean[] featured) {
		try {
			for (int ev = p.next();; ev = p.next()) {
				if (ev == XmlPullParser.END_DOCUMENT || (ev == XmlPullParser.END_TAG && p.getDepth() == 1)) {
					throw new EOFException("Stream closed by the server.");
				}
				if (ev != XmlPullParser.START_TAG) continue;
				String name = p.getName();
				if (p.getDepth() == 1) {
					String from = p.getAttributeValue(null, "from");
					serviceName = from != null ? from : config.getHost();
				} else if ("features".equals(name)) {
					skip(p);
					featured[0] = true;
					ready.countDown();
				} else if ("error".equals(name) && STREAMS_NS.equals(p.getNamespace())) {
					XMPPException e = readStreamError(p);
					ready.countDown();
					failed(s, e);
					return;
				} else if ("iq".equals(name)) {
					dispatch(parseIQ(p));
				} else if ("message".equals(name)) {
					Message m = new Message();
					m.setType(Message.Type.fromString(p.getAttributeValue(null, "type")));
					dispatch(parseStanza(p, m));
				} else if ("presence".equals(name)) {
					String type = p.getAttributeValue(null, "type");
					Presence.Type t = Presence.Type.available;
					try {
						if (type != null) t = Presence.Type.valueOf(type);
					} catch (IllegalArgumentException ignored) {
					}
					dispatch(parseStanza(p, new Presence(t)));
				} else {
					skip(p);
				}
			}
		} catch (Exception e) {
			ready.countDown();
			failed(s, new XMPPException("Connection closed: " + e, e));
		} finally {
			ready.countDown();
		}
	}

	private static XMPPException readStreamError(XmlPullParser p) throws Exception {
		String condition = null, text = null;
		int depth = p.getDepth();
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && p.getDepth() == depth + 1) {
				if ("text".equals(p.getName())) text = p.nextText();
				else if (condition == null) condition = p.getName();
			}
		}
		return new XMPPException(text, condition);
	}

	private static void skip(XmlPullParser p) throws Exception {
		int depth = p.getDepth();
		while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT) throw new EOFException();
		}
	}

	private static String attr(XmlPullParser p, String name) {
		return p.getAttributeValue(null, name);
	}

	private static boolean isClientNs(String ns) {
		return ns == null || ns.isEmpty() || CLIENT_NS.equals(ns);
	}

	/** At the iq start tag; reads to its end tag, whatever a provider did with the parser. */
	private IQ parseIQ(XmlPullParser p) throws Exception {
		String id = attr(p, "id"), to = attr(p, "to"), from = attr(p, "from");
		IQ.Type type = IQ.Type.fromString(attr(p, "type"));
		int depth = p.getDepth();
		IQ iq = null;
		XMPPError error = null;
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			if (ev == XmlPullParser.END_DOCUMENT) throw new EOFException();
			if (ev != XmlPullParser.START_TAG || p.getDepth() != depth + 1) continue;
			String name = p.getName(), ns = p.getNamespace();
			Object provider = ProviderManager.getInstance().getIQProvider(name, ns);
			if ("error".equals(name) && isClientNs(ns)) {
				error = parseError(p);
			} else if (iq != null) {
				skip(p);
			} else if ("query".equals(name) && Roster.NAMESPACE.equals(ns)) {
				iq = parseRoster(p);
			} else if (provider instanceof IQProvider) {
				try {
					iq = ((IQProvider) provider).parseIQ(p);
				} catch (Exception e) {
					System.err.println("Smack: IQ provider for " + name + " " + ns + " failed: " + e);
				}
				if (iq == null) iq = new RawIQ(null);
			} else {
				iq = new RawIQ(readXml(p));
			}
			if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth) break;
		}
		if (iq == null) iq = new RawIQ(null);
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		if (error != null) iq.setError(error);
		return iq;
	}

	private static Roster.RosterIQ parseRoster(XmlPullParser p) throws Exception {
		Roster.RosterIQ r = new Roster.RosterIQ();
		int depth = p.getDepth();
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			// Only jid, name and head_pic are read from each item; Smack's roster parser also
			// reads the item's subscription, ask and groups.
			if (ev == XmlPullParser.START_TAG && "item".equals(p.getName()) && attr(p, "jid") != null) {
				r.items.add(new RosterEntry(parseBareAddress(attr(p, "jid")), attr(p, "name"), attr(p, "head_pic")));
			}
		}
		return r;
	}

	private static XMPPError parseError(XmlPullParser p) throws Exception {
		int code = 0;
		try {
			if (attr(p, "code") != null) code = Integer.parseInt(attr(p, "code").trim());
		} catch (NumberFormatException ignored) {
		}
		String type = attr(p, "type"), condition = null, text = null;
		int depth = p.getDepth();
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && p.getDepth() == depth + 1) {
				if ("text".equals(p.getName())) text = p.nextText();
				else if (condition == null && XMPPError.NAMESPACE.equals(p.getNamespace())) condition = p.getName();
			} else if (ev == XmlPullParser.TEXT && p.getDepth() == depth && text == null && !p.getText().trim().isEmpty()) {
				text = p.getText().trim();
			}
		}
		return new XMPPError(code, type, condition, text);
	}

	/** Message or presence children: body/show, error, properties, extensions (providers, else kept whole). */
	private Packet parseStanza(XmlPullParser p, Packet packet) throws Exception {
		packet.setPacketID(attr(p, "id"));
		packet.setTo(attr(p, "to"));
		packet.setFrom(attr(p, "from"));
		int depth = p.getDepth();
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			if (ev == XmlPullParser.END_DOCUMENT) throw new EOFException();
			if (ev != XmlPullParser.START_TAG || p.getDepth() != depth + 1) continue;
			String name = p.getName(), ns = p.getNamespace();
			if (isClientNs(ns) && "error".equals(name)) {
				packet.setError(parseError(p));
			} else if (isClientNs(ns) && packet instanceof Message && "body".equals(name)) {
				String body = p.nextText();
				if (((Message) packet).getBody() == null) ((Message) packet).setBody(body);
			} else if (isClientNs(ns) && packet instanceof Presence && "show".equals(name)) {
				try {
					((Presence) packet).setMode(Presence.Mode.valueOf(p.nextText().trim()));
				} catch (IllegalArgumentException ignored) {
				}
			} else if (isClientNs(ns)) {
				// These children are passed over, so no subject or thread is set on a message and
				// no status or priority on a presence; Smack reads all four into the packet.
				skip(p); // subject, thread, status, priority
			} else if ("properties".equals(name) && Packet.PROPERTIES_NAMESPACE.equals(ns)) {
				parseProperties(p, packet);
			} else {
				if (packet instanceof Message && "delay".equals(name) && DELAY_NS.equals(ns)) {
					Calendar stamp = parseStamp(attr(p, "stamp"));
					if (stamp != null) ((Message) packet).setDelay(new Message.Delay(stamp));
				}
				packet.addExtension(parseExtension(p));
			}
			if (p.getEventType() == XmlPullParser.END_TAG && p.getDepth() == depth) break;
		}
		return packet;
	}

	private static PacketExtension parseExtension(XmlPullParser p) throws Exception {
		String name = p.getName(), ns = p.getNamespace();
		Object provider = ProviderManager.getInstance().getExtensionProvider(name, ns);
		if (provider instanceof PacketExtensionProvider) {
			try {
				return ((PacketExtensionProvider) provider).parseExtension(p);
			} catch (Exception e) {
				System.err.println("Smack: extension provider for " + name + " " + ns + " failed: " + e);
				return null;
			}
		}
		return new RawExtension(name, ns, readXml(p));
	}

	private static void parseProperties(XmlPullParser p, Packet packet) throws Exception {
		int depth = p.getDepth();
		String name = null, type = null, value = null;
		for (int ev = p.next(); !(ev == XmlPullParser.END_TAG && p.getDepth() == depth); ev = p.next()) {
			if (ev == XmlPullParser.START_TAG && "name".equals(p.getName())) {
				name = p.nextText();
			} else if (ev == XmlPullParser.START_TAG && "value".equals(p.getName())) {
				type = attr(p, "type");
				value = p.nextText();
			} else if (ev == XmlPullParser.END_TAG && "property".equals(p.getName())) {
				if (name != null && value != null) packet.setProperty(name, decodeValue(type, value));
				name = type = value = null;
			}
		}
	}

	private static Object decodeValue(String type, String value) {
		try {
			switch (type == null ? "string" : type) {
				case "integer": return Integer.valueOf(value.trim());
				case "long": return Long.valueOf(value.trim());
				case "float": return Float.valueOf(value.trim());
				case "double": return Double.valueOf(value.trim());
				case "boolean": return Boolean.valueOf(value.trim());
				// Any other type comes back as the raw text; Smack decodes and deserialises values
				// of type java-object.
				default: return value;
			}
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** XEP-0082 date-time (offset or Z, optional fraction), else legacy yyyyMMddTHH:mm:ss in UTC; null when unreadable. */
	private static Calendar parseStamp(String stamp) {
		if (stamp == null) return null;
		long millis;
		try {
			millis = OffsetDateTime.parse(stamp.trim()).toInstant().toEpochMilli();
		} catch (Exception e) {
			try {
				millis = LocalDateTime.parse(stamp.trim(), DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (Exception e2) {
				return null;
			}
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		return c;
	}

	/** Re-serialises the element at the parser (attributes, children, escaped text), leaving the parser on its end tag. */
	private static String readXml(XmlPullParser p) throws Exception {
		StringBuilder sb = new StringBuilder();
		Deque<String> nsStack = new ArrayDeque<>();
		int depth = p.getDepth();
		for (int ev = p.getEventType();; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				String ns = p.getNamespace() == null ? "" : p.getNamespace();
				sb.append('<').append(p.getName());
				if (nsStack.isEmpty() ? !ns.isEmpty() : !ns.equals(nsStack.peek())) sb.append(" xmlns='").append(escapeForXML(ns)).append('\'');
				for (int i = 0; i < p.getAttributeCount(); i++) {
					String prefix = p.getAttributePrefix(i), ans = p.getAttributeNamespace(i);
					if (prefix != null && !prefix.isEmpty()) {
						if (!"xml".equals(prefix)) sb.append(" xmlns:").append(prefix).append("='").append(escapeForXML(ans)).append('\'');
						sb.append(' ').append(prefix).append(':');
					} else {
						sb.append(' ');
					}
					sb.append(p.getAttributeName(i)).append("='").append(escapeForXML(p.getAttributeValue(i))).append('\'');
				}
				sb.append('>');
				nsStack.push(ns);
			} else if (ev == XmlPullParser.TEXT) {
				sb.append(escapeForXML(p.getText()));
			} else if (ev == XmlPullParser.END_TAG) {
				nsStack.pop();
				sb.append("</").append(p.getName()).append('>');
				if (p.getDepth() == depth) return sb.toString();
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new EOFException();
			}
		}
	}
}
