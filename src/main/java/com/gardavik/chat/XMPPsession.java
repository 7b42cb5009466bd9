/*
 * Manages one chat session over an XMPP connection built with Smack. Login runs on a background
 * thread, registers the custom packet providers, attaches the listeners, then starts keep-alive
 * timers, offline polling and the group and roster refresh. A heartbeat sends server pings and
 * rebuilds the connection when it is gone, unauthenticated or silent for 45 seconds. Incoming
 * messages pass from vtcPacketListener through saveInMessage to the chat or control handlers,
 * which write to the local database and fire the registered callbacks. Group operations send
 * custom IQs to the group service and match each reply by packet ID with a one-shot listener. The
 * shared volatile xmpp field can be nulled from several threads, so most methods check or copy it
 * first.
 */
package com.gardavik.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ChatApi;
import com.gardavik.api.ChatFriend;
import com.gardavik.api.ChatGroup;
import com.gardavik.api.ChatGroupMember;
import com.gardavik.api.ChatMessage;
import com.gardavik.api.ChatRawMessage;
import com.gardavik.api.LiveSession;
import com.gardavik.api.VtcReceiver;
import com.gardavik.util.paser.iq.BaseHimArraySetIQ;
import com.gardavik.util.paser.iq.BaseHimSetIQ;
import com.gardavik.util.paser.iq.HIMIQErrorParser;
import com.gardavik.util.paser.iq.HimIQ;
import com.gardavik.util.paser.iq.PingIQ;
import com.gardavik.util.paser.iq.model.group.HIMGroup;
import com.gardavik.util.paser.iq.model.group.HIMGroupJoin;
import com.gardavik.util.paser.iq.model.group.HIMGroupMember;
import com.gardavik.util.paser.iq.provider.HimAddFirendIQProvider;
import com.gardavik.util.paser.iq.provider.HimCreateGroupIQProvider;
import com.gardavik.util.paser.iq.provider.HimCreateGroupMembersIQProvider;
import com.gardavik.util.paser.iq.provider.HimDelGroupIQProvider;
import com.gardavik.util.paser.iq.provider.HimDelGroupMemberIQProvider;
import com.gardavik.util.paser.iq.provider.HimIQReplyProvider;
import com.gardavik.util.paser.iq.provider.HimJoinGroupIQProvider;
import com.gardavik.util.paser.iq.provider.HimSearchGroupIQProvider;
import com.gardavik.util.paser.iq.provider.HimSearchGroupMemberIQProvider;
import com.gardavik.util.paser.iq.provider.HimUpdateGroupIQProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

public class XMPPsession {
	private static final String TAG = "CHATSMK";
	/**
	 * The group service address is this prefix, a dot and xmppDomain. onPresence and onIQ also
	 * test whether a sender address contains this prefix to tell group traffic from ordinary
	 * traffic.
	 */
	protected static String GROUPCHAT_DOMAIN = "himgroupchat";
	/**
	 * Port handed to ConnectionConfiguration in connectAndLogin, together with api.host.
	 */
	public static int XMPP_PORT = 5222;
	/**
	 * Set from the server's service name only after a login succeeds. Every group service address
	 * and every suffix below is built from it.
	 */
	protected String xmppDomain;
	private ChatApi api;
	private AlarmManager am;
	/**
	 * The live connection, or null when there is none. Each login replaces it, and logout,
	 * heartbeat and the connection listener's close set it to null. Code on other threads
	 * therefore reads it once into a local before using it.
	 */
	protected volatile XMPPConnection xmpp;
	/**
	 * Marks a connectAndLogin in progress. login sets it, and heartbeat reads it to skip a ping or
	 * reconnect while a login is running.
	 */
	private Boolean during_login = false;
	private String xmppSuffix;
	private String groupchatSuffix;

	public XMPPsession(ChatApi api) {
		this.api = api;
	}

	/**
	 * Receives the LOGIN_XMPP_OK, LOGIN_XMPP_CLOSED and LOGIN_XMPP_CONFLICT statuses from
	 * connectAndLogin and the connection listener.
	 */
	private ChatApi.LoginCallback cbLogin = null;

	public void setLoginCallback(ChatApi.LoginCallback callback) {
		this.cbLogin = callback;
	}

	/**
	 * Gets the incoming messages that handleVtcMessage or handleVtcControlMessage did not consume,
	 * in their raw stored form.
	 */
	private ChatApi.RawMessageCallback cbRawMessage = null;

	public void setRawMessageCallback(ChatApi.RawMessageCallback callback) {
		this.cbRawMessage = callback;
	}

	/**
	 * Gets each chat message stored by handleVtcMessage, after its database id has been set.
	 */
	protected ChatApi.MessageCallback cbMessage = null;

	public void setMessageCallback(ChatApi.MessageCallback callback) {
		this.cbMessage = callback;
	}

	/**
	 * Gets group notices, system messages, friend and group requests, and live video events parsed
	 * from incoming packets.
	 */
	protected ChatApi.NoticeCallback cbNotice = null;

	public void setNoticeCallback(ChatApi.NoticeCallback callback) {
		this.cbNotice = callback;
	}

	/**
	 * Told by notifyRosterChanged whether roster entries or presence changed.
	 */
	private ChatApi.RosterCallback cbRoster = null;

	public void setRosterCallback(ChatApi.RosterCallback callback) {
		this.cbRoster = callback;
	}
	/**
	 * Asked through isAllowed before every login after the first one; a false answer stops that
	 * login.
	 */
	private ChatApi.ReConnectCallback cbReConnect = null;

	public void setReConnectCallback(ChatApi.ReConnectCallback callback) {
		this.cbReConnect = callback;
	}

	/**
	 * With a null group, asks the server for every group of this user and replaces the local group
	 * table. With a name, fetches that group and updates its row. The callback runs on the thread
	 * that delivers the reply, not on the caller's thread.
	 */
	public void searchGroup(final String group,
			final BaseApi.OperateCallback cb) {
		String myId = api.userId;
		// The user id is needed in the all-groups query, so without it nothing is sent.
		if (null == myId) {
			cb.onFailure("no id");
			return;
		}

		// Stops here with a failure callback when no connection exists, because the request below
		// reads xmpp.
		if (failWithoutConnection(cb)) {
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		if (group != null) {
			params.put("groupName", group + groupchatSuffix);
			android.util.Log.d(TAG, "search groupName=" + group
					+ groupchatSuffix);
		} else {
			params.put("username", myId + xmppSuffix);
			android.util.Log.d(TAG, "search username=" + myId + xmppSuffix);
		}

		HimSearchGroupIQProvider provider = HimSearchGroupIQProvider
				.getInstance();
		// The reply is parsed into HIMGroup objects by the search provider that init registered
		// for this namespace.
		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:group:search", params);

		// The reply must carry the request's packet ID and parse as HimIQ. This keeps several
		// requests in flight from taking each other's answers.
		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Removed first, so the listener handles exactly one reply and no stale listeners
				// pile up on the connection.
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					if (response.getType() == IQ.Type.ERROR) {
						HIMIQErrorParser error = new HIMIQErrorParser()
								.getHIMIQErrorParser(response);
						android.util.Log.d(TAG, "searchGroup:"
								+ error.text);

						// In all-groups mode, "No group found" means the user has no groups. The
						// local table is cleared and success is reported. For a named group the
						// same error is reported as a failure.
						if(error.text.contains("No group found")){
							if (group != null) {
								cb.onFailure(error.text);
							}
							else{
								api.getDbManager().clearGroups();
								cb.onSuccess();
							}
						}else{
							cb.onFailure(error.text);
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						List<HIMGroup> groups = provider.getHIMGroups(response);
						// A single group is merged with updateGroup. The full list is cleared and
						// then inserted, so afterwards the database holds exactly the server's
						// groups.
						if (group != null) {
							for (final HIMGroup group : groups) {
								ChatGroup one = new ChatGroup(
										jid2userid(group.getGroupName()),
										group.getNick(), group.getHeadIcon(),
										group.getOwner(),
										group.getGroupType(),
										group.getMemberCount(),
										group.getCallerAdminFlag());
								api.getDbManager().updateGroup(one);
							}
							cb.onSuccess();
						} else {
							android.util.Log
									.d(TAG, "searchGroup:" + response.toXML());
							api.getDbManager().clearGroups();
							for (final HIMGroup group : groups) {
								ChatGroup one = new ChatGroup(
										jid2userid(group.getGroupName()),
										group.getNick(), group.getHeadIcon(),
										group.getOwner(),
										group.getGroupType(),
										group.getMemberCount(),
										group.getCallerAdminFlag());
								api.getDbManager().insertGroup(one);
							}
							cb.onSuccess();
						}
					}
				}
			}
		};

