/*
 * Wraps a Smack XMPP connection to Facebook chat for a conversation with one friend. connect
 * builds the configuration, connects, logs in with the Facebook access token and then hooks a
 * listener onto chats the other side opens. sendMessage opens a chat to a JID built from the
 * friend's UID, and processMessage forwards the current friend's messages to the Handler.
 * setHandler, setFriend and a successful connect must come before any messaging, and disconnect
 * ends the session with an offline presence.
 */
package com.vallaren.xmpp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.vallaren.miniworld.ActivityShareDataHelper;
import com.vallaren.object.Friend;
import com.vallaren.util.ConstantUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

public class XMPPTool implements MessageListener {
	public final String TAG = "XMPPTool";
	private Handler handler;
	private XMPPConnection connection;
	private ChatManager chatManager;
	private Chat chat;
	private Friend friend;
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setFriend(Friend friend)
	{
		this.friend = friend;
	}
	
	
	/**
	 * Only builds the connection object; nothing goes over the network until connect. Registering
	 * the X-FACEBOOK-PLATFORM SASL mechanism at preference index 0 puts it ahead of the others,
	 * and the 15000 ms reply timeout is a global Smack setting that affects every connection.
	 */
	public void getConnection()
	{
		
		ConnectionConfiguration config = new ConnectionConfiguration(ConstantUtils.HOST, ConstantUtils.PORT);
		
		config.setSASLAuthenticationEnabled(true);
		config.setDebuggerEnabled(true);
		config.setRosterLoadedAtLogin(true);
		connection = new XMPPConnection(config);
		
		SmackConfiguration.setPacketReplyTimeout(15000);
		XMPPConnection.DEBUG_ENABLED = true;
		
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM",SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		
	
	}
	
	
	public XMPPConnection connect() {
		getConnection();
		
		try {
			
			connection.connect();
	        connection.login("YOUR_FACEBOOK_APP_ID", ActivityShareDataHelper.getFacebook().getAccessToken()); 
	        // Reached only after a successful login; on XMPPException chatManager is not set and
	        // the returned connection is unconnected, so callers see the failure.
	        setChatManager();
		} catch (XMPPException e) {
			Log.v(TAG, e.toString());
			connection.disconnect();
		}
		
		return connection;
	}
	public void setChatManager()
	{
		chatManager = connection.getChatManager();
		
		
		//if the friend is chatting with you
		chatManager.addChatListener(new ChatManagerListener() {
            public void chatCreated(Chat chat, boolean local) {
                Log.v(TAG,"Chat: " +chat + " isLocal: " +  local);
                
                // Chats opened by sendMessage get this listener there, so only chats started by
                // the other side are hooked here.
                if (!local) {
                	chat.addMessageListener(XMPPTool.this);
                }
            }
        });
		
	}

	
	public void disconnect() {
		// Does nothing when connect was never called or the connection is already closed.
		if (connection != null && connection.isConnected()) {
			Presence presence = new Presence(Presence.Type.unavailable);
			presence.setStatus("offline");
			connection.disconnect(presence);
		}
	}
	
	public void sendMessage(String userUID, String message) {
		Log.v(TAG,"UID: "  +userUID);
		
		String jid = "-" +userUID +"@chat.facebook.com";
		
		try {
			// Needs the chatManager that only a successful connect sets. Each call opens a new
			// chat and replaces the chat field, and send failures are only logged.
			chat = chatManager.createChat(jid, null);
			chat.addMessageListener(this);
			chat.sendMessage(message);
		} catch (XMPPException e) {
			Log.v(TAG,e.toString());
		}
	}
	
	
	public void processMessage(Chat chat, Message message) {
		
		// Needs setFriend and setHandler called first; messages from anyone but the current
		// friend are dropped.
		if (getUID(chat.getParticipant()).equals(friend.getId()))
		{
			Log.v(TAG, "Message Body: " +message.getBody());
	
				if (message.getBody() != null) {
					
					// what = 1 carries the full participant JID under uid and the body under
					// message; what = 2, below, marks a message with no body and carries no data.
					android.os.Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("uid", chat.getParticipant());
					bundle.putString("message", message.getBody());
					msg.setData(bundle);
					msg.what = 1;
					msg.sendToTarget();
		  
					
				}
				else 
				{

					android.os.Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.sendToTarget();
				}
		}
	}
	
	public String getUID(String participant)
	{
		return  participant.substring(1, participant.indexOf("@"));
	}


}
