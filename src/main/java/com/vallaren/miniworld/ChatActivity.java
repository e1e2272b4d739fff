/*
 * Shows a one-to-one chat with the friend passed in the intent under "friend". onCreate reads the
 * user's own id and name from the "currentuser" preferences and builds the message list. It then
 * connects through XMPPTool on a background thread and gives the tool the friend and this
 * activity's handler. The handler is the single point where the list and the typing indicator
 * change: code 0 refreshes after a local send, code 1 appends an incoming message, and code 2
 * shows the typing indicator for up to five seconds. The messages list is shared by the adapter,
 * the send button and the handler.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallaren.object.Friend;
import com.vallaren.object.Message;
import com.vallaren.util.Utils;
import com.vallaren.xmpp.XMPPTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public class ChatActivity extends Activity {
	private AnimationDrawable animDraw;
	private ListView listView;
	private TextView typingText;
	private ImageView typingAnim;
	private TextView friendName;
	private EditText editMsg;
	private Button sendBtn;
	private Typeface typeFace;
	private XMPPConnection connection;
	private LayoutInflater inflater;
	private SharedPreferences sp;
	private Friend friend;
	private MsgListAdapter adapter;
	private String myId;
	private String myName;
	private XMPPTool chatTool;
	private long animStartTime;
	private List<Message> messages;
	private final String TAG = "ChatActivity";
	/**
	 * Volatile because stopAnim writes it on the UI thread while the typing thread's loop reads
	 * it; setting it false is what ends that loop.
	 */
	private volatile boolean isRunning = true;
	
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on the
	 * UI thread even when the XMPP side posts to it from elsewhere.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				adapter.notifyDataSetChanged();
				if(animDraw.isRunning()){
					stopAnim();
				}
				break;
			case 1:
				// An incoming message takes its id and text from the bundle keys "uid" and
				// "message". The name comes from the chat partner, and the time is when the
				// message is received here.
				Message message = new Message();
				message.setId(msg.getData().getString("uid"));
				message.setMessage(msg.getData().getString("message"));
				message.setMyMsg(false);
				message.setName(friend.getName());
				message.setTime(Utils.DateConvertor(new Date()));
				messages.add(message);
				adapter.notifyDataSetChanged();
				if(animDraw.isRunning()){
					stopAnim();
				}
				break;
			case 2:
				Log.v(TAG, "I am What 2");
				// A new timer thread starts only if the animation is not already running, so the
				// five-second window counts from the first typing event. For example, events at 0
				// s and 3 s still hide the indicator at about 5 s.
				if(!animDraw.isRunning()){
					isRunning = true;
					typingText.setVisibility(View.VISIBLE);
					typingAnim.setVisibility(View.VISIBLE);
					typingText.setText("Typing");
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The start time is taken on the worker thread. Once 5000 ms have
							// passed, stopAnim is posted to the UI thread, and the flag it clears
							// makes this loop exit.
							animStartTime = System.currentTimeMillis();
							while(isRunning){
								long dur = System.currentTimeMillis() - animStartTime;  
								if (dur > 5000) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											stopAnim();
										}
									});
								}else{
									if(!animDraw.isRunning()){
										animDraw.start();
									}
								}
							}
							
						}
					}).start();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		friend = getIntent().getParcelableExtra("friend");
		// All views and listeners are wired only when a friend was passed, so without one the
		// layout shows with nothing connected.
		if(friend != null){
			sp = getSharedPreferences("currentuser", MODE_PRIVATE);
			myId = sp.getString("id", null);
			myName = sp.getString("name", null);
			messages = new ArrayList<Message>();
			typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
			friendName = (TextView) findViewById(R.id.person_chated_name);
			friendName.setTypeface(typeFace);
			friendName.setText(Html.fromHtml("<b>"+friend.getName()+"</b>"));
			editMsg = (EditText) findViewById(R.id.chat_edit_msg);
			sendBtn = (Button) findViewById(R.id.chat_sendmsg_btn);
			listView = (ListView) findViewById(R.id.chat_content_listview);
			listView.setCacheColorHint(getResources().getColor(R.color.seashell));
			adapter = new MsgListAdapter();
			listView.setAdapter(adapter);
			
			// The connection is opened off the UI thread because it is network work. chatTool and
			// connection are assigned some time later, which is why the send click checks
			// connection for null.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					chatTool = new XMPPTool();
		            //Init connection
		            connection = chatTool.connect();
		            chatTool.setFriend(friend);
		            chatTool.setHandler(handler);
				}
			}).start();
			
			sendBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(connection != null && connection.isConnected()){
						// The message is sent to the friend's id and also added locally as our own
						// message, so it appears in the list without waiting for an echo.
						chatTool.sendMessage(friend.getId(), editMsg.getText().toString());
						Message message = new Message();
						message.setId(myId);
						message.setMessage(editMsg.getText().toString());
						message.setMyMsg(true);
						message.setName(myName);
						message.setTime(Utils.DateConvertor(new Date()));
						messages.add(message);
						
						// Code 0 goes through the handler so that the list refresh and hiding the
						// indicator follow the same path as incoming events.
						android.os.Message msg =  handler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();
					}else{
						Toast.makeText(ChatActivity.this, "Connect to server...", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			typingText = (TextView) findViewById(R.id.chat_typing_text);
			typingText.setVisibility(View.GONE);
			typingAnim = (ImageView) findViewById(R.id.loading_dot_anim);
			typingAnim.setVisibility(View.GONE);
			typingAnim.setBackgroundResource(R.anim.loading_dot_anim);
			animDraw = (AnimationDrawable) typingAnim.getBackground();
		}
	}
	
	/**
	 * Clears the flag before stopping the drawable so the background loop ends, then hides both
	 * typing views.
	 */
	private void stopAnim(){
		isRunning = false;
		animDraw.stop();
		typingText.setVisibility(View.GONE);
		typingAnim.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the activity's messages list directly by position. Each call inflates a new row rather
	 * than reusing convertView, because own and received messages use different layouts and a
	 * reused row could have the wrong side.
	 */
	private class MsgListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		class ViewHolder{
			private TextView msgText;
			private TextView timeText;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v(TAG, "Position: "+position);
			ViewHolder viewHolder = new ViewHolder();
			if(messages.get(position).isMyMsg()){
				convertView = inflater.inflate(R.layout.chat_me_item_layout, null);
				viewHolder.msgText = (TextView) convertView.findViewById(R.id.mychat_message_text);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.mychat_time);
			}else{
				convertView = inflater.inflate(R.layout.chat_other_item_layout, null);
				viewHolder.msgText = (TextView) convertView.findViewById(R.id.otherchat_message_text);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.otherchat_time);
			}
			viewHolder.msgText.setText(messages.get(position).getMessage());
			viewHolder.timeText.setText(messages.get(position).getTime());
			return convertView;
		}
		
		
	} 

}