		// Custom group requests go out as SET IQs addressed to the group service, for example
		// himgroupchat.example.org.
		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);

		// The listener is registered before sending, so a fast reply cannot arrive before anything
		// is waiting for it.
		xmpp.addPacketListener(packetListener, packetFilter);

		// A connection object that has dropped is reconnected before sending. Exceptions from
		// connect or send reach the callback with an xmpp or server prefix.
		if (!xmpp.isConnected()) {
			try {
				xmpp.connect();
				xmpp.sendPacket(requestIQ);
			} catch (XMPPException e) {
				e.printStackTrace();
				if (cb != null) {
					cb.onFailure("xmpp fail: " + e.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cb != null) {
					cb.onFailure("server fail:" + e.getMessage());
				}
			}

		} else {
			xmpp.sendPacket(requestIQ);
		}

	}

	/**
	 * getFriendsFromRoster writes the current roster into the database as a side effect, and that
	 * write is the point of the call. The returned list itself is discarded before the callback is
	 * told which kind of change happened.
	 */
	private void notifyRosterChanged(boolean entries, boolean presence) {
		List<ChatFriend> friends = getFriendsFromRoster();
		friends.clear();
		friends = null;
		if (null != cbRoster) {
			cbRoster.onRosterChanged(entries, presence);
		}
	}

	/**
	 * Repeat period, in seconds, of the wake-up alarm that startKeepAliveProcess schedules.
	 */
	private int mHbInterval = 15;
	/**
	 * Time of the last sign of life from the server: a login, or any IQ from the main domain such
	 * as a ping or ping reply. It is -1 before the first login.
	 */
	protected long lastHbTime = -1;

	/**
	 * With the 15 second ping timer this allows roughly three ping rounds without a server IQ
	 * before heartbeat rebuilds the connection.
	 */
	private static final long HB_RSP_TIMEOUT = 45 * 1000;

	/**
	 * The alarm is set only while am is null, so clearing am here is what makes the new interval
	 * take effect.
	 */
	public void setHbInterval(int sec) {
		mHbInterval = sec;
		android.util.Log.d(TAG, "set xmpp timer to:" + mHbInterval);
		if (null != am) {
			// A running alarm is cancelled so startKeepAliveProcess sets it again with the new interval.
			am.cancel(sender);
			am = null;
		}
		startKeepAliveProcess();
	}

	private PendingIntent sender;

	/**
	 * Runs two independent timers. One is an inexact repeating RTC_WAKEUP alarm that broadcasts
	 * XMPP_HB_ACTION to VtcReceiver and can wake the device. The other is a Handler message every
	 * PING_INTERVAL. Each starts only if it is not already running, so calling this again after
	 * login does not double them.
	 */
	private void startKeepAliveProcess() {
		if (null == am) {
			android.util.Log.d(TAG, "start xmpp timer");
			// Request code 0 with this explicit intent gives the same PendingIntent each time,
			// which lets closeTimer and setHbInterval cancel it.
			Intent alarm = new Intent(api.app, VtcReceiver.class);
			alarm.setAction(VtcReceiver.XMPP_HB_ACTION);
			sender = PendingIntent.getBroadcast(api.app, 0, alarm, 0);

			am = (AlarmManager) api.app.getSystemService(Context.ALARM_SERVICE);
			// The first broadcast is due at once. After that it repeats every mHbInterval*1000 ms,
			// so the default 15 gives 15000 ms, timed loosely by the system.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), mHbInterval * 1000, sender);
		}

		// The flag stops a second chain of MSG_PING messages from starting. Two chains would
		// double the ping rate.
		if (!pingTimerStarted) {
			android.util.Log.d(TAG, "start ping timer");
			pingTimerStarted = true;
			handler.sendEmptyMessageDelayed(MSG_PING, PING_INTERVAL);
		}
	}

	/**
	 * Stops both keep-alive timers. logout calls this after dropping the connection.
	 */
	private void closeTimer() {
		if (null != am) {
			am.cancel(sender);
			am = null;
			android.util.Log.d(TAG, "stop xmpp timer");
		}

		// The flag is cleared as well as the queued message, so a MSG_PING already being handled
		// will not schedule another one.
		pingTimerStarted = false;
		handler.removeMessages(MSG_PING);
	}

	/**
	 * Registers packet parsers in Smack's process-wide ProviderManager. It runs before each new
	 * connection, so incoming receipts, pings and group IQs are parsed into the custom types that
	 * the listeners test with instanceof.
	 */
	private void init() {
		try {
			// Loading the class by name runs its static initialisation before the connection
			// exists. If the class is missing, the error is only printed.
			Class.forName("org.jivesoftware.smackx.ServiceDiscoveryManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("received",
				"urn:xmpp:receipts", new DeliveryReceipt.Provider());
		pm.addExtensionProvider("request",
				"urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

		// Server pings and the replies to this client's pings are parsed by the reply provider,
		// which onIQ then inspects.
		pm.addIQProvider("ping", "urn:xmpp:ping",
				HimIQReplyProvider.getInstance());
		pm.addIQProvider("query", "himgroupchat:member:join",
				HimJoinGroupIQProvider.getInstance());
		pm.addIQProvider("query", "himroster:add",
				HimAddFirendIQProvider.getInstance());
		pm.addIQProvider("query", "himgroupchat:group:search",
				HimSearchGroupIQProvider.getInstance());
	}

	/**
	 * Message codes for handler: a repeating ping, a single heartbeat, and a login request.
	 */
	private static final int MSG_PING = 0;
	private static final int MSG_KEEPALIVE = 1;
	private static final int MSG_LOGIN = 2;
	/**
	 * Period of the Handler-driven ping loop. HB_RSP_TIMEOUT is three times this value.
	 */
	private static final long PING_INTERVAL = 15 * 1000;
	private boolean pingTimerStarted = false;
	/**
	 * Uses the Looper of the thread that creates the session. Each branch only starts a background
	 * thread, so no network work runs on that thread. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// 这里表示你要执行的异步任务
			if (msg.what == MSG_PING) {
				if (pingTimerStarted) {
					asyncHeartbeat();
					// schedule the next ping while the timer is running
					handler.sendEmptyMessageDelayed(MSG_PING, PING_INTERVAL);
				}
			} else if (msg.what == MSG_KEEPALIVE) {
				asyncHeartbeat();
			} else if (msg.what == MSG_LOGIN) {
				asyncLogin();
			}
			// MSG_KEEPALIVE triggers one heartbeat with no repeat, while MSG_PING keeps itself
			// going until closeTimer clears pingTimerStarted.
			return false;
		}
	});

	/**
	 * Queues a login through handler, so callers on any thread start it the same way.
	 */
	public void postLogin() {
		handler.sendEmptyMessage(MSG_LOGIN);
	}

	/**
	 * Does nothing while the current connection is still authenticated. Otherwise the blocking
	 * login runs on a new thread.
	 */
	public void asyncLogin() {
		if (null != xmpp && xmpp.isAuthenticated()) {
			android.util.Log.i(TAG, "xmpp still alive");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				login();
			}
		}).start();
	}

	/**
	 * Lets only one connectAndLogin run through this path at a time. A second call made meanwhile
	 * returns at once instead of waiting.
	 */
	private void login() {

		synchronized (during_login) {
			if (during_login) {
				android.util.Log.e(TAG, "already in login");
				return;
			}
			else {
				during_login = true;
			}
		}

		// Runs on the caller's thread. The flag is cleared after it returns, whether the login
		// succeeded or failed.
		connectAndLogin();

		synchronized (during_login) {
			during_login = false;
		}
	}

	/**
	 * Sends a fire-and-forget HTTP GET to the host's port 9090, for example
	 * ...vtc365service?req=updateToken&userId=u1. The result is only logged, so login never waits
	 * for it or depends on it.
	 */
	private void clearDevToken(final String id) {
		String server = api.host;
		if (null == server) {
			return;
		}

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("req", "updateToken"));
		params.add(new BasicNameValuePair("userId", id));

		// URL-encodes the pairs as UTF-8, so ids with spaces or symbols survive in the query
		// string.
		final String param = URLEncodedUtils.format(params, "UTF-8");
		final String baseUrl = "http://" + server + ":9090/plugins/vtc365/vtc365service";

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 when execute throws, and the request is then logged as failed with that
				// code.
				int re_code = -1;

				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpGet getMethod = new HttpGet(baseUrl + "?" + param);
					android.util.Log.d(TAG, "will call:" + baseUrl + "?" + param);

					HttpResponse response = httpClient.execute(getMethod); // 发起GET请求
					re_code = response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Each call builds its own client and shuts down its connection manager here,
					// whether or not the request worked.
					httpClient.getConnectionManager().shutdown();
				}

				if (200 == re_code) {
					android.util.Log.d(TAG, "clearDevToken ok");
				} else {
					android.util.Log.e(TAG, "clearDevToken failed:" + re_code);
				}
			}
		}).start();

	}

	/**
	 * Builds a new connection, logs in, attaches every listener, then starts the post-login work
	 * in order: keep-alive timers, offline polling, group presence, the group list and the roster.
	 * Any failure reports LOGIN_XMPP_CLOSED and leaves xmpp null, so isAvailable is false and the
	 * next heartbeat tries again.
	 */
	private void connectAndLogin() {
		if (null == api.userId) {
			android.util.Log.e(TAG, "no userId, skip login");
			return;
		}

		String userId = api.userId;
		String savedPassword = api.password;
		// When no password is stored, this fixed string is sent as the password instead.
		String passwordString = savedPassword != null ? savedPassword
				: "THIRDPARTYLOGIN";

		if (userId == null || passwordString == null) {
			android.util.Log.e(TAG, "xmpp stop login as no info");
			return;
		}

		// The lock is on the class, so connection building is serialised across every session
		// instance and not only within this one.
		synchronized (XMPPsession.class) {
			// The first login always proceeds. It sets api.reconnect, and every later attempt must
			// pass cbReConnect.isAllowed when that callback is set.
			if (api.reconnect) {
				if (cbReConnect != null && !cbReConnect.isAllowed()) {
					android.util.Log.e(TAG, "not allowed");
					return;
				}
			}
			api.reconnect = true;

			ConnectionConfiguration connConfig = new ConnectionConfiguration(
					api.host, XMPP_PORT
			);

			// API 14 and later read the system CA store. Older devices read a BKS file from the
			// javax.net.ssl.trustStore property or from java.home/etc/security/cacerts.bks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				connConfig.setTruststoreType("AndroidCAStore");
				connConfig.setTruststorePassword(null);
				connConfig.setTruststorePath(null);
			} else {
				connConfig.setTruststoreType("BKS");
				String path = System.getProperty("javax.net.ssl.trustStore");
				if (path == null)
					path = System.getProperty("java.home") + File.separator
							+ "etc" + File.separator + "security"
							+ File.separator + "cacerts.bks";
				connConfig.setTruststorePath(path);
			}

			// no reconnect here as we have custom one
			connConfig.setReconnectionAllowed(false);
			// SASL authentication is turned off and stream compression is requested for this
			// connection.
			connConfig.setSASLAuthenticationEnabled(false);
			connConfig.setCompressionEnabled(true);

			// Providers must be registered before the connection starts reading, or early replies
			// would not parse into HimIQ.
			init();

			xmpp = new XMPPConnection(connConfig);
			// A partial wake lock keeps the CPU awake through connect and login so the handshake
			// is not cut off by sleep. The finally block below releases it on every path.
			PowerManager.WakeLock wakeLock = null;
			try {
				PowerManager pm = (PowerManager) api.app.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"login lock");
				wakeLock.acquire();

				xmpp.connect();
				android.util.Log.d(TAG, "xmpp connected");

				android.util.Log.d(TAG, "user=" + userId);
				// Blocks until the server accepts or rejects the login. A rejection throws
				// XMPPException and is handled below.
				xmpp.login(userId, passwordString);
				android.util.Log.d(TAG, "xmpp logined in");
				// Stamping the time here keeps the next heartbeat from treating the fresh
				// connection as timed out.
				lastHbTime = System.currentTimeMillis();

				// Listeners are attached to the new connection object. Older connections had
				// theirs removed when they were dropped.
				xmpp.addConnectionListener(xmppConnLis);
				DeliveryReceiptManager.getInstanceFor(xmpp).enableAutoReceipts();
				DeliveryReceiptManager.getInstanceFor(xmpp)
						.addReceiptReceivedListener(receiptLis);
				xmpp.getRoster().addRosterListener(rosterLis);

				// Every Message packet goes to messageLis. noticeFilter sees every other packet
				// too, and its accept method is where presence and IQ handling happens.
				PacketFilter filter = new PacketTypeFilter(
						org.jivesoftware.smack.packet.Message.class);
				android.util.Log.d("xmpp", "message listerner added");
				xmpp.addPacketListener(messageLis, filter);
				xmpp.addPacketListener(noticeListener, noticeFilter);
				// The suffixes depend on the server's service name, so group operations work only
				// after this point.
				xmppDomain = xmpp.getServiceName();
				xmppSuffix = "@" + xmppDomain;
				groupchatSuffix = "@" + GROUPCHAT_DOMAIN + "." + xmppDomain;

				// LOGIN_XMPP_OK is reported before the post-login requests, so the callback fires
				// even if a later step throws.
				if (null != cbLogin) {
					cbLogin.onStatus(ChatApi.LOGIN_XMPP_OK);
				}

				// Runs in the background, so a slow HTTP server does not hold up the rest of the
				// login.
				clearDevToken(userId);

				// Started only now, so pings never go out before a login has succeeded.
				startKeepAliveProcess();

				// Starts a fresh round of offline polling for each login.
				getOffLineMessage();

				/* 登录之后。立即presence群消息 */
				presenceGroup();

				/* 登录之后，请求群信息 */
				BaseApi.OperateCallback dummyCb = new BaseApi.OperateCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String msg) {
					}
				};
				// Queries with a null group so the local group table is rebuilt. The callback is
				// empty because nothing waits on this result.
				searchGroup(null, dummyCb);

				refreshFriends();
			} catch (XMPPException e) {
				android.util.Log.d(TAG, e.getMessage());
				if (null != cbLogin) {
					cbLogin.onStatus(ChatApi.LOGIN_XMPP_CLOSED);
				}
				if (xmpp != null) {
					xmpp.disconnect();
				}
				// Clearing the field makes isAvailable false and makes the next heartbeat attempt
				// a new login.
				xmpp = null;
			} catch (Exception e) {
				android.util.Log.e(TAG, e.toString());
				if (null != cbLogin) {
					cbLogin.onStatus(ChatApi.LOGIN_XMPP_CLOSED);
				}
				if (xmpp != null) {
					xmpp.disconnect();
				}
				xmpp = null;
			} finally {
				android.util.Log.i("xmpp", "will release lock");
				// 释放登录waklock
				if (wakeLock != null && wakeLock.isHeld()) {
					android.util.Log.i("xmpp", "relased");
					wakeLock.release();
				}
			}
		} // synchronized to XMPPsession.class
	}

	/**
	 * The offline polling timer. Each login replaces it, and the task cancels it after its last
	 * run.
	 */
	private Timer timer = null;
	/**
	 * Counts down the remaining offline polls. It is reset to 6 on each login.
	 */
	private int offlinePollsLeft;

	/**
	 * Cancels any earlier round, then polls six times: about 1, 11, 21, 31, 41 and 51 seconds
	 * after login. The task then cancels the timer itself.
	 */
	private void getOffLineMessage() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		offlinePollsLeft = 6;
		// scheduleAtFixedRate keeps the 10 second spacing even when a request is slow, as long as
		// runs do not overlap.
		timer.scheduleAtFixedRate(new OfflineMessageTask(), 1000, 10000);

	}

	/**
	 * Asks the HTTP service for offline messages of the current user. Only the first line of a 200
	 * response is printed, and nothing from it is stored or handed to a callback.
	 */
	class OfflineMessageTask extends TimerTask {
		@Override
		public void run() {
			String url = "http://" + api.host
					+ ":9090/plugins/vtc365/vtc365service?req=getOffLineMes&username=";
			HttpGet getMethod = new HttpGet(url + api.userId);
			System.out.println("get offlinemessage from:" + url + api.userId);
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse response = httpClient.execute(getMethod); // 发起GET请求
				// Any status other than 200 only prints a failure, but the run still counts toward
				// the six.
				if (200 == response.getStatusLine().getStatusCode()) {
					InputStream is = response.getEntity().getContent();
					System.out.println("get offlinemessage success"
							+ new BufferedReader(new InputStreamReader(is))
									.readLine());
				} else {
					System.out.println("get offlinemessage fail");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			// Decremented on failed runs as well, so polling always stops after six runs.
			offlinePollsLeft--;

			// Also checks timer for null, so a poll that overlaps a new login's reset does not
			// cancel the wrong timer.
			if (offlinePollsLeft <= 0 && timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Disconnects, detaches the connection listener, clears xmpp and stops both keep-alive timers.
	 * A later postLogin starts over from scratch.
	 */
	public void logout() {
		android.util.Log.d(TAG, "XMPP logout");
		if (xmpp != null) {
			if (xmpp.isConnected()) {
				xmpp.disconnect();
			}
		}

		// Checked again because disconnect can trigger the connection listener, which may already
		// have set xmpp to null.
		if (xmpp != null) {
			xmpp.removeConnectionListener(xmppConnLis);
			xmpp = null;
		}

		// Without this, the alarm and the ping loop would keep running heartbeats, and with xmpp
		// null each heartbeat would log in again.
		closeTimer();
	}

	/**
	 * Queues a single heartbeat on handler. Callers that are not on the Looper thread use this
	 * instead of calling asyncHeartbeat directly.
	 */
	public void postHeartbeat() {
		handler.sendEmptyMessage(MSG_KEEPALIVE);
	}

	/**
	 * With no network the heartbeat is skipped rather than left to fail and trigger a reconnect.
	 */
	public void asyncHeartbeat() {
		if(api.isNetworkAvailable()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					heartbeat();
				}
			}).start();
		}else{
			android.util.Log.e(TAG, "network is not available, skip");
		}
	}

	/**
	 * Runs on a background thread. It either sends a ping IQ over a healthy connection, or
	 * rebuilds the connection and logs in again on this same thread.
	 */
	private void heartbeat() {
		// A local copy, as the connection listener may null xmpp on its own thread meanwhile.
		XMPPConnection conn = xmpp;
		if (conn != null) {
			if (!conn.isReConnect()) {
				android.util.Log.d(TAG, "do not expect xmpp to reconnect, skip hb");
				return;
			}
		}

		android.util.Log.d(TAG, "do hb with openfire");

		// Skips while another thread is logging in, so a heartbeat never tears down a connection
		// that is still being built.
		synchronized (during_login) {
			if (during_login) {
				android.util.Log.d(TAG, "during login, skip hb");
				return;
			}
		}

		// xmpp is read again because the earlier read may be stale after the checks above.
		long now = System.currentTimeMillis();
		conn = xmpp;
		// Any one condition forces a reconnect: no connection, disconnected, not authenticated, or
		// no server IQ for 45 seconds. For example, lastHbTime 100000 and now 146000 give 46000,
		// which is at least 45000, so it reconnects.
		if (conn == null || !conn.isConnected()
				|| !conn.isAuthenticated()
				|| (now - lastHbTime) >= HB_RSP_TIMEOUT) {

			android.util.Log.d(TAG, "reconnect:" + xmpp + "," + now + ","
					+ lastHbTime);
			try {
				if (xmpp != null && xmpp.isConnected()) {
					xmpp.disconnect();
				}

				if (xmpp != null) {
					xmpp.removeConnectionListener(xmppConnLis);
					xmpp = null;
				}
			} catch (Exception e) {
				xmpp = null;
				e.printStackTrace();
			}

			// Runs connectAndLogin synchronously on this thread, guarded by the same during_login
			// flag.
			login();

			// Set only when the login left a connection. After a failure the old stamp stays, so
			// the next heartbeat tries again.
			if (null != xmpp) {
				lastHbTime = now;
			}
		} else {
			// The server's reply arrives as an IQ from the domain, and noticeFilter's onIQ
			// refreshes lastHbTime from it. That refresh is what keeps this branch from
			// reconnecting.
			PingIQ iq = new PingIQ(conn.getServiceName());
			iq.setFrom(conn.getUser());

			android.util.Log.d(TAG, "will send ping for hb");
			try {
				conn.sendPacket(iq);
			} catch (Exception e) {
				android.util.Log.e(TAG, "sendPacket failed");
			}
		}
	}

	/** With no connection, tells cb so and returns true. */
	private boolean failWithoutConnection(BaseApi.OperateCallback cb) {
		if (xmpp != null) {
			return false;
		}
		if (cb != null) {
			cb.onFailure("no xmpp connection");
		}
		return true;
	}

	/** A request's listener goes once its one answer has come. */
	private void removeRequestListener(PacketListener listener) {
		XMPPConnection conn = xmpp;
		if (conn != null) {
			conn.removePacketListener(listener);
		}
	}

	/**
	 * Returns true only when the packet was handed to the connection, and false when there is no
	 * connection or it is disconnected.
	 */
	private boolean sendXmpp(org.jivesoftware.smack.packet.Message msg) {
		if (xmpp == null)
			return false;

		msg.setFrom(xmpp.getUser());
		if (xmpp.isConnected()) {
			xmpp.sendPacket(msg);
			return true;
		} else {
			return false;
		}
	}

	private String makeJID(String id, boolean isGroup) {
		String jid;
		if (id.lastIndexOf("@") >= 0) {
			jid = id;
		} else {
			if (isGroup) {
				jid = id + groupchatSuffix;
			} else {
				jid = id + xmppSuffix;
			}
		}

		return jid;
	}

	/**
	 * Sends a message of the control type with the given text as body, outside the chat manager.
	 * xmpp must be non-null when this is called; sendMessage checks that before calling it.
	 */
	boolean sendControlMessage(String jid, String text,
			Map<String, String> properties) {
		if (xmpp.isConnected()) {
			try {
				org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
						jid, org.jivesoftware.smack.packet.Message.Type.control);
				msg.setBody(text);

				// Property values are stored by key, so a "type" entry in properties replaces this
				// default.
				msg.setProperty("type", "webrtc");
				msg.setFrom(xmpp.getUser());

				// Entries with null values are logged and left out of the packet.
				Set<Map.Entry<String, String>> pairs = properties.entrySet();
				for (Map.Entry<String, String> pair : pairs) {
					if (null != pair.getValue()) {
						msg.setProperty(pair.getKey(), pair.getValue());
					} else {
						android.util.Log.d(TAG, "invalid value:" + pair.getKey());
					}
				}

				xmpp.sendPacket(msg);
				return true;
			}
			catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}

	}

	public enum VtcMessageType {
		CHAT_TYPE, CONTROL_TYPE
	}

	/**
	 * Needs a live, logged-in connection. The target id is turned into a JID, then the message
	 * goes either to sendControlMessage or through a chat with every non-null property attached.
	 */
	public boolean sendMessage(VtcMessageType message_type, String to,
			String body, boolean isGroup, Map<String, String> properties) {

		if (xmpp == null) {
			android.util.Log.e(TAG, "sendMessage failed due to no connection");
			return false;
		}

		// getUser returns null until the connection is logged in, and every packet's from field is
		// taken from it.
		if (xmpp.getUser() == null) {
			android.util.Log.e(TAG, "sendMessage failed due to getUser fail");
			return false;
		}

		// isGroup only decides which suffix a bare id gets. An id that contains "@" is sent as
		// given.
		String jid = makeJID(to, isGroup);
		android.util.Log.d(TAG, "tojid=" + jid);

		// Control messages are not saved here. Only the chat path records the outgoing message.
		if (VtcMessageType.CONTROL_TYPE == message_type) {
			return sendControlMessage(jid, body, properties);
		} else {
			// Creates a chat with no message listener, because replies arrive through messageLis.
			Chat chat = xmpp.getChatManager().createChat(jid, null);
			if (chat != null) {
				try {
					org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();

					msg.setFrom(xmpp.getUser());
					msg.setTo(jid);
					msg.setBody(body);

					// Values that are null are logged and left out, in the same way as
					// sendControlMessage.
					Set<Map.Entry<String, String>> pairs = properties.entrySet();
					for (Map.Entry<String, String> pair : pairs) {

						if (null != pair.getValue()) {
							msg.setProperty(pair.getKey(), pair.getValue());
						} else {
							android.util.Log.d(TAG, "invalid value, " + pair.getKey());
						}
					}

					// The same properties are kept as JSON with the stored record, in the shape
					// incoming messages are stored.
					JSONObject json = new JSONObject(properties);

					String id = chat.sendMessage(msg, true);
					// Stores a raw outgoing record with the id the chat returned. The typed
					// sendMessage and forwardMessage also store their own ChatMessage after this
					// returns true.
					saveOutMessage(ChatApi.MESSAGE_STATE_SEND_SUCCESS, isGroup,
							api.userId, jid2userid(to), body, id,
							System.currentTimeMillis(), json.toString());
					return true;
				} catch (XMPPException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Stores a typed outgoing message, then points the conversation with the recipient at the new
	 * row, using the given nick and head icon for that conversation.
	 */
	public void saveOutMessage(int type, int status, boolean isGroup,
			String from, String to, String body, String msgId, long timestamp,
			String nick, String headIcon, double lng, double lat) {
		ChatMessage msg = new ChatMessage(type, status, isGroup ? 1 : 0,
				jid2userid(from), jid2userid(to), timestamp, msgId, body, null,
				null, lng, lat);
		// The row id returned here links the conversation to its latest message.
		long dbid = api.getDbManager().saveMessage(msg);
		api.getDbManager().updateSessionForOutgoing(jid2userid(to), dbid,
				isGroup, nick, headIcon);
	}
	
	/**
	 * Used when a message is resent. It loads the stored row by id and sets the new status. It
	 * returns false when no row has that id, and otherwise whatever the database update returns.
	 */
	private boolean updateOutMessage(int id, int type, int status, boolean isGroup,
			String from, String to, String body, String msgId, long timestamp,
			String nick, String headIcon, double lng, double lat) {
		ChatMessage msg = api.getDbManager().loadMessage(id);
		if(msg!=null){
			msg.setStatus(status);
			// Only non-text rows get the new body, which for file messages holds the freshly
			// uploaded URL in place of the empty one.
			if(type!=ChatApi.MESSAGE_TYPE_TEXT){
				msg.setBody(body);
			}
		return api.getDbManager().updateMessage(msg);
		}
		return false;
	}

	/**
	 * Asks the server for the roster again. The result arrives later through rosterLis, which
	 * stores the friends and notifies cbRoster.
	 */
	public void refreshFriends() {
		if (xmpp == null) {
			return;
		}
		
		if (xmpp.getRoster() != null) {
			xmpp.getRoster().reload();
		}
	}

	/**
	 * Reduces the roster presence text to one of unavailable, available, away, busy or dnd. Text
	 * starting with "un" is unavailable. "available: away" is cut after ": " to "away". "xa" maps
	 * to busy, and any other mode maps to available.
	 */
	public String getStatus(String userId) {
		String status;

		if (xmpp == null) {
			status = "unavailable";
		} else {
			Roster roster = xmpp.getRoster();
			if (roster != null) {
				Presence pre = roster.getPresence(userId);
				if (pre != null) {
					String presence = pre.toString();
					// Text of 10 characters or fewer, such as plain "available", skips the mode
					// parsing and counts as available.
					if (presence == null
							|| presence.substring(0, 2).equals("un"))
						status = "unavailable";
					else if (presence.length() > 10) {
						// pos+2 skips the colon and the space after it, so "available: dnd" yields
						// "dnd".
						int pos = presence.lastIndexOf(":");
						String mode = presence.substring(pos + 2);
						if (mode.trim().equals("xa"))
							status = "busy";
						else if (mode.trim().equals("away"))
							status = "away";
						else if (mode.trim().equals("dnd"))
							status = "dnd";
						else
							status = "available";
					} else {
						status = "available";
					}
				} else {
					status = "unavailable";
				}
			} else {
				status = "unavailable";
			}
		}

		return status;
	}

	/**
	 * Without a connection or roster, returns friends from the database. Otherwise it builds the
	 * list from roster entries, looking up each entry's status, and overwrites the database copy
	 * with it.
	 */
	public List<ChatFriend> getFriendsFromRoster() {
		if (xmpp == null) {
			return api.getFriendsFromDb();
		}

		List<ChatFriend> friends = new ArrayList<ChatFriend>();
		if (xmpp.getRoster() == null) {
			return api.getFriendsFromDb();
		}

		// Each friend's status comes from getStatus, which looks at roster presence, so calling
		// this costs one lookup per entry.
		Collection<RosterEntry> entries = xmpp.getRoster().getEntries();
		for (RosterEntry entry : entries) {
			ChatFriend friend = new ChatFriend(entry.getUser(),
					entry.getName(), entry.getHead_pic(),
					getStatus(entry.getUser()));
			friends.add(friend);
		}

		// Saving here keeps the database list current for the offline case above.
		api.saveFriendsToDb(friends);
		return friends;
	}

	/**
	 * Reacts to the connection ending. Reconnection is disabled in the configuration, so the two
	 * reconnect callbacks stay empty, and recovery is left to the heartbeat.
	 */
	private class VtcXmppConnListener implements ConnectionListener {
		@Override
		public void connectionClosed() {
			close(ChatApi.LOGIN_XMPP_CLOSED);
		}

		@Override
		public void connectionClosedOnError(Exception exception) {
			// A stream error whose text contains "conflict" is reported as LOGIN_XMPP_CONFLICT.
			// Any other error is reported as LOGIN_XMPP_CLOSED.
			if (exception.toString().contains("conflict")) {
				close(ChatApi.LOGIN_XMPP_CONFLICT);
			} else {
				close(ChatApi.LOGIN_XMPP_CLOSED);
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionFailed(Exception exception) {
			close(ChatApi.LOGIN_XMPP_CLOSED);
		}

		@Override
		public void reconnectionSuccessful() {
		}

		/**
		 * Detaches itself and clears xmpp, so isAvailable turns false and the next heartbeat logs
		 * in again, then reports the status.
		 */
		private void close(int status) {
			android.util.Log.d(TAG, "xmpp conn closed:" + status);
			if (xmpp != null) {
				xmpp.removeConnectionListener(this);
				xmpp = null;
			}

			if (null != cbLogin) {
				cbLogin.onStatus(status);
			}
		}
	}

	private VtcXmppConnListener xmppConnLis = new VtcXmppConnListener();

	/**
	 * Delivery receipts for sent messages are only logged. No message state changes when one
	 * arrives.
	 */
	class ReceiptArrived implements ReceiptReceivedListener {
		@Override
		public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
			android.util.Log.d(TAG, "onReceiptReceived:" + fromJid + "," + toJid + "," + receiptId);
		}
	}

	private ReceiptReceivedListener receiptLis = new ReceiptArrived();

	/**
	 * Every roster change, whether added, updated or deleted entries or a new presence, goes
	 * through notifyRosterChanged. That rewrites the stored friend list and tells cbRoster which
	 * kind of change it was.
	 */
	class vtcRosterListener implements RosterListener {
		@Override
		public void entriesDeleted(Collection<String> addresses) {
			android.util.Log.v(TAG, "ROSTER DELETE");
			notifyRosterChanged(true, false);
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			android.util.Log.v(TAG, "ROSTER UPDATE::" + addresses.size());
			notifyRosterChanged(true, false);
		}

		@Override
		public void presenceChanged(Presence presence) {
			android.util.Log.v(TAG, "PRESENCE LISTENER1::" + presence.getFrom() + " "
					+ presence);
			notifyRosterChanged(false, true);
		}

		@Override
		public void entriesAdded(Collection<String> newFriends) {
			android.util.Log.v(TAG, "ROSTER ADDED");
			notifyRosterChanged(true, false);
		}
	}

	private RosterListener rosterLis = new vtcRosterListener();

	/**
	 * Handles every incoming Message packet. It filters by type, passes any group notice extension
	 * to cbNotice, and gathers the properties into JSON. Messages from blocked users or groups are
	 * dropped, the rest go to saveInMessage, and a delivery receipt is sent when one is requested.
	 */
	class vtcPacketListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			android.util.Log.d(TAG, "process xmpp:" + packet.toXML());
			org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

			// Control messages go to the control handler. Chat and normal messages go to the chat
			// handler. Error and every other type are dropped before anything is stored.
			VtcMessageType message_type = VtcMessageType.CHAT_TYPE;
			if (message.getType() == org.jivesoftware.smack.packet.Message.Type.control) {
				message_type = VtcMessageType.CONTROL_TYPE;
			} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
				android.util.Log.e("xmpp", "got error message");
				return;
			} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.normal
					|| message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
				// text message, handled below
			} else {
				android.util.Log.e("xmpp", "got non-text message: " + message.getType());
				return;
			}

			// Delivery receipts and other body-less packets stop here, so they are never stored as
			// messages.
			if (message.getBody() == null) {
				android.util.Log.d("xmpp", "message body is null, ignore (maybe receipts)");
				return;
			}
			String messagebody = null;
			String jid = packet.getFrom();
			String userid = jid2userid(jid);
			String jidTo = packet.getTo();
			String useridTo = jid2userid(jidTo);

			android.util.Log.d(TAG, "xmpp message from:" + jid);
			messagebody = message.getBody();
			org.jivesoftware.smack.packet.Message.Delay delay = message.getDelay();
			
			try {
				// The notice extension is parsed as XML and the text of its extInfo child is read
				// as JSON. Any of groupName, userName, operator or action that is missing becomes
				// an empty string. Any failure is only printed, and the message is still stored
				// below.
				final PacketExtension extension = message.getExtension("himgroupchat:notice");
				String extInfoJson = null;
				if (null != extension) {
					String extInfoXML = extension.toXML();

					Document document = DocumentHelper.parseText(extInfoXML);
					Element element = document.getRootElement();
					List<Element> elements = element.elements();
					for (Element e : elements) {
						if ("extInfo".equals(e.getName())) {
							extInfoJson = e.getText();
						}
					}
				}
				if (null != extInfoJson) {
					JSONObject jsonObject = new JSONObject(extInfoJson);

					String groupName = "";
					if(jsonObject.has("groupName")) {
						groupName = jsonObject.getString("groupName");
					}
					String userName = "";
					if(jsonObject.has("userName")) {
						userName = jsonObject.getString("userName");
					}
					String operator = "";
					if(jsonObject.has("operator")) {
						operator = jsonObject.getString("operator");
					}
					String action = "";
					if(jsonObject.has("action")) {
						action = jsonObject.getString("action");
					}
					android.util.Log.d("ExtInfo", "groupName=" + groupName + " userName=" + userName + " operator="
							+ operator + " action=" + action);

					cbNotice.onGroupNotice(extInfoJson, groupName, userName, operator, action);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// Every packet property becomes a string entry in this JSON. The handlers later read
			// ttype, nickName, type and the other keys from it.
			Collection<String> keys = message.getPropertyNames();
			Map<String, String> maps = new HashMap<String, String>();
			for (String key : keys) {
				maps.put(key, message.getProperty(key).toString());
			}

			JSONObject json = new JSONObject(maps);
			android.util.Log.d(TAG, "json" + json.toString());

			// Blocking is checked against the group id for group messages and against the sender's
			// id otherwise.
			if (isGroupId(jid)) {
				if (api.isBlockedGroup(userid)) {
					return;
				}
			} else {
				if (api.isBlocked(userid)) {
					return;
				}
			}

			// Status 3 marks incoming messages. The id comes from the "id" property, and the delay
			// is the offline send time in milliseconds, or 0 for a live message.
			saveInMessage(message_type, 3,
					isGroupId(jid), userid, useridTo, messagebody,
					(String) packet.getProperty("id"),
					System.currentTimeMillis(),
					delay == null ? 0 : delay.getSend_time().getTimeInMillis(),
					json.toString());

			// Packets that carry an error get no receipt.
			if (packet.getError() != null) {
				android.util.Log.d("xmpp", "no receipt for error");
				return;
			} else {
				DeliveryReceiptRequest drr = (DeliveryReceiptRequest) packet.getExtension(
								"request", "urn:xmpp:receipts");
				// A receipt request is answered with a normal message to the sender carrying this
				// packet's ID, sent over the receipt manager's connection.
				if (drr != null) {
					Connection connection = DeliveryReceiptManager
							.getInstanceFor(getXmpp()).getWeakRefConnection().get();
					org.jivesoftware.smack.packet.Message ack = new org.jivesoftware.smack.packet.Message(
							packet.getFrom(),
							org.jivesoftware.smack.packet.Message.Type.normal);
					ack.addExtension(new DeliveryReceipt(packet.getPacketID()));
					connection.sendPacket(ack);
				}
			}
		}
	}

	protected boolean isGroupId(String jid) {
		if (groupchatSuffix != null) {
			return jid.contains(groupchatSuffix);
		}
		else {
			return false;
		}
	}
	
	public static String jid2userid(String jid) {
		if (jid == null) {
			return jid;
		}

		// pos > 0 rather than >= 0, so a "/" or "@" at index 0 is left in place.
		int pos = jid.lastIndexOf("/");
		String userid;
		if (pos > 0) {
			userid = jid.substring(0, pos);
		} else {
			userid = jid;
		}

		pos = userid.lastIndexOf("@");
		if (pos > 0) {
			userid = userid.substring(0, pos);
		}

		return userid;
	}

	protected PacketListener messageLis = new vtcPacketListener();

	/**
	 * Stores an outgoing message in raw form, with its properties JSON and a zero delay.
	 * sendMessage uses it for the chat path.
	 */
	private void saveOutMessage(int status, boolean isGroup, String from,
			String to, String body, String msgId, long timestamp,
			String properties) {

		ChatRawMessage msg = new ChatRawMessage(status, isGroup ? 1 : 0,
				jid2userid(from), jid2userid(to), timestamp, 0, msgId, body,
				properties);

		api.getDbManager().saveMessage(msg);
	}

	/**
	 * Returns true when the message was consumed. That means a system notice handed to cbNotice,
	 * or a chat message stored as ChatMessage and handed to cbMessage. False, meaning the
	 * properties are not JSON or have no ttype, makes saveInMessage store it raw instead.
	 */
	boolean handleVtcMessage(ChatRawMessage inmsg) {
		JSONObject json = null;
		try {
			json = new JSONObject(inmsg.getProperties());
		} catch (JSONException e) {
			return false;
		}
		
		String messagebody = inmsg.getBody();
		String jid = inmsg.getFromId();
		String userid = jid2userid(jid);
		String jidTo =inmsg.getToId();
		String useridTo = jid2userid(jidTo);

		// The message type comes from the "ttype" property and stays 0 only if that property is
		// absent.
		int msgtype = 0;
		
		try {
			String type = json.getString("ttype");
			if (type != null) {
				msgtype = Integer.parseInt(type);
			}
		} catch (JSONException e) {
			return false;
		}
		
		// System messages go only to cbNotice with a flag, 0 by default. They are never stored in
		// the message table.
		if (ChatApi.MESSAGE_TYPE_SYSTEM == msgtype) {
			int msgflag = 0;
			try {
				String flag = json.getString("msgflag");
				if (null != flag) {
					msgflag = Integer.parseInt(flag);
				}
			} catch (JSONException e1) {
			} catch (Exception e) {
				android.util.Log.d(TAG, "msgflag is not a valid integer, use default 0");
			}

			if (null != cbNotice) {
				android.util.Log.d(TAG, "系统消息" + messagebody + ",来自" + userid);
				cbNotice.onSystemMessage(userid, messagebody, msgflag);
			}

			return true;
		}

		String nick = null;
		String headIcon = null;
		String gnick = null;
		String ghead = null;
		double lng = 0;
		double lat = 0;
		
		// One try covers every field in this order, so a missing nickName or headIcon leaves all
		// later fields unset. A missing lng also leaves lat at 0.
		try {
			nick = json.getString("nickName");
			headIcon = json.getString("headIcon");
			gnick = jsonGet(json, "gNick");
			ghead = jsonGet(json, "gHead");
			
			String slng =json.getString("lng");
			if(null!=slng){
				lng = Double.parseDouble(slng);
			}
			String slat =json.getString("lat");
			if(null!=slat){
				lat = Double.parseDouble(slat);
			}
		} catch (JSONException e) {
		}

		boolean isGroup = inmsg.getIsGroup() > 0;
		
		// The timestamp is the offline send time when there is one, otherwise the time of arrival.
		// Incoming rows take status 3 and the message id "IN".
		ChatMessage dbmsg = new ChatMessage(msgtype, 3,
				inmsg.getIsGroup(), userid, useridTo, (inmsg.getDelay() != 0 ? inmsg.getDelay() : System.currentTimeMillis()),
				"IN", messagebody, nick, headIcon, lng, lat);
		
		// A group message also records the member who sent it, from senderId, when that property
		// is present.
		if(inmsg.getIsGroup()>0){
			try {
				String senderId = json.getString("senderId");
				dbmsg.setSenderId(senderId);
			} catch (JSONException e) {
			}
		}
		
		// The row id is narrowed to int to match ChatMessage.setId.
		int dbid = (int)api.getDbManager().saveMessage(dbmsg);

		// A group conversation is keyed by the group id and shown with the group nick and head
		// icon. A private one is keyed by the sender and shown with the sender's own profile.
		if (isGroup) {
			api.getDbManager().updateSessionForIncoming(
					jid2userid(userid), dbid, isGroup, gnick, ghead);
		} else {
			api.getDbManager().updateSessionForIncoming(
					jid2userid(userid), dbid, isGroup, nick, headIcon);
		}

		// The id is set only on the object handed to the callback, after the row exists.
		if (null != cbMessage) {
			dbmsg.setId(dbid);
			cbMessage.onMessage(dbmsg);
		}
		
		return true;
	}
	
	/**
	 * Returns null when the key is missing, where getString would throw.
	 */
	String jsonGet(JSONObject obj, String key) {
		try {
			return obj.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Dispatches control messages on their "type" property, returning true when consumed. Control
	 * messages are never stored, so false, meaning no JSON, no type or any webrtc type, only
	 * passes the message on to cbRawMessage.onControlMessage.
	 */
	boolean handleVtcControlMessage(ChatRawMessage inmsg) {
		JSONObject json = null;
		try {
			json = new JSONObject(inmsg.getProperties());
		} catch (JSONException e) {
			return false;
		}

		// Without a type, nothing is consumed and the message goes to the raw control callback.
		String type = jsonGet(json, "type");
		if (null == type) {
			return false;
		}

		// A count_notice is consumed in every case, even when its notice_kind is missing or
		// unknown.
		if (type.equals("count_notice")) {
			String noticeKind = jsonGet(json, "notice_kind");
			if (null == noticeKind) {
				return true;
			}
			// Private message counts are dropped without any callback.
			if (noticeKind.equals("private_message")) {
				return true;
			}

			// add_focus reports incoming friend requests, with the count taken from the message.
			if (noticeKind.equals("add_focus")) {
				String count = jsonGet(json, "count");
				if (count == null) {
					return true;
				}
				// The count must be a decimal integer, for example "2" becomes 2.
				int n_count = Integer.parseInt(count);
				String from = jid2userid(inmsg.getFromId());
				if (null != cbNotice) {
					cbNotice.onFriendRequest(from, ChatApi.ADD_FRIEND_REQUEST, n_count);
				}
			} else if (noticeKind.equals("add_ack")) {
				// accept and deny map to agreed and refused, with a count of 1. Any other action
				// value does nothing.
				String result = jsonGet(json, "action");
				String from = jid2userid(inmsg.getFromId());
				if (null != result) {
					if (result.equals("accept")) {
						if (null != cbNotice) {
							cbNotice.onFriendRequest(from, ChatApi.ADD_FRIEND_AGREED, 1);
						}
					} else if (result.equals("deny")) {
						if (null != cbNotice) {
							cbNotice.onFriendRequest(from, ChatApi.ADD_FRIEND_REFUSED, 1);
						}
					}
				}
			} else if (noticeKind.equals("refuse_count")) {
				// Refusals and removals are reported with a count of 0.
				if (null != cbNotice) {
					cbNotice.onFriendRequest(jid2userid(inmsg.getFromId()),
							ChatApi.ADD_FRIEND_REFUSED, 0);
				}
			} else if (noticeKind.equals("remove_count")) {
				if (null != cbNotice) {
					cbNotice.onFriendRequest(jid2userid(inmsg.getFromId()),
							ChatApi.REMOVE_FRIEND_REQUEST, 0);

				}
			} else if (noticeKind.equals("direct_video")) {

				// direct_video is consumed without a callback whatever its count is.
				String count = jsonGet(json, "count");
				if (count == null) {
					return true;
				}

				if (count.equals("0")) {
					return true;
				}
			}

			// Every notice kind that reaches this point is consumed.
			return true;
		}
		else if (type.equals("liveVideo")) {
			// A LiveSession is built from the properties and passed to cbNotice.onLiveVideo,
			// together with whether it was delivered offline and when it was sent.
			LiveSession session = new LiveSession();
			session.setAuthor(jsonGet(json, "user_name"));
			session.setUserId(jsonGet(json, "user_id"));

			// The session date is the timestamp in milliseconds as decimal text.
			session.setDate(""
					+ (inmsg.getDelay() != 0 ? inmsg.getDelay() : System
							.currentTimeMillis()));

			session.setCallType(jsonGet(json, "calltype"));
			session.setVideoValue(jsonGet(json, "videoValue"));
			String isGroup = "";
			String from = inmsg.getFromId();
			String groupname = jsonGet(json, "groupname");
			// The presence of groupname alone marks the session as a group session, with isGroup
			// set to 1.
			if (groupname != null) {
				isGroup = "1";
				session.setIsGroup(Integer.parseInt(isGroup));
				session.setGroupId(groupname);
			}

			boolean offline = false;
			Calendar offlineSendTime = null;
			// A nonzero delay means offline delivery. The Calendar then carries the original send
			// time.
			if (inmsg.getDelay() != 0) {
				offlineSendTime = Calendar.getInstance();
				offlineSendTime.clear();
				offlineSendTime.setTimeInMillis(inmsg.getDelay());

				if (offlineSendTime != null) {
					offline = true;
				}
			}
			
			// The session's user id is passed first, followed by the whole session object.
			if (null != cbNotice) {
				cbNotice.onLiveVideo(session.getUserId(), session, offline, offlineSendTime);
			}
			
			return true;
		}
		else if (type.equals("liveAck")) {
			if (null != cbNotice) {
				cbNotice.onLiveAck(jsonGet(json, "user_name"), jsonGet(json, "response"));
			}
			
			return true;
		}
		else if (type.equals("channelStop")) {
			if (null != cbNotice) {
				cbNotice.onLiveVideoStop(jsonGet(json, "user_id"));
			}
			
			return true;
		}
		else if (type.equals("liveControl")) {
			return true;
		}
		else if (type.startsWith("webrtc")) {
			// WebRTC signalling is not consumed here, so it reaches cbRawMessage.onControlMessage.
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Builds the standard property set and sends a chat message. On success it stores a typed
	 * outgoing row with an empty message id and updates the conversation. With no connection it
	 * returns false at once.
	 */
	public boolean sendMessage(int type, String to, String body,
			boolean isGroup, String nick, String headIcon, double lng, double lat) {
		if (null == xmpp) {
			android.util.Log.e(TAG, "xmpp not connected");
			return false;
		}

		// Every chat message carries ttype, nickName, headIcon, lng and lat as strings. For a
		// group it also carries gNick, gHead and senderId, which handleVtcMessage on the receiving
		// side reads back.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ttype", "" + type);
		properties.put("nickName", api.baseApi.getMyNick());
		properties.put("headIcon", api.baseApi.getMyPortrait());
		
		// For a group, nick and headIcon describe the group. senderId is this user's full address,
		// including the resource.
		if (isGroup) {
			properties.put("gNick", nick);
			properties.put("gHead", headIcon);
			properties.put("senderId", xmpp.getUser());
		}

		properties.put("lng", ""+lng);
		properties.put("lat", ""+lat);
		
		// Besides the typed row below, this call also stores a raw row for the same message.
		if (sendMessage(VtcMessageType.CHAT_TYPE, to, body, isGroup, properties)) {
			saveOutMessage(type, ChatApi.MESSAGE_STATE_SEND_SUCCESS, isGroup,
					api.baseApi.getMyId(), jid2userid(to), body, "",
					System.currentTimeMillis(), nick, headIcon, lng, lat);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Works like the typed sendMessage when resend is false. When resend is true, it updates the
	 * existing row with that id instead of inserting a new one.
	 */
	public boolean sendMessageOnly(int type, String to, String body,
			boolean isGroup, String nick, String headIcon, double lng, double lat, boolean resend, int id) {
		if (null == xmpp) {
			android.util.Log.e(TAG, "xmpp not connected");
			return false;
		}

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ttype", "" + type);
		properties.put("nickName", api.baseApi.getMyNick());
		properties.put("headIcon", api.baseApi.getMyPortrait());
		
		if (isGroup) {
			properties.put("gNick", nick);
			properties.put("gHead", headIcon);
			properties.put("senderId", xmpp.getUser());
		}

		properties.put("lng", ""+lng);
		properties.put("lat", ""+lat);
		
		// The message is sent only once per call: if the send fails with resend false, the resend
		// branch is skipped because resend is false.
		if (!resend && sendMessage(VtcMessageType.CHAT_TYPE, to, body, isGroup, properties)) {
			saveOutMessage(type, ChatApi.MESSAGE_STATE_SEND_SUCCESS, isGroup,
					api.baseApi.getMyId(), jid2userid(to), body, "",
					System.currentTimeMillis(), nick, headIcon, lng, lat);
			
			return true;
		} else if(resend && sendMessage(VtcMessageType.CHAT_TYPE, to, body,isGroup, properties)){
			return updateOutMessage(id, type, ChatApi.MESSAGE_STATE_SEND_SUCCESS, isGroup, api.baseApi.getMyId(), jid2userid(to), body, "",
					System.currentTimeMillis(), nick, headIcon, lng, lat);
		} else {
			return false;
		}
	}

	/**
	 * Uploads the file first, then sends a chat message whose body refers to the upload. The
	 * result reaches the client callback asynchronously, and nothing is stored when the upload
	 * fails.
	 */
	public void sendFileMessage(final int type, final boolean isGroup, final String to, final String path,
			final int duration, final String nick, final String headIcon, final BaseApi.OperateFileCallback client, final double lng, final double lat, final String address, final double lng_m, final double lat_m) {

		// Images and locations upload as kind 0 and videos as kind 2. Every other type, voice
		// included, uses kind 1.
		int uploadType = 1;
		if(type==ChatApi.MESSAGE_TYPE_IMAGE||type==ChatApi.MESSAGE_TYPE_LOCATION){
			uploadType = 0;
		}else if(type==ChatApi.MESSAGE_TYPE_VIDEO){
			uploadType = 2;
		}

		// The body is built from the upload result. A voice note with URL U, 5 seconds, at path P
		// becomes "U;5;P". A location adds coordinates and address: "U;preview;P;lng;lat;address".
		// Any other type becomes "U;preview;P".
		api.baseApi.uploadFile(uploadType, path, new BaseApi.OperateFileCallback() {
			@Override
			public void onSuccess(Map<String, String> params) {
				String url = params.get("url");
				String preview = params.get("preview");
				// An upload without a URL counts as a send failure.
				if(url != null){
				String body;

				// lng and lat go into the location body, while lng_m and lat_m are sent as the
				// message's own coordinates.
				if(type==ChatApi.MESSAGE_TYPE_VOICE){
					body= url+";"+String.valueOf(duration)+";"+path;
				}else if(type==ChatApi.MESSAGE_TYPE_LOCATION){
					body= url+";"+preview+";"+path+";"+lng+";" +  lat + ";" +address;
				}else{
					body= url+";"+preview+";"+path;
				}
				
				if(sendMessage(type,to, body, isGroup, nick, headIcon, lng_m, lat_m)){
					client.onSuccess(null);
					}else{
						client.onFailure("发送失败");
					}
				}else{
					client.onFailure("发送失败");
				}
			}
			@Override
			public void onFailure(String msg) {
				client.onFailure(msg);
			}
			@Override
			public void onProgress(int position, int total) {
				client.onProgress(position, total);
			}
		});
	}
	
	/**
	 * Same upload and body format as sendFileMessage, but always updates the stored row with this
	 * id through sendMessageOnly with resend set.
	 */
	public boolean sendFileMessageOnly(final int type, final boolean isGroup, final String to, final String path,
			final int duration, final String nick, final String headIcon, final BaseApi.OperateFileCallback client, final double lng, final double lat, final String address, final double lng_m, final double lat_m, final int id) {

		int uploadType = 1;
		if(type==ChatApi.MESSAGE_TYPE_IMAGE||type==ChatApi.MESSAGE_TYPE_LOCATION){
			uploadType = 0;
		}else if(type==ChatApi.MESSAGE_TYPE_VIDEO){
			uploadType = 2;
		}

		api.baseApi.uploadFile(uploadType, path, new BaseApi.OperateFileCallback() {
			@Override
			public void onSuccess(Map<String, String> params) {
				String url = params.get("url");
				String preview = params.get("preview");
				if(url != null){
				String body;

				if(type==ChatApi.MESSAGE_TYPE_VOICE){
					body= url+";"+String.valueOf(duration)+";"+path;
				}else if(type==ChatApi.MESSAGE_TYPE_LOCATION){
					body= url+";"+preview+";"+path+";"+lng+";" +  lat + ";" +address;
				}else{
					body= url+";"+preview+";"+path;
				}
				
				// The send happens in the upload callback, so this result reaches only the client
				// callback.
				if(sendMessageOnly(type,to, body, isGroup, nick, headIcon, lng_m, lat_m, true,id)){
					client.onSuccess(null);
					}else{
						client.onFailure("发送失败");
					}
				}else{
					client.onFailure("发送失败");
				}
			}
			@Override
			public void onFailure(String msg) {
				client.onFailure(msg);
			}
			@Override
			public void onProgress(int position, int total) {
				client.onProgress(position, total);
			}
		});
		// Returns true once the upload has started. Success or failure is reported only through
		// the client callback.
		return true;
	}

	/**
	 * A dbId of 0 or more means a stored message is being resent. A negative dbId means a new
	 * message, which gets a SEND_FAIL row when the upload or the send fails, so it can be retried
	 * later.
	 */
	public void resendFileMessage(final int type, final boolean isGroup, final String to, final String path, final int duration,
			final String nick, final String headIcon, final BaseApi.OperateFileCallback client, final double lng, final double lat, final String address, final double lng_m, final double lat_m, final int dbId) {
		int uploadType = 1;
		if(type==ChatApi.MESSAGE_TYPE_IMAGE||type==ChatApi.MESSAGE_TYPE_LOCATION){
			uploadType = 0;
		}else if(type==ChatApi.MESSAGE_TYPE_VIDEO){
			uploadType = 2;
		}
		api.baseApi.uploadFile(uploadType, path, new BaseApi.OperateFileCallback() {
			@Override
			public void onSuccess(Map<String, String> params) {
				String url = params.get("url");
				String preview = params.get("preview");
				// Stays true unless sendMessageOnly succeeds, so a missing URL and a failed send
				// both lead to the failure row below.
				boolean sendFailed = true; 
				// A successful new send inserts its own row inside sendMessageOnly. A resend only
				// updates the existing one.
				boolean resend = dbId >= 0;
				if(url != null){
					String body;

					if (type == ChatApi.MESSAGE_TYPE_VOICE) {
						body = url + ";" + String.valueOf(duration) + ";"
								+ path;
					} else if (type == ChatApi.MESSAGE_TYPE_LOCATION) {
						body = url + ";" + preview + ";" + path + ";" + lng
								+ ";" + lat + ";" + address;
					} else {
						body = url + ";" + preview + ";" + path;
					}

					if (sendMessageOnly(type, to, body, isGroup, nick,
							headIcon, lng_m, lat_m, resend, dbId)) {
						client.onSuccess(null);
						sendFailed = false;
					} else {
						client.onFailure("发送失败");
					}
				}else{
					client.onFailure("发送失败");
				}
				// The failure row keeps the local path but no URL, for example ";5;P" for a voice
				// note, so a later resend can upload the file again.
				if (sendFailed && !resend) {
					String body;
					if (type == ChatApi.MESSAGE_TYPE_VOICE) {
						body = ";" + String.valueOf(duration) + ";" + path;
					} else if (type == ChatApi.MESSAGE_TYPE_LOCATION) {
						body = ";" + ";" + path + ";" + lng + ";" + lat + ";"
								+ address;
					} else {
						body = ";" + ";" + path;
					}
					// The row is saved with SEND_FAIL and an empty message id, and the
					// conversation is pointed at it like any outgoing message.
					ChatMessage msg = new ChatMessage(type, ChatApi.MESSAGE_STATE_SEND_FAIL,
							isGroup ? 1 : 0, api.baseApi.getMyId(), jid2userid(to),
							System.currentTimeMillis(), "", body, null, null, lng_m, lat_m);
					long dbid = api.getDbManager().saveMessage(msg);
					api.getDbManager().updateSessionForOutgoing(jid2userid(to), dbid, isGroup, nick,
							headIcon);
				}
			}

			@Override
			public void onFailure(String msg) {
				// The client hears of the failure before the failed row is written. Database
				// errors while writing that row are only printed.
				client.onFailure(msg);
				boolean resend = dbId >= 0;
				if (!resend) {
					String body;
					if (type == ChatApi.MESSAGE_TYPE_VOICE) {
						body = ";" + String.valueOf(duration) + ";" + path;
					} else if (type == ChatApi.MESSAGE_TYPE_LOCATION) {
						body = ";" + ";" + path + ";" + lng + ";" + lat + ";"
								+ address;
					} else {
						body = ";" + ";" + path;
					}
					ChatMessage chatMsg = new ChatMessage(type, ChatApi.MESSAGE_STATE_SEND_FAIL,
							isGroup ? 1 : 0, api.baseApi.getMyId(), jid2userid(to),
							System.currentTimeMillis(), "", body, null, null, lng_m, lat_m);
					try {
						long dbid = api.getDbManager().saveMessage(chatMsg);
						api.getDbManager().updateSessionForOutgoing(jid2userid(to), dbid, isGroup, nick,
								headIcon);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onProgress(int position, int total) {
				client.onProgress(position, total);
			}
		});

	}

	/**
	 * Routes one incoming message. Chat messages try handleVtcMessage and control messages try
	 * handleVtcControlMessage. Whatever the handler does not consume falls through to the raw
	 * storage and callback below.
	 */
	private void saveInMessage(VtcMessageType type, int status,
			boolean isGroup, String from, String to, String body,
			String msgId, long timestamp, long delay_ts,
			String properties) {
		android.util.Log.d(TAG, "saveInMessage " + type);
		ChatRawMessage msg = new ChatRawMessage(status,isGroup ? 1 : 0,
				jid2userid(from), jid2userid(to), timestamp, delay_ts, msgId, body, properties);
		
		// A true result means the handler already stored and reported the message, so nothing more
		// happens.
		if (VtcMessageType.CHAT_TYPE == type) {
			if (handleVtcMessage(msg)) {
				return;
			}
		} else {
			if (handleVtcControlMessage(msg)) {
				return;
			}
		}
		
		// Unconsumed chat messages are stored raw. Unconsumed control messages are never stored.
		if (VtcMessageType.CHAT_TYPE == type) {
			api.getDbManager().saveMessage(msg);
		}
		
		// The raw callback gets each unconsumed message exactly once, on the method that matches
		// its kind.
		if (null != cbRawMessage) {
			if (VtcMessageType.CHAT_TYPE == type) {
				cbRawMessage.onMessage(msg);
			} else {
				cbRawMessage.onControlMessage(msg);
			}
		}
	}

	/**
	 * Fetches a group's members and replaces the local member list for that group. Each member is
	 * saved with status "unavailable".
	 */
	public void searchGroupMembers(final String group,
			final BaseApi.OperateCallback cb) {
		if (xmpp == null) {
			if (cb != null) {
				cb.onFailure("Not connected to server");
			}
			return;
		}

		final String groupId = jid2userid(group);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", groupId);

		final HimSearchGroupMemberIQProvider provider = HimSearchGroupMemberIQProvider
				.getInstance();
		// Registering again on every call replaces the earlier entry under the same element and
		// namespace.
		ProviderManager.getInstance().addIQProvider(
				"query",
				"himgroupchat:member:search",
				provider);

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:search", params);
		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					android.util.Log.d(TAG,
							"members responsed:" + response.toXML());
					if (response.getType() == IQ.Type.ERROR) {
						cb.onFailure("server failed");
					} else if (response.getType() == IQ.Type.RESULT) {

						// The old members are cleared only once a RESULT has arrived. An error
						// reply leaves the stored list untouched.
						api.getDbManager().clearGroupMembers(groupId);
						List<HIMGroupMember> members = provider
								.getHIMGroupMember(response);
						android.util.Log.d(TAG, "total members:"
								+ members.size());
						for (final HIMGroupMember member : members) {
							android.util.Log.d(
									TAG,
									"member:" + member.getUsername() + ","
											+ member.getNick());
							// Presence is not known here, so every member starts as "unavailable".
							ChatGroupMember one = new ChatGroupMember(groupId,
									member.getUsername(), member.getUser_nick(),
									member.getHeadIcon(), member.getRole(), "unavailable");
							api.getDbManager().saveGroupMember(one);
						}
						cb.onSuccess();
					}
				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);

		// A send on a closed connection throws IllegalStateException, which is reported to the
		// callback.
		try {
			xmpp.addPacketListener(packetListener, packetFilter);
			xmpp.sendPacket(requestIQ);
		} catch (IllegalStateException e) {
			if (cb != null) {
				cb.onFailure(e.getMessage());
			}
		}
	}

	/**
	 * Sends a body-less-style control message whose body and type property are both "Wakeup". A
	 * bare id is completed with the domain, and whether sendXmpp actually sent it is not reported.
	 */
	public void sendWakeupMessage(final String peer) {
		String to = peer;
		if (peer.contains("@") == false) {
			to = peer + "@" + xmppDomain;
		}
		
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
				to, org.jivesoftware.smack.packet.Message.Type.control);
		msg.setProperty("type", "Wakeup");
		msg.setBody("Wakeup");

		sendXmpp(msg);
	}

	/**
	 * Empty on purpose: all presence and IQ handling runs inside noticeFilter's accept, which sees
	 * every packet before this listener would.
	 */
	PacketListener noticeListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
		}
	};

	/**
	 * Smack asks this filter about every incoming packet, so onPresence and onIQ run for all of
	 * them, including replies that the request listeners also receive.
	 */
	protected PacketFilter noticeFilter = new PacketFilter() {

		@Override
		public boolean accept(Packet packet) {
			// Packets with no XML form are ignored.
			if (packet.toXML() == null) {
				return false;
			}

			if (packet instanceof Presence) {
				onPresence((Presence) packet);
			} else if (packet instanceof IQ) {
				onIQ((IQ) packet);
			}
			// Accepting every packet only hands it to the empty noticeListener.
			return true;
		}

		private void onPresence(Presence presence) {
			String from = presence.getFrom();
			String type = presence.getType().name();
			if (from.contains(XMPPsession.GROUPCHAT_DOMAIN)) {
				if (Presence.Type.available.toString().equals(type)) {

				} else if (Presence.Type.unavailable.toString().equals(type)) {

				}
			} else {
				if (Presence.Type.available.toString().equals(type)) {

				} else if (Presence.Type.unavailable.toString().equals(type)) {

				}
			}

		}

		// Handles IQs addressed to this client. Group service IQs carry join requests and join
		// decisions. IQs from the main domain answer or send pings and refresh lastHbTime. IQs
		// with an empty from or to are ignored.
		private void onIQ(IQ response) {
			HimJoinGroupIQProvider himJoinGroupIQProvider = HimJoinGroupIQProvider
					.getInstance();
			String iqFrom = response.getFrom();
			String iqTo = response.getTo();
			// An address is needed on both sides before an IQ is handled.
			if (TextUtils.isEmpty(iqFrom) || TextUtils.isEmpty(iqTo)) {
				return;
			}

			HIMGroupJoin himGroupJoin = null;
			if (iqTo.contains("/")) {
				iqTo = iqTo.split("/")[0];
			}
			String xml = response.toXML();
			// The group test comes first because the group service address also contains
			// xmppDomain.
			if (iqFrom.contains(GROUPCHAT_DOMAIN)) {
				android.util.Log.d(TAG, response.toXML());

				// The test looks for the join namespace anywhere in the IQ's XML.
				if (xml.contains("himgroupchat:member:join")) {
					// A SET means someone asks to join one of this user's groups. The server's
					// timestamp is kept so agreeGroup or rejectGroup can send it back.
					if (response.getType() == IQ.Type.SET) {
						himGroupJoin = himJoinGroupIQProvider
								.getHIMGroupJoin((HimIQ) response);
						if (null != cbNotice) {
							cbNotice.onGroupRequest(himGroupJoin.getGroupName(), himGroupJoin.getUsername(),
									ChatApi.JOIN_GROUP_REQUEST, Long.valueOf(himGroupJoin.getTimestamp()));
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						// A RESULT carries the decision on this user's own join request.
						// "approved" means agreed, and any other status means refused.
						himGroupJoin = himJoinGroupIQProvider
								.getHIMGroupJoin((HimIQ) response);
						if (himGroupJoin.getStatus().equals("approved")) {
							if (null != cbNotice) {
								cbNotice.onGroupRequest(himGroupJoin.getGroupName(), himGroupJoin.getUsername(), ChatApi.JOIN_GROUP_AGREED, System.currentTimeMillis());
							}
						}
						else {
							if (null != cbNotice) {
								cbNotice.onGroupRequest(himGroupJoin.getGroupName(), himGroupJoin.getUsername(), ChatApi.JOIN_GROUP_REFUSED, System.currentTimeMillis());
							}
						}
					}
				} else if (xml.contains("himgroupchat:group:search")) {

				}
			}
			else if (iqFrom.contains(xmppDomain)) {
				// A server ping is answered with an empty result IQ. Without that answer, a server
				// that pings may treat the client as gone.
				if (xml.contains("urn:xmpp:ping")) {
					xmpp.sendPacket(IQ.createResultIQ(response));
				}
				// Any IQ from the main domain, including the replies to heartbeat pings, counts as
				// proof the connection is alive.
				lastHbTime = System.currentTimeMillis();
			}
		}
	};

	/**
	 * Creates a group from name, type, icon and nick, and reports the server's verdict on the
	 * reply thread. Any exception while sending, including having no connection, is reported as
	 * "xmpp error".
	 */
	public void createGroup(String name, final String type, String headIcon,
			String nick, final BaseApi.OperateCallback cb) {
		final HimCreateGroupIQProvider himCreateGroupIQProvider = HimCreateGroupIQProvider
				.getInstance();
		// The create provider parses errors for this namespace, so the reply's error text can be
		// passed on.
		ProviderManager.getInstance().addIQProvider("query",
				"himgroupchat:group:add",
				himCreateGroupIQProvider);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", name);
		params.put("groupType", type);
		params.put("headIcon", headIcon);
		params.put("nick", nick);

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:group:add", params);
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);

		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				android.util.Log.d(TAG, "createGroup:" + packet.toXML());
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					// The server's error text from the create provider goes to the callback
					// unchanged.
					if (response.getType() == IQ.Type.ERROR) {
						HIMIQErrorParser error = himCreateGroupIQProvider
								.getCreateGroupError(response);

						android.util.Log.d(TAG,
								"createGroup:" + error.text);
						cb.onFailure(error.text);
					} else if (response.getType() == IQ.Type.RESULT) {
						cb.onSuccess();
					}
				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		// A missing connection or a closed socket surfaces as an exception inside this try.
		try {
			requestIQ.setFrom(xmpp.getUser());
			requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
			xmpp.addPacketListener(packetListener, packetFilter);
			xmpp.sendPacket(requestIQ);
		} catch (Exception e) {
			if (cb != null) {
				cb.onFailure("xmpp error");
			}
		}
	}

	/**
	 * Deletes a group on the server. The group name is sent as given, with type "delete".
	 */
	public void deleteGroup(String group, final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}

		ProviderManager.getInstance().addIQProvider("query",
				"himgroupchat:group:delete",
				HimDelGroupIQProvider.getInstance());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "delete");
		params.put("groupName", group);

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:group:delete", params);
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);

		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					if (response.getType() == IQ.Type.ERROR) {
						// An error whose text contains 409 triggers neither callback, so the
						// caller hears nothing in that case.
						if (!response.getError().toString().contains("409")) {
							cb.onFailure(response.getError().toString());
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						cb.onSuccess();
					}
				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.addPacketListener(packetListener, packetFilter);
		xmpp.sendPacket(requestIQ);
	}

	/**
	 * Adds several users to a group with one batch request. The reply, like for delete, reports
	 * errors other than 409 and success on RESULT.
	 */
	public void createGroupMembers(String group, List<String> ids,
			final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}

		ProviderManager.getInstance().addIQProvider(
				"query",
				"himgroupchat:member:batchadd",
				HimCreateGroupMembersIQProvider.getInstance());

		final List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
		for (String id : ids) {
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("groupName", group);
			para.put("username", makeJID(id, false));
			params.add(para);
		}

		// The array form of the request carries one item per user in a single IQ.
		BaseHimArraySetIQ requestIQ = new BaseHimArraySetIQ(
				"himgroupchat:member:batchadd", params);

		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					android.util.Log.d(TAG,
							"createGroupMembers:" + packet.toXML());
					HimIQ response = (HimIQ) packet;
					android.util.Log.d(TAG, "response:" + response.toXML());
					if (response.getType() == IQ.Type.ERROR) {
						if (!response.getError().toString().contains("409")) {
							cb.onFailure(response.getError().toString());
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						cb.onSuccess();
					}
				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.addPacketListener(packetListener, packetFilter);
		xmpp.sendPacket(requestIQ);
		android.util.Log.d(TAG, "request:" + requestIQ.toXML());
	}

	public void deleteGroupMember(String group, String id,
			final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}

		ProviderManager.getInstance().addIQProvider("query",
				"himgroupchat:member:delete",
				HimDelGroupMemberIQProvider.getInstance());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("username", makeJID(id, false));

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:delete", params);
		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					if (response.getType() == IQ.Type.ERROR) {
						if (!response.getError().toString().contains("409")) {
							cb.onFailure(response.getError().toString());
						}
					} else if (response.getType() == IQ.Type.RESULT) {

						cb.onSuccess();
					}
				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.addPacketListener(packetListener, packetFilter);
		xmpp.sendPacket(requestIQ);
	}

	/**
	 * Sends a join request to the group's own address. There is no reply listener and success is
	 * reported as soon as the packet is sent. The owner's decision arrives later through onIQ as
	 * JOIN_GROUP_AGREED or JOIN_GROUP_REFUSED.
	 */
	public void joinGroup(String group, final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("username", jid2userid(xmpp.getUser()) + xmppSuffix);

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:join", params);
		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(group + "@" + GROUPCHAT_DOMAIN + "." + xmppDomain);

		// The callback means only that the request was sent, not that the join was accepted.
		xmpp.sendPacket(requestIQ);
		cb.onSuccess();
	}

	/**
	 * Answers a join request as its owner. It sends a RESULT IQ carrying the group, the requesting
	 * user, status "approved" and the timestamp received in onGroupRequest.
	 */
	public void agreeGroup(String group, String user, long timestamp,
			final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("username", user);
		params.put("status", "approved");
		params.put("timestamp", String.valueOf(timestamp));

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:join", params);
		// The answer goes out as a RESULT of the join request, the same form onIQ on the
		// requester's side treats as a decision.
		requestIQ.setType(IQ.Type.RESULT);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(group + "@" + GROUPCHAT_DOMAIN + "." + xmppDomain);
		android.util.Log.d(TAG, requestIQ.toXML());
		xmpp.sendPacket(requestIQ);
		cb.onSuccess();
	}

	/**
	 * Same as agreeGroup but with status "rejected", which the requester's onIQ reports as
	 * refused.
	 */
	public void rejectGroup(String group, String user, long timestamp,
			final BaseApi.OperateCallback cb) {
		if (failWithoutConnection(cb)) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("username", user);
		params.put("status", "rejected");
		params.put("timestamp", String.valueOf(timestamp));

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:join", params);
		requestIQ.setType(IQ.Type.RESULT);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(group + "@" + GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.sendPacket(requestIQ);
		cb.onSuccess();
	}

	/**
	 * Announces availability to the group service. Login calls this right after connecting, and it
	 * needs a live connection.
	 */
	public void presenceGroup() {
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.sendPacket(presence);
	}

	public void presenceSingleGroup(String group) {
		String groupName = group;

		// A null group also takes this branch, and the string "null" becomes the group id.
		if (groupName == null || !groupName.contains("@")) {
			groupName = groupName + "@" + GROUPCHAT_DOMAIN + "." + xmppDomain;
		}

		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(groupName);
		xmpp.sendPacket(presence);
	}

	/**
	 * Removes this user from a group. A missing connection or user is reported as "invalid
	 * parameter", and errors containing 409 are silent like the other group requests.
	 */
	public void quitGroup(String group, final BaseApi.OperateCallback clientCallback) {
		String user  = xmpp == null ? null : xmpp.getUser();
		if (user == null) {
			if (clientCallback != null) {
				clientCallback.onFailure("invalid parameter");
			}
			return;
		}

		// The quit reply is parsed by the same provider used for member deletion.
		ProviderManager.getInstance().addIQProvider("query",
				"himgroupchat:member:quit",
				HimDelGroupMemberIQProvider.getInstance());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("username", jid2userid(xmpp.getUser()) + xmppSuffix);

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:member:quit", params);
		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					if (response.getType() == IQ.Type.ERROR) {
						if (!response.getError().toString().contains("409")) {
							clientCallback.onFailure(response.getError().toString());
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						clientCallback.onSuccess();
					}

				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.addPacketListener(packetListener, packetFilter);
		xmpp.sendPacket(requestIQ);
	}

	/**
	 * Renames a group through updateGroup. groupType "0" is always sent along with the new nick.
	 */
	public void updateGroupNick(String group, String nick, BaseApi.OperateCallback cb) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		// Both update helpers send this fixed group type whatever type the group really has.
		params.put("groupType", "0");
		params.put("nick", nick);
		updateGroup(params, cb);
	}
	
	public void updateGroupHeadIcon(String group, String headIcon, BaseApi.OperateCallback cb) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", group);
		params.put("groupType", "0");
		params.put("headIcon", headIcon);
		updateGroup(params, cb);
	}
	
	/**
	 * Sends a group update built from the given parameters. Any error other than 409 reports a
	 * fixed failure message without the server's text.
	 */
	private void updateGroup(Map<String, Object> params, final BaseApi.OperateCallback clientCallback) {
		if (failWithoutConnection(clientCallback)) {
			return;
		}
		ProviderManager.getInstance().addIQProvider(
				"query",
				"himgroupchat:group:update",
				HimUpdateGroupIQProvider.getInstance());

		BaseHimSetIQ requestIQ = new BaseHimSetIQ(
				"himgroupchat:group:update", params);
		PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
				requestIQ.getPacketID()), new PacketTypeFilter(HimIQ.class));
		PacketListener packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				removeRequestListener(this);
				android.util.Log.d(TAG, "in:" + packet.toXML());
				if (packet instanceof HimIQ) {
					HimIQ response = (HimIQ) packet;
					if (response.getType() == IQ.Type.ERROR) {
						if (!response.getError().toString().contains("409")) {
							clientCallback.onFailure("更新失败");
						}
					} else if (response.getType() == IQ.Type.RESULT) {
						clientCallback.onSuccess();
					}

				}
			}
		};

		requestIQ.setType(IQ.Type.SET);
		requestIQ.setFrom(xmpp.getUser());
		requestIQ.setTo(GROUPCHAT_DOMAIN + "." + xmppDomain);
		xmpp.addPacketListener(packetListener, packetFilter);
		android.util.Log.d(TAG, "out:" + requestIQ.toXML());
		xmpp.sendPacket(requestIQ);
	}

	/**
	 * Appends the domain without checking, so an id that already has "@" gets a second one.
	 */
	public String getJid(String uid) {
		return uid + "@" + xmppDomain;
	}

	/**
	 * Returns the roster name for a peer, or "" when there is no connection, no roster or no
	 * entry. A bare id is completed with the domain first.
	 */
	public String getNickName(String peerID) {
		String nick = "";

		if (peerID.contains("@") == false) {
			peerID = peerID + "@" + xmppDomain;
		}

		XMPPConnection conn = xmpp;
		if (conn != null) {
			Roster r = conn.getRoster();
			if (r != null) {
				RosterEntry e = r.getEntry(peerID);
				if (e != null) {
					nick = e.getName();
				}
			}
		}

		return nick;
	}

	/**
	 * True only with an authenticated connection. That is the same condition asyncLogin uses to
	 * skip logging in.
	 */
	public boolean isAvailable() {
		return xmpp != null && xmpp.isAuthenticated();
	}

	/**
	 * Sends an HTTP GET with req=update and the given jid to the service on port 9090. The
	 * callback runs on the background thread: success on status 200, otherwise "network:" plus the
	 * code, for example "network:-1" when the request threw.
	 */
	public void refreshOpenfire(String id, final BaseApi.OperateCallback cb) {
		String server = api.host;
		// Without a host it returns without calling the callback.
		if (null == server) {
			return;
		}

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("req", "update"));
		params.add(new BasicNameValuePair("jid", id));

		final String param = URLEncodedUtils.format(params, "UTF-8");
		final String baseUrl = "http://" + server + ":9090/plugins/vtc365/vtc365service";

		new Thread(new Runnable() {
			@Override
			public void run() {
				int re_code = -1;

				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpGet getMethod = new HttpGet(baseUrl + "?" + param);

					HttpResponse response = httpClient.execute(getMethod);
					re_code = response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

				if (200 == re_code) {
					if (null != cb) {
						cb.onSuccess();
					}
				} else {
					if (null != cb) {
						cb.onFailure("network:" + re_code);
					}
				}
			}
		}).start();
	}

	/**
	 * Re-sends a stored message to another target with this user's profile properties. Non-text
	 * bodies get ";fwd" appended, so "U;preview;P" becomes "U;preview;P;fwd". No senderId is
	 * added, even for groups.
	 */
	public boolean forwardMessage(ChatMessage inmsg, String to, boolean isGroup, String nick,
			String headIcon, double lng, double lat) {

		Map<String, String> properties = new HashMap<String, String>();

		String body;
		// Text bodies are forwarded unchanged, so only file-style bodies carry the marker.
		if (inmsg.getType() != ChatApi.MESSAGE_TYPE_TEXT) {
			body = inmsg.getBody() + ";fwd";
		} else {
			body = inmsg.getBody();
		}

		properties.put("ttype", "" + inmsg.getType());
		properties.put("nickName", api.baseApi.getMyNick());
		properties.put("headIcon", api.baseApi.getMyPortrait());
		
		// Only group targets get the group nick and icon properties.
		if (isGroup) {
			properties.put("gNick", nick);
			properties.put("gHead", headIcon);
		}

		properties.put("lng", "" + lng);
		properties.put("lat", "" + lat);

		// On success the forwarded copy is stored as a new outgoing row under the original's type.
		if (sendMessage(VtcMessageType.CHAT_TYPE, to, body, isGroup, properties)) {
			saveOutMessage(inmsg.getType(), ChatApi.MESSAGE_STATE_SEND_SUCCESS, isGroup, api.baseApi.getMyId(),
					jid2userid(to), body, "", System.currentTimeMillis(), nick, headIcon, lng, lat);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The receipt code in vtcPacketListener fetches the receipt manager for the current connection
	 * through this.
	 */
	public XMPPConnection getXmpp() {
		return xmpp;
	}

}
