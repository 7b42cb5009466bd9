/*
 * Gives per-user SQLite storage for the chat layer through a DBExecutor: groups and their members,
 * friends, a blacklist, raw and VTC messages, and recent-session rows. open builds a helper for a
 * database named after the user, and every other method works through the shared db field, so open
 * must run first and nothing may be called after close. Messages are matched to a peer by fromId
 * or toId plus an isGroup flag, and session rows point at their latest message through lastMsgId.
 * Schema upgrades run as numbered steps inside MyDbHelper.
 */
package com.gardavik.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.shizhefei.db.DBExecutor;
import com.shizhefei.db.database.NameDBHelper;
import com.shizhefei.db.sql.Sql;
import com.shizhefei.db.sql.SqlFactory;
import com.shizhefei.db.table.DbModel;
import com.gardavik.api.ChatFriend;
import com.gardavik.api.ChatGroup;
import com.gardavik.api.ChatGroupMember;
import com.gardavik.api.ChatMessage;
import com.gardavik.api.ChatRawMessage;
import com.gardavik.api.ChatSession;
import com.gardavik.api.ChatSessionData;

import java.util.ArrayList;
import java.util.List;

public class DbManager{
	private static String TAG="ChatDb";
	private static int DB_VERSION3=3;
	private static int DB_VERSION4=4;
	private static int DB_VERSION5=5;
	/**
	 * Raising this value to a new step number is what makes onUpgrade run that step on devices
	 * that have an older database.
	 */
	private static int DB_VERSION=DB_VERSION5;
	private MyDbHelper helper=null;
	private DBExecutor db=null;
	
    /**
     * Extends the library helper so the step-by-step migrations below run after the base upgrade
     * logic.
     */
    class MyDbHelper extends NameDBHelper {    	
		public MyDbHelper(Context context, String name,
				int version) {
			super(context, name, version);			
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			super.onUpgrade(db, oldVersion, newVersion);
			// Each step runs when the stored version is below it, so a jump from 3 to 5 runs v4 and v5.
			if(oldVersion<DB_VERSION3 && newVersion>=DB_VERSION3){
				db.execSQL("drop table if exists com_gardavik_api_ChatMessage");
				db.execSQL("drop table if exists com_gardavik_api_ChatSession");
				Log.i(TAG,"upgrade ChatMessage");
			}
			if(oldVersion<DB_VERSION4 && newVersion>=DB_VERSION4){
				// If an ALTER fails, for example because the column already exists, the error is
				// only logged and the later steps still run.
				try {
					db.execSQL("alter table com_gardavik_api_ChatMessage add 'senderId' TEXT");
					Log.i(TAG,"v4 upgrade ChatMessage");
				}catch(Exception e) {
					Log.e(TAG,e.getMessage());
				}
			}
			if(oldVersion<DB_VERSION5 && newVersion>=DB_VERSION5){
				try {
					db.execSQL("alter table com_gardavik_api_ChatMessage add 'properties' TEXT");
					Log.i(TAG,"v5 upgrade ChatMessage");
				}catch(Exception e) {
					Log.e(TAG,e.getMessage());
				}				
			}
		}   	
    }	
	
	/**
	 * Each user gets a separate database file, "VTC_" plus the user id. A helper that is already
	 * open is closed first, so switching users does not leave the old file open.
	 */
	public void open(Context app,String user) {
		if(helper!=null) helper.close();
		helper=new MyDbHelper(app,"VTC_"+user,DB_VERSION);
		db=DBExecutor.getInstance(helper);
		Log.d(TAG,"database opened:"+helper.getDatabasePath());		
	}

	
	public void close() {
		// Clearing db first makes any later query fail on null instead of running against a closed
		// helper.
		db=null;
		if(helper!=null) {
			helper.close();
			helper=null;
		}
		Log.d(TAG,"database closed");		
	}
	
	
	public DBExecutor getDBExecutor() {
		return db;
	}
		
	
	public void clearGroups() {
		db.deleteAll(ChatGroup.class);
		Log.d(TAG,"all joined groups cleared");
	}
	
	
	public void insertGroup(ChatGroup group) {
		db.insert(group);		
	}
	
	
	public void updateGroup(ChatGroup group) {
		// The row id is looked up by groupId and copied into the incoming object so updateById
		// targets the stored row. If no group matches, nothing is written; this method never
		// inserts.
		Sql sql=SqlFactory.find(ChatGroup.class).where("groupId", "=", group.getGroupId());
		ChatGroup exist_one=db.executeQueryGetFirstEntry(sql);
		if(exist_one!=null) {
			group.setId(exist_one.getId());
			db.updateById(group);
		}
	}
	
	
	public List<ChatGroup> getGroups() {
		return db.findAll(ChatGroup.class);
	}
	
	
	public boolean isInBlackList(String peer,boolean isGroup) {
		// The group flag is compared as the string "1" or "0", matching the int column that
		// ChatBlackList stores.
		Sql sql=SqlFactory.find(ChatBlackList.class).
				where("peer", "=", peer).and("isGroup", "=",isGroup?"1":"0");
		List<ChatBlackList> items=db.executeQuery(sql);
		if(items!=null){
			boolean found=items.size()>0;
			// Only the count is needed, so the result list is emptied before the boolean is
			// returned.
			items.clear();
			return found;
		} else return false;
	}
	
	
	public void addBlackList(String peer,boolean isGroup) {
		ChatBlackList item = new ChatBlackList(peer,isGroup?1:0);
		// Because peer is the @Id, adding a peer that is already present replaces its row, and its
		// group flag with it, rather than adding a second row.
		db.updateOrInsertById(item);
	}
	
	
	public void removeBlackList(String peer,boolean isGroup) {
		Sql sql=SqlFactory.delete(ChatBlackList.class).
				where("peer","=", peer).and("isGroup","=",isGroup?"1":"0");
		db.execute(sql);
	}
	
