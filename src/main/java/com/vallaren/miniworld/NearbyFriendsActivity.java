/*
 * Shows recent check-ins near the device's location as a list. getNearByFriends reads the current
 * location and sends a Graph API search for check-ins with a distance of 10000 around it. Its
 * callback turns the reply's "data" array into NearbyFriend rows held in nearbyFriends. The
 * callback then posts a message to handler, which is the only code that updates the list: it hides
 * the progress bar and either shows the empty text or hands the list to the adapter. Refresh
 * empties the list, shows the bar again and repeats the same request.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.vallaren.util.LocationHelper;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFriendsActivity extends Activity {

	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Null until the first reply that has a "data" array; each such reply replaces it with a new
	 * list, and the handler then points the adapter at that same list.
	 */
	private List<NearbyFriend> nearbyFriends;
	/**
	 * Built in onCreate while nearbyFriends is still null, so it has no list until the handler
	 * calls setList. It is attached to listView only after that, so getCount never runs on a null
	 * list.
	 */
	private NearbyFriendAdapter adapter;
	private ProgressBar bar;
	private Typeface typeFace;
	private TextView title;
	private TextView noItemView;
	private Button backBtn;
	private Button refreshBtn;
	
	private final String TAG = "NearbyFriendsActivity";
	
	/**
	 * Every reply posts a message whose what is left at 0 by obtainMessage. Case 0 therefore
	 * handles both parsed replies and parse failures, and in both it goes by whatever
	 * nearbyFriends holds at that moment.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:
				bar.setVisibility(View.GONE);
				// A missing or empty list shows the no-item text. For example, a reply with an
				// empty "data" array, or a refresh whose reply failed to parse and left the
				// cleared list, ends here.
				if(nearbyFriends==null || nearbyFriends.size()<=0)
				{
					noItemView.setVisibility(View.VISIBLE);
					return;
				}
				noItemView.setVisibility(View.GONE);
				// Setting the adapter again on each reply makes the view reload from the new list,
				// so no notifyDataSetChanged is needed here.
				adapter.setList(nearbyFriends);
				listView.setAdapter(adapter);
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_friends_layout);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView)findViewById(R.id.nearby_friend_list_listview);
		listView.setCacheColorHint(getResources().getColor(R.color.seashell));
		adapter = new NearbyFriendAdapter(nearbyFriends);
		bar = (ProgressBar)findViewById(R.id.nearby_loading_friends);
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		title = (TextView)findViewById(R.id.nearby_friend_list_title_text);
		title.setTypeface(typeFace);
		title.setText(Html.fromHtml("<b>Nearby Friends</b>"));
		noItemView = (TextView)findViewById(R.id.no_nearby_friend_textview);
		noItemView.setVisibility(View.GONE);
		backBtn = (Button)findViewById(R.id.nearby_friend_list_back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshBtn = (Button)findViewById(R.id.nearby_friend_list_refresh_btn);
		refreshBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once a reply has been shown, the adapter and nearbyFriends refer to the same
				// list, so clearing and notifying empties the visible rows before the new request.
				// The null check covers a refresh before any reply has arrived.
				adapter.clear();
				adapter.notifyDataSetChanged();
				if(nearbyFriends!=null){
					nearbyFriends.clear();
				}
				// Shown again here because only the handler or the no-location path hides it.
				bar.setVisibility(View.VISIBLE);
				getNearByFriends();
			}
		});
		
		getNearByFriends();
	}
	
	private void getNearByFriends(){
		
		// A new helper is made on each call. When it has no location, no request is sent and
		// nothing reaches the handler, so only the toast and the hidden bar report it.
		LocationHelper locHelper = new LocationHelper(this);
		Location loc = locHelper.getLocation();
		if(loc==null){
			Toast.makeText(this, "Sorry, Connection error !", Toast.LENGTH_SHORT).show();
			bar.setVisibility(View.GONE);
		}
		else{
			Bundle nearbyFriendParam = new Bundle();
			nearbyFriendParam.putString("type", "checkin");
			// center is "latitude,longitude" as the doubles print, for example "59.33,18.06".
			nearbyFriendParam.putString("center", loc.getLatitude() + "," + loc.getLongitude());
			nearbyFriendParam.putString("distance", "10000");
			AsyncFacebookRunner asynRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
			// Views are not touched in this callback; the parsed list reaches the screen only
			// through handler.
			asynRunner.request("search", nearbyFriendParam, new BaseRequestListener() {
				
				@Override
				public void onComplete(String response, Object state) {
					try {
						JSONObject jobj = new JSONObject(response);
						JSONArray jarray = jobj.optJSONArray("data");
						// Without a "data" array, nearbyFriends keeps its old value (null on first
						// load, an empty list after a refresh), and the handler then shows the
						// no-item text.
						if(jarray!=null){
							nearbyFriends = new ArrayList<NearbyFriendsActivity.NearbyFriend>();
							for(int i=0; i<jarray.length(); i++){
								NearbyFriend nf = new NearbyFriend();
								// Missing nested parts give "" here. For example, a check-in with
								// no "place" gets an empty placename, lat and lon instead of
								// throwing.
								nf.uid = child(jarray.optJSONObject(i), "from").optString("id");
								nf.username = child(jarray.optJSONObject(i), "from").optString("name");
								nf.message = jarray.optJSONObject(i).optString("message");
								nf.placename = child(jarray.optJSONObject(i), "place").optString("name");
								nf.lat = child(child(jarray.optJSONObject(i), "place"), "location").optString("latitude");
								nf.lon = child(child(jarray.optJSONObject(i), "place"), "location").optString("longitude");
								nf.time = jarray.optJSONObject(i).optString("created_time");
								nearbyFriends.add(nf);
							}
						}
						Message msg = handler.obtainMessage();
						msg.sendToTarget();
						
					} catch (JSONException e) {
						Log.v(TAG, e.toString());
						// A reply that is not valid JSON still posts a message, so the handler
						// hides the bar.
						handler.obtainMessage().sendToTarget();
					}
				}
			});
		}
	}
	
	/** The named object inside parent; an empty one when it is missing, so its fields stay "". */
	private static JSONObject child(JSONObject parent, String name) {
		JSONObject child = parent.optJSONObject(name);
		return child != null ? child : new JSONObject();
	}
	
	/**
	 * One check-in row. Every field starts as "", so the adapter can compare message with "" and
	 * set texts without null checks.
	 */
	private class NearbyFriend{
		
		private String uid = "";
		private String username = "";
		private String message = "";
		private String placename = "";
		private String lat = "";
		private String lon = "";
		private String time = "";
	}
	
	private class NearbyFriendAdapter extends BaseAdapter{

		private List<NearbyFriend> friends;
		
		public NearbyFriendAdapter(List<NearbyFriend> nearbyFriends){
			this.friends = nearbyFriends;
		}
		
		public void setList(List<NearbyFriend> list){
			this.friends = list;
		}
		
		public void clear(){
			if(this.friends!=null){
				this.friends.clear();
			}
		}
		
		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when convertView is null, and its
			// children are looked up once and kept in a ViewHolder stored as the view's tag.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.nearby_friend_item_layout, null);
				holder.imageView = (SmartImageView)convertView.findViewById(R.id.nearby_friend_photo);
				holder.nearbyPlaceName = (TextView)convertView.findViewById(R.id.friend_nearby_place_name);
				holder.messageText = (TextView)convertView.findViewById(R.id.nearby_friend_message_text);
				holder.timeText = (TextView)convertView.findViewById(R.id.friend_nearby_place_time);
				holder.divider = (RelativeLayout)convertView.findViewById(R.id.friend_and_nearby_listview_diviver);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The name label is read as the first child of the divider layout, so this depends on
			// that layout's child order.
			TextView username = (TextView)holder.divider.getChildAt(0);
			username.setText(friends.get(position).username);
			// The photo URL is built from the poster's id taken from "from".
			holder.imageView.setImageUrl("https://graph.facebook.com/"+friends.get(position).uid+"/picture");
			holder.nearbyPlaceName.setText(Html.fromHtml("<font color=blue> At </font>"+friends.get(position).placename));
			// A recycled row may have its message hidden from an earlier item, so visibility is
			// set both ways on every call.
			if(friends.get(position).message.equals("")){
				holder.messageText.setVisibility(View.GONE);
			}else{
				holder.messageText.setVisibility(View.VISIBLE);
			}
			holder.timeText.setText(Utils.parseISO2GMT(friends.get(position).time));
			holder.messageText.setText(friends.get(position).message);
			return convertView;
		}
		
		class ViewHolder{
			private SmartImageView imageView;
			private TextView nearbyPlaceName;
			private TextView messageText;
			private TextView timeText;
			private RelativeLayout divider;
		}
	}
}
