/*
 * Wraps one XMPP session and one per-user local database behind a single app-wide object. Most
 * calls go straight to XMPPsession, such as sending, groups, roster and callbacks. Storage calls
 * go to DbManager only while dbmanReady is true, and otherwise return an empty list, 0, false or
 * null. login opens the database for the user and then starts XMPPservice; logout clears the flag,
 * closes the database, stops the service and logs out. The static helpers act on the shared
 * instance and do nothing until getInstance has created it.
 */
package com.gardavik.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.shizhefei.db.DBExecutor;
import com.gardavik.chat.DbManager;
import com.gardavik.chat.Log;
import com.gardavik.chat.XMPPsession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatApi {
    public static boolean LOG = true;

    /**
     * Login status codes, numbered from 10 so they stay apart from the 0–7 request codes below.
     */
    public static final int LOGIN_XMPP_OK = 10; //登录
    public static final int LOGIN_XMPP_CONFLICT = 11; //冲突
    public static final int LOGIN_XMPP_CLOSED = 12; //被踢或密码错误


    public static final int JOIN_GROUP_REQUEST = 0; //xmpp申请加群
    public static final int JOIN_GROUP_AGREED = 1; //xmpp同意
    public static final int JOIN_GROUP_REFUSED = 2; //xmpp拒绝
    public static final int GROUP_MEMBER_REMOVED = 3; //xmpp群广播踢出成员

    public static final int ADD_FRIEND_REQUEST = 4; //xmpp申请
    public static final int REMOVE_FRIEND_REQUEST = 5; //xmpp删除
    public static final int ADD_FRIEND_REFUSED = 6; //xmpp拒绝
    public static final int ADD_FRIEND_AGREED = 7; //xmpp同意

    /**
     * Type codes read by the send methods below: TEXT goes through XMPPsession.sendMessage, and
     * IMAGE, VOICE and VIDEO go through the file-send path. LOCATION is sent only by sendLocation,
     * and no overload here accepts SYSTEM.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_VOICE = 2;
    public static final int MESSAGE_TYPE_VIDEO = 3;
    public static final int MESSAGE_TYPE_SYSTEM = 10;
    public static final int MESSAGE_TYPE_LOCATION = 20;


    /**
     * Delivery states. SEND_FAIL is what sendnSaveMessage stores when a text send returns false.
     */
    public static final int MESSAGE_STATE_SEND_SUCCESS = 0; //发送或接收成功
    public static final int MESSAGE_STATE_SEND_FAIL = -1;
    public static final int MESSAGE_STATE_SENDING = 2;

    private static final String TAG = "ChatApi";

    public String host;
    private XMPPsession xmpp;
    private DbManager dbman;
    /**
     * Set only after dbman.open succeeds in login and cleared first in logout. Every storage
     * method checks it before touching dbman.
     */
    private boolean dbmanReady = false;
    public String userId;
    public String password;
    /**
     * Reset to false by login and startXmppLogin; nothing in this class sets it to true.
     */
    public boolean reconnect = false;
    public BaseApi baseApi = null;

    private static ChatApi instance;

    public Context app;

    /**
     * Only the first call builds the object. Later calls return that same instance and ignore the
     * ctx and baseApi passed in.
     */
    public static ChatApi getInstance(Context ctx, BaseApi baseApi) {
        if (null == instance) {
            instance = new ChatApi(ctx, baseApi);
        }
        return instance;
    }

    // 设置外部日志输出回调
    public static void setLogCallback(LogCallback cb) {
        Log.logCallback = cb;
    }

    // 自定义是否需要允许ChatApi里的reconn
    public void setReConnectCallback(ReConnectCallback cb) {
        // Stored on the current session object, so it must be set again after setXMPPSession swaps
        // the session.
        xmpp.setReConnectCallback(cb);
    }

    public void setXmppPort(int xmpp_port) {
        // Writes a static field of XMPPsession, so the value is shared by the class rather than
        // held per session.
        XMPPsession.XMPP_PORT = xmpp_port;
    }
    public int getXmppPort() {
        return XMPPsession.XMPP_PORT;
    }

    // 手动发送xmpp heartbeat
    public static void xmppKeepAlive() {
        if (null != instance) {
            instance.xmpp.postHeartbeat();
        }
    }

    // 从本地启动xmpp
    public static void startXmppLogin() {
        if (null != instance) {
            // The flag is cleared before the login is posted, so the session sees a fresh login
            // rather than a reconnect.
            instance.reconnect = false;
            instance.xmpp.postLogin();
        }
    }

    // 网络情况发生变更时通知xmpp
    public static void notifyNetworkChanged() {
        if (null != instance) {
            instance.updateNetworkInfo();
        }
    }

    // 停止原来的XMPP连接，重新执行XMPP登录
    public static void restartXmpp() {
        if (null != instance) {
            instance.reloginXmpp();
        }
    }

    // 外部自行检测网络在线状态
    public boolean isNetworkAvailable() {
        return isNetworkAvailable(app);
    }

    // 网络发生变化后，只在有网络的情况下发送heartbeat
    void updateNetworkInfo() {
        if (isNetworkAvailable(app)) {
            xmpp.asyncHeartbeat();
        }
    }

    /**
     * Package-private, so outside code goes through getInstance. The session receives this object,
     * which it can use to call back into it.
     */
    ChatApi(Context ctx, BaseApi baseApi) {
        app = ctx;
        this.baseApi = baseApi;
        xmpp = new XMPPsession(this);
        dbman = new DbManager();
    }

    // 替换xmpp会话，传入null时忽略
    public void setXMPPSession(XMPPsession xmpp) {
        if (xmpp != null) {
            this.xmpp = xmpp;
        }
    }


    public interface LoginCallback {
        void onStatus(int status);
    }

    public void setLoginCallback(LoginCallback cb) {
        xmpp.setLoginCallback(cb);
    }

    public interface RawMessageCallback {
        void onMessage(ChatRawMessage msg);
        void onControlMessage(ChatRawMessage msg);
    }

    public void setRawMessageCallback(RawMessageCallback cb) {
        xmpp.setRawMessageCallback(cb);
    }

    public interface MessageCallback {
        void onMessage(ChatMessage msg);
    }

    public void setMessageCallback(MessageCallback cb) {
        xmpp.setMessageCallback(cb);
    }

    public interface NoticeCallback {
        void onFriendRequest(String user, int type, int status);
        void onGroupRequest(String user, String group, int type, long timestamp);
        void onSystemMessage(String user, String msg, int type);
        void onGroupNotice(String user, String group, String nick, String headIcon, String text);
        void onLiveVideo(String uid, LiveSession session, boolean needAck, Calendar time);
        void onLiveAck(String uid, String liveId);
        void onLiveVideoStop(String uid);
    }

    public void setNoticeCallback(NoticeCallback cb) {
        xmpp.setNoticeCallback(cb);
    }

    public interface RosterCallback {
        void onRosterChanged(boolean friendChanged, boolean groupChanged);
    }

    public void setRosterCallback(RosterCallback cb) {
        xmpp.setRosterCallback(cb);
    }

    public String getJid(String uid) {
        return xmpp.getJid(uid);
    }

    public boolean isXmppAvailable() {
        return xmpp.isAvailable();
    }

    public boolean isDbReady() {
        return dbmanReady;
    }

    public String getFriendNickName(String uid) {
        return xmpp.getNickName(uid);
    }

    /**
     * Order matters here: credentials are stored first, then the database is opened under userId.
     * If open throws, dbmanReady stays false and the service is not started.
     */
    public void login(String user, String password, String host) {
        this.host = host;
        this.userId = user;
        this.password = password;
        dbman.open(app, userId);
        dbmanReady = true;

        reconnect = false;

        Intent xmpp_intent = new Intent(app, XMPPservice.class);
        app.startService(xmpp_intent);
    }

    /**
     * The flag is cleared before close, so guarded calls stop using the database before it shuts.
     * userId and password are cleared last, unlike reloginXmpp, which keeps them.
     */
    public void logout() {
        dbmanReady = false;
        dbman.close();

        Intent xmpp_intent = new Intent(app, XMPPservice.class);
        app.stopService(xmpp_intent);
        xmpp.logout();

        userId = null;
        password = null;
    }

    // 停止xmpp服务并注销，有网络时重新启动服务，保留登录用的id和密码
    void reloginXmpp() {
        Intent xmpp_intent = new Intent(app, XMPPservice.class);
        app.stopService(xmpp_intent);
        xmpp.logout();

        if (isNetworkAvailable(app)) {
            app.startService(xmpp_intent);
        }
    }

    public void refreshFriends() {
        xmpp.refreshFriends();
    }
    /**
     * Loads friends from the database, then overwrites each friend's status with the live presence
     * from the session. A null list from DbManager is passed through as null; an empty list is
     * returned only when the database is not ready.
     */
    public List<ChatFriend> getFriendsFromDb() {
        if (dbmanReady) {
            List<ChatFriend> friends = dbman.getFriendsFromDb();
            if (friends != null) {
                for (ChatFriend friend : friends) {
                    friend.setStatus(xmpp.getStatus(friend.getFriendId()));
                }
            }
            return friends;
        }
        else {
            return new ArrayList<ChatFriend>();
        }
    }
    public List<ChatFriend> getFriendsFromRoster() {
        return xmpp.getFriendsFromRoster();
    }

    public void saveFriendsToDb(List<ChatFriend> friends) {
        if (dbmanReady) {
            dbman.saveFriendsToDb(friends);
        }
    }

    /**
     * peer may be a full jid or a bare id, because jid2userid normalises it first. The false flag
     * selects one-to-one history, and the group variants below pass true.
     */
    public List<ChatRawMessage> getAllMessages(String peer) {
        if (dbmanReady) {
            return dbman.loadAllMessages(XMPPsession.jid2userid(peer), false);
        }
        else {
            return new ArrayList<ChatRawMessage>();
        }
    }

    public void clearAllMessages(String peer) {
        if (dbmanReady) {
            dbman.clearAllMessages(XMPPsession.jid2userid(peer), false);
        }
    }

    public void deleteMessage(int id) {
        if (dbmanReady) {
            dbman.deleteMessage(id);
        }
    }

    public List<ChatRawMessage> getGroupAllMessages(String peer) {
        if (dbmanReady) {
            return dbman.loadAllMessages(XMPPsession.jid2userid(peer), true);
        }
        else {
            return new ArrayList<ChatRawMessage>();
        }
    }

    public void clearGroupAllMessages(String peer) {
        if (dbmanReady) {
            dbman.clearAllMessages(XMPPsession.jid2userid(peer), true);
        }
    }

    public List<ChatMessage> getAllVtcMessages(String peer) {
        if (dbmanReady) {
            return dbman.loadAllVtcMessages(XMPPsession.jid2userid(peer), false);
        }
        else {
            return new ArrayList<ChatMessage>();
        }
    }

    /**
     * Unlike the neighbouring methods, peer and selfID reach DbManager without jid2userid, so
     * callers must pass them in the form the database stores.
     */
    public List<ChatMessage> getVtcMessages(String peer,String selfID) {
        if (dbmanReady) {
            return dbman.loadFriendMessages(peer, selfID);
        }
        else {
            return new ArrayList<ChatMessage>();
        }
    }

    /**
     * limit and offset go straight to DbManager to page through the same conversation that
     * getVtcMessages loads whole.
     */
    public List<ChatMessage> getVtcMessagesWithLimit(String peer,String selfID,int limit,int offset) {
        if (dbmanReady) {
            return dbman.loadFriendMessagesWithLimit(peer, selfID,limit,offset);
        }
        else {
            return new ArrayList<ChatMessage>();
        }
    }

    /**
     * Returns 0 when the database is not ready, the same value as an empty conversation.
     */
    public long getVtcMessagesCount(String peer,String selfID) {
        if (dbmanReady) {
            return dbman.getCountInChatMessage(peer, selfID);
        }
        else {
            return 0;
        }
    }

    public void clearAllVtcMessages(String peer) {
        if (dbmanReady) {
            dbman.clearAllVtcMessages(XMPPsession.jid2userid(peer), false);
        }
    }

    public void deleteVtcMessage(int id) {
        if (dbmanReady) {
            dbman.deleteVtcMessage(id);
        }
    }

    public List<ChatMessage> getGroupAllVtcMessages(String peer) {
        if (dbmanReady) {
            return dbman.loadAllVtcMessages(XMPPsession.jid2userid(peer), true);
        }
        else {
            return new ArrayList<ChatMessage>();
        }
    }

    public List<ChatMessage> getGroupAllVtcMessagesWithLimit(String peer,int limit,int offset) {
        if (dbmanReady) {
            return dbman.loadAllVtcMessagesWithLimit(XMPPsession.jid2userid(peer), true,limit,offset);
        }
        else {
            return new ArrayList<ChatMessage>();
        }
    }

    /**
     * Uses the (id, isGroup) overload of getCountInChatMessage, whereas getVtcMessagesCount uses
     * the (peer, selfID) one.
     */
    public long getGroupAllVtcMessagesCount(String peer) {
        if (dbmanReady) {
            return dbman.getCountInChatMessage(XMPPsession.jid2userid(peer), true);
        }
        else {
            return 0;
        }
    }

    public void clearGroupAllVtcMessages(String peer) {
        if (dbmanReady) {
            dbman.clearAllVtcMessages(XMPPsession.jid2userid(peer), true);
        }
    }

    public List<ChatSessionData> getRecentSessions() {
        if (dbmanReady) {
            return dbman.getRecentSessions();
        }
        else {
            return new ArrayList<ChatSessionData>();
        }
    }

    /**
     * with is normalised by jid2userid, and isGroup picks between a friend's session and a group's
     * session with the same id.
     */
    public void deleteRecentSession(String with, boolean isGroup) {
        if (dbmanReady) {
            dbman.deleteRecentSession(XMPPsession.jid2userid(with), isGroup);
        }
    }

    public void clearUnread(String with, boolean isGroup) {
        if (dbmanReady) {
            dbman.clearUnreadForSessionWith(XMPPsession.jid2userid(with), isGroup);
        }
    }

    /**
     * Passes null as the search term to searchGroup and reports the result through cb.
     */
    public void refreshGroups(BaseApi.OperateCallback cb) {
        xmpp.searchGroup(null, cb);
    }

    public List<ChatGroup> getGroups() {
        if (dbmanReady) {
            return dbman.getGroups();
        }
        else {
            return new ArrayList<ChatGroup>();
        }
    }

    /**
     * Reports false when the database is not ready, so a user counts as not blocked before login.
     */
    public boolean isBlocked(String user) {
        if (dbmanReady) {
            return dbman.isInBlackList(user, false);
        }
        else {
            return false;
        }
    }

    public boolean isBlockedGroup(String user) {
        if (dbmanReady) {
            return dbman.isInBlackList(user, true);
        }
        else {
            return false;
        }
    }

    public void addBlackList(String user) {
        if (dbmanReady) {
            dbman.addBlackList(user, false);
        }
    }

    public void removeBlackList(String user) {
        if (dbmanReady) {
            dbman.removeBlackList(user, false);
        }
    }

    public void addGroupBlackList(String user) {
        if (dbmanReady) {
            dbman.addBlackList(user, true);
        }
    }

    public void removeGroupBlackList(String user) {
        if (dbmanReady) {
            dbman.removeBlackList(user, true);
        }
    }

    public void refreshGroupMembers(String group, BaseApi.OperateCallback cb) {
        xmpp.searchGroupMembers(group, cb);
    }

    /**
     * Same status overlay as getFriendsFromDb. The database is queried with the normalised group
     * id, but the log line shows group as it was passed.
     */
    public List<ChatGroupMember> getGroupMembers(String group) {
        if (dbmanReady) {
            List<ChatGroupMember> members = dbman.getGroupMembers(XMPPsession.jid2userid(group));
            if (members != null) {
                for (ChatGroupMember member : members) {
                    Log.d(TAG, "group:" + group + ",member:" + member.getMemberId() + "/" + member.getNickName());
                    member.setStatus(xmpp.getStatus(member.getMemberId()));
                }
            }
            return members;
        }
        else {
            return new ArrayList<ChatGroupMember>();
        }
    }

    public static String jid2userid(String jid) {
        return XMPPsession.jid2userid(jid);
    }

    public String getStatusFromRoster(String id) {
        return xmpp.getStatus(id);
    }

    /**
     * The four map-based senders differ only in message kind (CHAT_TYPE or CONTROL_TYPE) and the
     * group flag, and they return the session's result.
     */
    public boolean sendMessage(String to, String body, Map<String, String> properties) {
        return xmpp.sendMessage(XMPPsession.VtcMessageType.CHAT_TYPE, to, body, false, properties);
    }

    public boolean sendGroupMessage(String to, String body, Map<String, String> properties) {
        return xmpp.sendMessage(XMPPsession.VtcMessageType.CHAT_TYPE, to, body, true, properties);
    }

    public boolean sendControlMessage(String to, String body, Map<String, String> properties) {
        return xmpp.sendMessage(XMPPsession.VtcMessageType.CONTROL_TYPE, to, body, false, properties);
    }

    public boolean sendGroupControlMessage(String to, String body, Map<String, String> properties) {
        return xmpp.sendMessage(XMPPsession.VtcMessageType.CONTROL_TYPE, to, body, true, properties);
    }

    /**
     * Dispatches on type. TEXT returns the session's result. IMAGE, VOICE and VIDEO return true at
     * once, because sendFileMessage yields no result here. Any other type, including LOCATION,
     * returns false. The 0, 0, null arguments fill the slots where sendLocation passes lng, lat
     * and address.
     */
    public boolean sendMessage(int type, String to, String body, String nick, int audioTime, String headIcon, BaseApi.OperateFileCallback client, double lng, double lat) {
        if (type == MESSAGE_TYPE_TEXT) {
            return xmpp.sendMessage(MESSAGE_TYPE_TEXT, to, body, false, nick, headIcon, lng, lat);
        }
        else if (type == MESSAGE_TYPE_IMAGE || type == MESSAGE_TYPE_VOICE || type == MESSAGE_TYPE_VIDEO) {
            xmpp.sendFileMessage(type, false, to, body, audioTime, nick, headIcon, client, 0, 0, null, lng, lat);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same dispatch as the one-to-one sendMessage, with the group flag set to true.
     */
    public boolean sendGroupMessage(int type, String to, String body, String nick, int audioTime, String headIcon, BaseApi.OperateFileCallback client, double lng, double lat) {
        if (type == MESSAGE_TYPE_TEXT) {
            return xmpp.sendMessage(MESSAGE_TYPE_TEXT, to, body, true, nick, headIcon, lng, lat);
        }
        else if (type == MESSAGE_TYPE_IMAGE || type == MESSAGE_TYPE_VOICE || type == MESSAGE_TYPE_VIDEO) {
            xmpp.sendFileMessage(type, true, to, body, audioTime, nick, headIcon, client, 0, 0, null, lng, lat);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * On a failed text send, the message is stored as an outgoing row in SEND_FAIL state, from
     * getMyId to the bare id of to, stamped with the current time. A successful send stores
     * nothing here. File types go through resendFileMessage with -1 where resendMessage passes the
     * stored row's id.
     */
    public boolean sendnSaveMessage(int type, boolean isGroup, String to, String body, String nick, int audioTime, String headIcon, BaseApi.OperateFileCallback client, double lng, double lat) {
        if (xmpp == null) {
            return false;
        }
        if (type == MESSAGE_TYPE_TEXT) {
            boolean ret = xmpp.sendMessage(MESSAGE_TYPE_TEXT, to, body, isGroup, nick, headIcon, lng, lat);
            if (!ret) {
                xmpp.saveOutMessage(type, MESSAGE_STATE_SEND_FAIL, isGroup, baseApi.getMyId(), jid2userid(to), body, "", System.currentTimeMillis(), nick, headIcon, lng, lat);
            }
            return ret;
        }
        else if (type == MESSAGE_TYPE_IMAGE || type == MESSAGE_TYPE_VOICE || type == MESSAGE_TYPE_VIDEO) {
            xmpp.resendFileMessage(type, isGroup, to, body, audioTime, nick, headIcon, client, 0, 0, null, lng, lat,-1);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rebuilds a send from a stored message. For file types the body is the local path. For voice,
     * the duration is parsed from the preview URL field, and parseInt throws NumberFormatException
     * if that field is not numeric. The row id dbid is passed so the send refers to the existing
     * row.
     */
    public boolean resendMessage(ChatMessage chatMsg, BaseApi.OperateFileCallback client) {
        if (xmpp == null) {
            return false;
        }
        int type = chatMsg.getType();
        int dbid = chatMsg.getId();
        String to = chatMsg.getToId();
        String body = chatMsg.getLocalPath();
        boolean isGroup = chatMsg.getIsGroup() > 0;
        String nick = chatMsg.getNick();
        String headIcon = chatMsg.getHeadIcon();
        double lng = chatMsg.getLng();
        double lat = chatMsg.getLat();
        int audioTime = 0;
        if (type == MESSAGE_TYPE_VOICE) {
            audioTime = Integer.parseInt(chatMsg.getPreviewURL());
        }
        // Text takes the stored body instead of the local path and is sent with resend set to
        // true.
        if (type == MESSAGE_TYPE_TEXT) {
            body = chatMsg.getBody();
            return xmpp.sendMessageOnly(MESSAGE_TYPE_TEXT, to, body, isGroup, nick, headIcon, lng, lat, true, dbid);
        }
        else if (type == MESSAGE_TYPE_IMAGE || type == MESSAGE_TYPE_VOICE || type == MESSAGE_TYPE_VIDEO) {
            xmpp.resendFileMessage(type, isGroup, to, body, audioTime, nick, headIcon, client, 0, 0, null, lng, lat,dbid);
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Unlike the other senders, the file branch returns sendFileMessageOnly's own result instead
     * of a fixed true.
     */
    public boolean sendMessageOnly(int type, String to, String body, String nick, int audioTime, String headIcon, BaseApi.OperateFileCallback client, double lng, double lat, boolean isGroup, boolean resend, int id) {
        if (type == MESSAGE_TYPE_TEXT) {
            return xmpp.sendMessageOnly(MESSAGE_TYPE_TEXT, to, body, isGroup, nick, headIcon, lng, lat, resend, id);
        }
        else if (type == MESSAGE_TYPE_IMAGE || type == MESSAGE_TYPE_VOICE || type == MESSAGE_TYPE_VIDEO) {
            return xmpp.sendFileMessageOnly(type, isGroup, to, body, audioTime, nick, headIcon, client, 0, 0, null, lng, lat, id);
        }
        else {
            return false;
        }
    }

    /**
     * Goes through the file path with type LOCATION and path as the body. lng, lat and address
     * fill the slots that the other senders leave as 0, 0 and null, and lng_m and lat_m come last.
     * Returns true whatever the send does.
     */
    public boolean sendLocation(String destId, boolean isGroup, String path, String fromNickName, String fromHeadIcon, double lng, double lat, String address, BaseApi.OperateFileCallback client, double lng_m, double lat_m) {
        xmpp.sendFileMessage(MESSAGE_TYPE_LOCATION,isGroup,destId,path,0, fromNickName,fromHeadIcon,client,lng, lat, address, lng_m, lat_m);
        return true;
    }

    public boolean forwardMessage(ChatMessage msg, String to, boolean isGroup, String nick, String headIcon, double lng, double lat) {
        return xmpp.forwardMessage(msg,to,isGroup,nick,headIcon,lng,lat);
    }

    public void deleteGroup(String group, BaseApi.OperateCallback cb) {
        xmpp.deleteGroup(group, cb);
    }

    public void deleteGroupMember(String group, String member, BaseApi.OperateCallback cb) {
        xmpp.deleteGroupMember(group, member, cb);
    }

    public void quitGroup(String group, BaseApi.OperateCallback cb) {
        xmpp.quitGroup(group, cb);
    }

    // 创建群
    public void createGroup(String id, String desc, String headIcon, String users, final BaseApi.OperateCallback cb) {
        xmpp.createGroup(id, desc, headIcon, users, cb);
    }

    /**
     * Uses a random UUID string as the new group's id; the overload above takes one from the
     * caller.
     */
    public void createGroup(String desc, String headIcon, String users, final BaseApi.OperateCallback cb){
        String groupId = UUID.randomUUID().toString();
        xmpp.createGroup(groupId, desc, headIcon, users, cb);
    }

    public void createGroupMembers(String group, List<String> addMembers, BaseApi.OperateCallback cb) {
        xmpp.createGroupMembers(group, addMembers, cb);
    }

    // 群组相关接口

    public void joinGroup(String group, BaseApi.OperateCallback cb) {
        Log.d(TAG, "rquest join group " + group);
        xmpp.joinGroup(group, cb);
    }

    public void agreeJoinGroup(String group, String user, long timestamp, BaseApi.OperateCallback cb) {
        Log.d(TAG, "agree " + user + " join group " + group);
        xmpp.agreeGroup(group, user, timestamp, cb);
    }

    public void refuseJoinGroup(String group, String user, long timestamp, BaseApi.OperateCallback cb) {
        Log.d(TAG, "refuse " + user + " join group " + group);
        xmpp.rejectGroup(group, user, timestamp, cb);
    }

    public void updateGroupName(String group, String newName, BaseApi.OperateCallback cb) {
        Log.d(TAG, "update " + group + " name to " + newName);
        xmpp.updateGroupNick(group, newName, cb);
    }

    public void updateGroupHeadIcon(String group, String headIcon, BaseApi.OperateCallback cb) {
        Log.d(TAG, "update" + group + "headicon to " + headIcon);
        xmpp.updateGroupHeadIcon(group, headIcon, cb);
    }

    public DbManager getDbManager(){
        return dbman;
    }
    public DBExecutor getDbExecutor(){
        return dbman.getDBExecutor();
    }
    /**
     * uid must not be null. An id without "@" is turned into a jid through getJid, so "alice" and
     * getJid("alice") find the same friend. Returns null when the database is not ready.
     */
    public ChatFriend getFriend(String uid){
        if(dbmanReady){
            if(!uid.contains("@")){
                return dbman.getFriend(getJid(uid));
            }else{
                return dbman.getFriend(uid);
            }
        }else{
            return null;
        }
    }
    /**
     * Same jid normalisation as getFriend; false when the database is not ready.
     */
    public boolean isMyFrined(String uid){
        if(dbmanReady){
            if(uid.contains("@")){
                return dbman.isMyFriend(uid);
            }else{
                return dbman.isMyFriend(getJid(uid));
            }
        }else{
            return false;
        }
    }
    // 支持在API层对聊天界面的OPENFIRE刷新
    public void myProfileChanged(BaseApi.OperateCallback cb) {
        xmpp.refreshOpenfire(userId, cb);
    }

    // 判断是否有效网络，-1 表示无网络类型
    boolean isNetworkAvailable(Context app) {
        // Any null along the chain, such as no service or no active network, ends in false.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() != -1 && info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    //保存消息到消息库
    public int saveMessage(ChatMessage message) {
        if(isDbReady() && isValidMessage(message)){
            dbman.saveMessage(message);
            return 1; // success
        }
        return 0;
    }
    /**
     * Returns dbman.saveMessage's value, or 0 when the database is not ready or validation rejects
     * the message.
     */
    public long saveMessageGetId(ChatMessage message) {
        if(isDbReady() && isValidMessage(message)){
            return dbman.saveMessage(message);
        }
        return 0;
    }

    public boolean updateMessage(ChatMessage message) {
        if(isDbReady() && isValidMessage(message)){
            return dbman.updateMessage(message);
        }
        return false;
    }
    //判断消息是有效
    private boolean isValidMessage (ChatMessage message) {
        if (message == null) {
            return false;
        }
        if (message.getBody() == null) {
            return false;
        }
        if (message.getTimestamp() <= 0) {
            return false;
        }
        if (message.getFromId() == null || message.getToId() == null) {
            return false;
        }
        String myId = baseApi.getMyId();
        if (message.getIsGroup() != 1 && !message.getFromId().equals(myId) && !message.getToId().equals(myId)) {
            return false;
        }
        return true;
    }

    /**
     * Installed as the static Log.logCallback by setLogCallback, with one method per log level.
     */
    public interface LogCallback {
        void i(String tag, String msg);
        void e(String tag, String msg);
        void d(String tag, String msg);
        void v(String tag, String msg);
        void w(String tag, String msg);
    }

    // 是否需要进行reconn的回调方法，在XMPPsession用到
    public interface ReConnectCallback {
        boolean isAllowed();
    }

    // 修改xmpp heartbeat interval的接口，以秒为单位，支持15~600s
    public void setHbInterval(int sec)
    {
        if (sec >= 15 && sec <= 600) {
            if (xmpp != null) {
                xmpp.setHbInterval(sec);
            }
        }
    }
}