	/**
	 * Replaces the whole friend table with the given list. Marking the method synchronized keeps
	 * two concurrent replacements from interleaving their delete and insert steps.
	 */
	public synchronized void saveFriendsToDb(List<ChatFriend> friends) {
		db.deleteAll(ChatFriend.class);
		db.insertAll(friends);
	}
	
	
	public List<ChatFriend> getFriendsFromDb() {
		return db.findAll(ChatFriend.class);
	}
	
	
	public List<ChatRawMessage> loadAllMessages(String peer,boolean isGroup) {
		Sql sql=null;
		if(isGroup) {
			// Matches every message the peer sent or received in the chosen chat type, sorted by
			// timestamp through the library's orderBy flag.
			sql = SqlFactory.find(ChatRawMessage.class).where("(fromId=? or toId=?) and isGroup=1",
					new Object[]{peer, peer}).orderBy("timestamp",false);
		} else {
			sql = SqlFactory.find(ChatRawMessage.class).where("(fromId=? or toId=?) and isGroup=0",
				new Object[]{peer, peer}).orderBy("timestamp",false);
		}
		return db.executeQuery(sql);
	}
	
	
	public List<ChatMessage> loadAllVtcMessages(String peer,boolean isGroup) {
		Sql sql=null;
		if(isGroup) {
			sql=SqlFactory.find(ChatMessage.class).where("(fromId=? or toId=?) and isGroup=1",
					new Object[]{peer,peer}).orderBy("timestamp",false);
		} else {
			sql=SqlFactory.find(ChatMessage.class).where("(fromId=? or toId=?) and isGroup=0",
					new Object[]{peer,peer}).orderBy("timestamp",false);			
		}
		return db.executeQuery(sql);
	}
	
	
	public List<ChatMessage> loadAllVtcMessagesWithLimit(String peer,boolean isGroup,int limit,int offset) {
		Sql sql=null;
		if(isGroup) {
			sql=SqlFactory.find(ChatMessage.class).where("(fromId=? or toId=?) and isGroup=1",
					new Object[]{peer,peer}).limit(limit).offset(offset).orderBy("timestamp",false);
		} else {
			sql=SqlFactory.find(ChatMessage.class).where("(fromId=? or toId=?) and isGroup=0",
					new Object[]{peer,peer}).limit(limit).offset(offset).orderBy("timestamp",false);			
		}
		return db.executeQuery(sql);
	}

	
	public List<ChatMessage> loadFriendMessages(String peer,String user) {
		// Unlike the peer-only queries, this matches only one-to-one messages exchanged between
		// these two users, in either direction, and never group messages.
		Sql sql = SqlFactory.find(ChatMessage.class).where("((fromId=? and toId=?) or (fromId=? and toId=?)) and isGroup=0",
				new Object[]{peer, user, user, peer}).orderBy("timestamp",false);
		return db.executeQuery(sql);
	}
	
	
	public List<ChatMessage> loadFriendMessagesWithLimit(String peer,String user,int limit,int offset) {
		Sql sql = SqlFactory.find(ChatMessage.class).where("((fromId=? and toId=?) or (fromId=? and toId=?)) and isGroup=0",
				new Object[]{peer, user, user, peer}).limit(limit).offset(offset).orderBy("timestamp",false);
		return db.executeQuery(sql);
	}
	
	
	public boolean clearAllMessages(String peer,boolean isGroup) {
		//clear history messages for peer
		//return true if success
		Log.d(TAG,"peer="+peer+"isGorup="+isGroup);
		Sql sql=null;
		if(isGroup){
			// The two deletes together remove the same rows that the OR filter in the load queries
			// selects: first the rows where the peer is the sender, then the rows where it is the
			// recipient.
			sql=SqlFactory.delete(ChatRawMessage.class).where("fromId", "=", peer).
					and("isGroup", "=", "1");
			db.execute(sql);
			sql=SqlFactory.delete(ChatRawMessage.class).where("toId", "=", peer).
					and("isGroup", "=", "1");
			db.execute(sql);
		}else {
			sql=SqlFactory.delete(ChatRawMessage.class).where("fromId", "=", peer).and("isGroup", "=", "0");
			db.execute(sql);
			sql=SqlFactory.delete(ChatRawMessage.class).where("toId", "=", peer).and("isGroup", "=", "0");
			db.execute(sql);
		}
		// The shown code returns true after issuing both deletes; it checks no result from
		// execute.
		return true;
	}
	
