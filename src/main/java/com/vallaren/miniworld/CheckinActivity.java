/*
 * Check-in screen for the place passed in the intent under "place". It shows a map centred on the
 * place with a marker at zoom 16, a message box and a post button that sends a POST to the Graph
 * API "me/checkins". The friends button first loads cached friends from the local "friend" table
 * through getFriends. If that table is empty, it fetches "me/friends", saves each friend and lets
 * the handler show them in a dialog list. ids and names are parallel lists, so index i in both
 * refers to the same friend; setNameContainerView lays names out as coloured tags that wrap into
 * rows.
 */
package com.vallaren.miniworld;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.vallaren.object.NearbyPlace;
import com.vallaren.util.CustomItemsOverlay;
import com.vallaren.util.DataBaseHelper;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinActivity extends MapActivity {

	private Typeface typeFace;
	private TextView titleText;
	private LayoutInflater inflater;
	private MapView mapView;
	private NearbyPlace place;
	private EditText editMessage;
	private Button postBtn;
	private RelativeLayout friendContainer;
	private Button taggedFriendBtn;
	private Display display;
	private DataBaseHelper helper;
	/**
	 * Parallel to names: getFriends and the friends fetch append to both together, and
	 * FriendAdapter reads both by the same position.
	 */
	private List<String> ids;
	private List<String> names;
	/**
	 * Collects every tag view built by setNameContainerView, in creation order.
	 */
	private List<TextView> friendTextViews = new ArrayList<TextView>();
	private final String TAG = "CheckinActivity";
	/**
	 * Runs on the UI thread. msg.obj carries the loading dialog only when friends were fetched
	 * from the network; it is null when they came from the database. After any dismissal it shows
	 * either the friend list dialog or a toast when names is empty.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj != null){
				((AlertDialog)msg.obj).dismiss();
			}
			if(names.size()==0){
				Toast.makeText(CheckinActivity.this, "You don't have any friend !", Toast.LENGTH_LONG).show();
			}else{
				ListView listView = new ListView(CheckinActivity.this);
		        FriendAdapter adapter = new FriendAdapter();
		        listView.setAdapter(adapter);
		        new AlertDialog.Builder(CheckinActivity.this)
					.setTitle("Friends")
					.setView(listView)
					.show();
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.checkin_layout);
		init();
		
		titleText.setText(Html.fromHtml("<b>Checkin</b>"));
		mapView.setBuiltInZoomControls(false);
		mapView.setStreetView(true);
		
		// GeoPoint takes integer microdegrees, so each coordinate string is parsed, scaled by 1E6
		// and truncated; for example, a latitude of "59.5" becomes 59500000.
		GeoPoint point = new GeoPoint((int) (Double.parseDouble(place.getLatitude())*1E6), (int)(Double.parseDouble(place.getLongitude())*1E6));
		
		CustomItemsOverlay itemOverlay = new CustomItemsOverlay(getResources().getDrawable(R.drawable.insertlocation));
		OverlayItem item = new OverlayItem(point, place.getName(), null);
		itemOverlay.addOverlayItem(item);
		
		// Clearing first leaves this place's marker as the only overlay on the map.
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();
		overlays.add(itemOverlay);
		
		final MapController mapController = mapView.getController();
		mapController.setCenter(point);
		mapController.animateTo(point);
		mapController.setZoom(16);
		
		
		mapView.invalidate();
		
		taggedFriendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getFriends refills ids and names from the local table; zero rows is the signal
				// to fetch from the network.
				int rowSize = getFriends();
				if(rowSize == 0){
					final AlertDialog dialog = new AlertDialog.Builder(CheckinActivity.this)
													.setMessage("Loading...")
													.show();
					// AsyncFacebookRunner calls onComplete off the UI thread, so results reach the
					// screen through handler rather than by touching views here.
					new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request("me/friends", new BaseRequestListener(){

						@Override
						public void onComplete(String response, Object state) {
							try {
								JSONObject json = new JSONObject(response);
								JSONArray array = json.optJSONArray("data");
								// No data still has to reach the handler so the loading dialog is dismissed
								if(array == null){
									array = new JSONArray();
								}
								
								// One ContentValues object is reused; each pass overwrites both
								// keys before saveTable, so every saved row holds the current id
								// and name pair.
								ContentValues values = new ContentValues();
								for(int i=0;i<array.length();i++){
									String id = array.optJSONObject(i).optString("id");
									String name = array.optJSONObject(i).optString("name");
									ids.add(id);
									names.add(name);
									values.put("id",id);
									values.put("name",name);
									helper.saveTable("friend", values);
								}
							} catch (JSONException e) {
								Log.v(TAG, e.toString());
							}
							Message msg = handler.obtainMessage();
							msg.obj = dialog;
							msg.sendToTarget();
						}
					});
					
				}else{
					// Sent without obj, so the handler has no dialog to dismiss and goes straight
					// to showing the cached list.
					Message msg = handler.obtainMessage();
					msg.sendToTarget();
				}
				
			}
		});
		
		postBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
				// The check-in carries the session access token, the place id, the typed message
				// and the coordinates as a JSON string.
				params.putString("access_token", ActivityShareDataHelper.getFacebook().getAccessToken());
				params.putString("place", place.getId());
				params.putString("message", editMessage.getText().toString());
				JSONObject coordinate = new JSONObject();
				try {
					coordinate.put("latitude", place.getLatitude());
					coordinate.put("longitude", place.getLongitude());
					params.putString("coordinates", coordinate.toString());
					// Sent off the UI thread. Any response containing the text "error", or a network
					// failure, is reported as a failure.
					new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request("me/checkins", params, "POST", new BaseRequestListener(){

						@Override
						public void onComplete(final String response, Object state) {
							// The outcome is judged only by whether the response text contains
							// "error", and the toast is shown on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(response.contains("error")){
										Toast.makeText(CheckinActivity.this, "Failed...", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(CheckinActivity.this, "Successfully post", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}

						@Override
						public void onIOException(IOException e, Object state) {
							super.onIOException(e, state);
							// An IO failure is passed to onComplete as the text "error", so it
							// shows the same failure toast as an error response.
							onComplete("error", state);
						}
					}, null);
				} catch (JSONException e) {
					Log.v(TAG, e.toString());
				}
			}
		});
		
	}

	/**
	 * Lists the friends in names. Rows are reused through a ViewHolder stored in the view tag, so
	 * only the picture and the text are reset on each call.
	 */
	class FriendAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder{
			private SmartImageView imageView;
			private TextView textView;
			private Button checkBtn;
			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.friendlist_item_layout, null);
				viewHolder.imageView = (SmartImageView) convertView.findViewById(R.id.friend_profile_image);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.friend_name_text);
				viewHolder.checkBtn = (Button) convertView.findViewById(R.id.friend_check_btn);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The picture address is built from the id at the same position as the name, which
			// relies on ids and names staying aligned.
			viewHolder.imageView.setImageUrl("https://graph.facebook.com/"+ids.get(position)+"/picture");
			viewHolder.textView.setText(names.get(position));
			
			return convertView;
		}
		
		
	}
	
	
	
	
	/**
	 * Builds one rounded tag per string and places them left to right in friendContainer. View ids
	 * start at 1, so each view anchors to the previous one through id minus one. When the running
	 * width passes the screen width minus 80, the tag starts a new row below the previous tag.
	 */
	public void setNameContainerView(List<String> strs){
		int xAxis=0, n=0;
		for(int i=0; i<strs.size(); i++){
			n++;
			TextView tView = new TextView(this);
			tView.setId(n);
			tView.setClickable(true);
			tView.setText(strs.get(i));
			tView.setTextColor(Color.WHITE);
			tView.setPadding(5, 2, 5, 2);
			tView.setTextSize(12.0f);
			Random random = new Random();
			// nextInt(5)+1 gives 1 to 5, so exactly one of the five colour branches is always
			// taken.
			int num = random.nextInt(5)+1;
			RoundRectShape rs = new RoundRectShape(new float[]{8,8,8,8,8,8,8,8},null,null);
			ShapeDrawable splashShape = new ShapeDrawable(rs);
			if(num == 1){
				splashShape.setColorFilter(getResources().getColor(R.color.red_1), PorterDuff.Mode.SRC);
			}else if(num == 2){
				splashShape.setColorFilter(getResources().getColor(R.color.red_2), PorterDuff.Mode.SRC);
			}else if(num == 3){
				splashShape.setColorFilter(getResources().getColor(R.color.red_3), PorterDuff.Mode.SRC);
			}else if(num == 4){
				splashShape.setColorFilter(getResources().getColor(R.color.red_4), PorterDuff.Mode.SRC);
			}else if(num == 5){
				splashShape.setColorFilter(getResources().getColor(R.color.red_5), PorterDuff.Mode.SRC);
			}
			tView.setBackgroundDrawable(splashShape);
			friendTextViews.add(tView);
			Utils.measureView(tView);
			int kw = tView.getMeasuredWidth();
			
			// Wrap to a new row once the names no longer fit the screen width
			xAxis += kw;
			// With a 480-pixel display the limit is 400. Widths of 150, 150 and 150 give running
			// totals of 150, 300 and 450; the third tag goes below the second and the total resets
			// to 150.
			if(xAxis > display.getWidth()-80)
			{
				xAxis = kw;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layoutParams.setMargins(3, 3, 3, 3);
				layoutParams.addRule(RelativeLayout.BELOW, tView.getId()-1);
				friendContainer.addView(tView,layoutParams);
			}else
			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layoutParams.setMargins(3, 3, 3, 3);
				// The first tag aligns to the parent's left edge; each later tag goes right of the
				// previous one and shares its top.
				layoutParams.addRule(i==0?RelativeLayout.ALIGN_PARENT_LEFT:RelativeLayout.RIGHT_OF, tView.getId()-1);
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, tView.getId()-1);
				friendContainer.addView(tView,layoutParams);
			}
		}
			
	}
	
	
	/**
	 * Clears both lists and refills them in query order from the "friend" table, returning the row
	 * count; a count of zero makes the friends button fetch from the network.
	 */
	public int getFriends(){
		ids.clear();
		names.clear();
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[]{"id","name"};
		Cursor cursor = db.query("friend", columns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			ids.add(id); names.add(name);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cursor.getCount();
	}
	
	/**
	 * Must run after setContentView because it looks up the layout's views. It also reads the
	 * place that onCreate uses right after for the map and the title.
	 */
	private void init() {
		helper = new DataBaseHelper(CheckinActivity.this);
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ids = new ArrayList<String>();
		names = new ArrayList<String>();
		mapView = (MapView) findViewById(R.id.checkin_mapView);
		editMessage = (EditText) findViewById(R.id.checkin_message);
		postBtn = (Button) findViewById(R.id.checkin_post);
		place = getIntent().getParcelableExtra("place");
		titleText = (TextView) findViewById(R.id.header_text);
		titleText.setTypeface(typeFace);
		friendContainer = (RelativeLayout) findViewById(R.id.textview_container);
		taggedFriendBtn = (Button) findViewById(R.id.add_tagged_friends_btn);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	/**
	 * MapActivity requires this answer; this screen shows a single marker and no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