	public boolean clearAllVtcMessages(String peer,boolean isGroup) {
		//clear history messages for peer
		//return true if success
		Log.d(TAG,"peer="+peer+"isGorup="+isGroup);
		Sql sql=null;
		if(isGroup){
			sql=SqlFactory.delete(ChatMessage.class).where("fromId", "=", peer).
					and("isGroup", "=", "1");
			db.execute(sql);
			sql=SqlFactory.delete(ChatMessage.class).where("toId", "=", peer).
					and("isGroup", "=", "1");
			db.execute(sql);
		}else {
			sql=SqlFactory.delete(ChatMessage.class).where("fromId", "=", peer).and("isGroup", "=", "0");
			db.execute(sql);
			sql=SqlFactory.delete(ChatMessage.class).where("toId", "=", peer).and("isGroup", "=", "0");
			db.execute(sql);
		}
		return true;
	}	
	
	
	public void deleteMessage(int id) {
		db.deleteById(ChatRawMessage.class, id);
	}
	
	public void deleteVtcMessage(int id) {
		db.deleteById(ChatMessage.class, id);
	}	
	
	public long saveMessage(ChatRawMessage msg) {
		// Returns the id that the store assigns, which callers can then pass as the session's
		// lastMsgId.
		return db.insertGetId(msg);
	}
	
	
	public long saveMessage(ChatMessage msg) {
		return db.insertGetId(msg);
	}
	
	
	public boolean updateMessage(ChatMessage msg) {
		return db.updateById(msg);
	}
	
	
	public ChatMessage loadMessage(int id) {
		return db.findById(ChatMessage.class, id);
	}
	
	
	public void saveGroupMember(ChatGroupMember member) {
		db.insert(member);
	}
	
	
	public void clearGroupMembers(String groupId) {
		try {
		// A failed delete is caught and printed, so the "cleared" log line appears even when
		// nothing was removed.
		Sql sql=SqlFactory.delete(ChatGroupMember.class).where("groupId","=",groupId);
		db.execute(sql);
		} catch (Exception e){
			e.printStackTrace();
		}
		Log.d(TAG,"members of group ("+groupId+") cleared");
	}
	
	
	public List<ChatGroupMember> getGroupMembers(String group) {
		Sql sql=SqlFactory.find(ChatGroupMember.class).
				where("groupId=?",new Object[]{group});
		return db.executeQuery(sql);
	}
	
	
	/**
	 * Builds one view per session row by pairing the session with the ChatMessage whose id equals
	 * its lastMsgId. When findAll gives null, an empty list is returned.
	 */
	public List<ChatSessionData> getRecentSessions() {
		List<ChatSession> sessions = db.findAll(ChatSession.class);
		List<ChatSessionData> all = new ArrayList<ChatSessionData>();
		if (sessions == null) return all;
		for (ChatSession session : sessions) {
			ChatSessionData data = new ChatSessionData();
			data.data=session;
			data.message=db.findById(ChatMessage.class,session.getLastMsgId());
			all.add(data);
		}
		// The views keep their own references, so the intermediate session list is emptied once
		// they are built.
		sessions.clear();
		return all;
	}
	
	
	public void clearUnreadForSessionWith(String with,boolean isGroup) {
		Sql sql;
		if(isGroup)
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=1",
				new Object[]{with});
		else
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=0",
					new Object[]{with});
		Log.d(TAG,"clear:"+sql.toString());
		ChatSession session = db.executeQueryGetFirstEntry(sql);
		// If no session exists for this peer, nothing is created; only an existing row has its
		// unread count reset to 0.
		if (session != null) {
			Log.d(TAG,"unreadSession got");
			session.setUnreadCount(0);
			db.updateById(session);
			Log.d(TAG,"updated");
		}
	}
	
	
	public void deleteRecentSession(String with, boolean isGroup) {
		Sql sql=null;
		if(isGroup){
			sql=SqlFactory.delete(ChatSession.class).where("withId","=",with).and("isGroup", "=", "1");
		} else {
			sql=SqlFactory.delete(ChatSession.class).where("withId","=",with).and("isGroup", "=", "0");
		}
		db.execute(sql);		
	}
	
	
	/**
	 * Keeps one session row per peer and chat type. When a row exists, its unread count goes up by
	 * one and it points at the new message, so 2 unread becomes 3. Otherwise a row is inserted
	 * with unread 1 and the given nick and icon.
	 */
	public void updateSessionForIncoming(String with,long id,boolean isGroup,String nick,String headIcon) {
		Sql sql;
		if(isGroup)
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=1",
				new Object[]{with});
		else
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=0",
					new Object[]{with});		
		ChatSession session=db.executeQueryGetFirstEntry(sql);
		if(session!=null) {
			session.setUnreadCount(session.getUnreadCount()+1);
			// The id returned by saveMessage is a long, but the session stores it as an int.
			session.setLastMsgId((int)id);
			db.updateById(session);
		} else {
			ChatSession newsession=new ChatSession();
			newsession.setWithId(with);
			newsession.setIsGroup(isGroup?1:0);
			newsession.setLastMsgId((int)id);
			newsession.setUnreadCount(1);
			newsession.setNick(nick);
			newsession.setHeadIcon(headIcon);
			db.insert(newsession);
		}
	}
	
	
	/**
	 * Same lookup as the incoming case, but sending leaves the unread count unchanged; only
	 * lastMsgId moves. A new row starts with 0 unread.
	 */
	public void updateSessionForOutgoing(String with,long id,boolean isGroup,String nick,String headIcon) {
		Sql sql;
		if(isGroup)
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=1",
				new Object[]{with});
		else
			sql = SqlFactory.find(ChatSession.class).where("withId=? and isGroup=0",
					new Object[]{with});
		ChatSession session=db.executeQueryGetFirstEntry(sql);
		if(session!=null) {
			session.setLastMsgId((int)id);
			db.updateById(session);
		} else {
			ChatSession newsession=new ChatSession();
			newsession.setWithId(with);
			newsession.setIsGroup(isGroup?1:0);
			newsession.setLastMsgId((int)id);
			newsession.setUnreadCount(0);
			// For an outgoing session, the nick is filled from the peer id.
			newsession.setNick(with);
			newsession.setHeadIcon(headIcon);
			db.insert(newsession);
		}
	}
	
	
	/**
	 * Returns the first row whose friendId matches, or whatever the executor yields when there is
	 * no match.
	 */
	public ChatFriend getFriend(String id) {
		Sql sql = SqlFactory.find(ChatFriend.class).where("friendId", "=", id);
		return db.executeQueryGetFirstEntry(sql);
	}
	
	
	public boolean isMyFriend(String userId) {
		Sql sql = SqlFactory.find(ChatFriend.class).where("friendId", "=", userId);
		ChatFriend friend = db.executeQueryGetFirstEntry(sql);
		if (friend != null) return true;
		else return false;
	}

	
	/**
	 * Gives null when the group is not stored locally.
	 */
	public String getGroupOwner(String group) {
		Sql sql=SqlFactory.find(ChatGroup.class).where("groupId","=",group);
		ChatGroup g=db.executeQueryGetFirstEntry(sql);
		if(g!=null) return g.getGroupOwner();
		else return null;
	}
	
	
	public long getCountInChatMessage(String peer, String user) {
		Sql sql;
		
		// The count is aliased as "num" so the DbModel can read it by column name. When no model
		// comes back, 0 is returned.
		sql = SqlFactory.find(ChatMessage.class, "count(*) as num").where("((fromId=? and toId=?) or (fromId=? and toId=?)) and isGroup=0",
				new Object[]{peer, user, user, peer});
		DbModel model=db.executeQueryGetFirstDBModel(sql);
		if(model!=null){
			return model.getInt("num");
		}
		return 0;
	}
	

	public long getCountInChatMessage(String peer, boolean isGroup) {
		Sql sql;
		
		// Counts the same rows that loadAllVtcMessages returns for this peer and chat type.
		if(isGroup)
			sql=SqlFactory.find(ChatMessage.class,"count(*) as num").
			where("(fromId=? or toId=?) and isGroup=1", new Object[]{peer,peer});
		else 
			sql=SqlFactory.find(ChatMessage.class,"count(*) as num").
			where("(fromId=? or toId=?) and isGroup=0", new Object[]{peer,peer});
		DbModel model=db.executeQueryGetFirstDBModel(sql);
		if(model!=null){
			return model.getInt("num");
		}
		return 0;		
		
	}	
}
