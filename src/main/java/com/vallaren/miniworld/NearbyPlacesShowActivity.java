/*
 * Lists places near the device's location and lets the user pick one, optionally with tagged
 * friends, for UpdateStatus. onCreate calls init to bind views and install an empty adapter;
 * getPlaces then sends an FQL query for places within 1000 of the current location. A text search
 * sends a Graph API place search with a distance of 5000. Both callbacks parse their reply into a
 * list field and post a message to handler, which alone updates the views: 0 shows nearby places,
 * 1 shows search results and 2 reports a failure. Friends chosen in FriendListActivity come back
 * through onActivityResult and travel with the chosen place.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.vallaren.object.Friend;
import com.vallaren.object.NearbyPlace;
import com.vallaren.util.ConstantUtils;
import com.vallaren.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlacesShowActivity extends Activity {

	private Typeface typeFace;
	/**
	 * Null until FriendListActivity returns a selection. Once set, it is added to the intent both
	 * by the back button and by an item click.
	 */
	private ArrayList<Friend> friends;
	
	private TextView nearbyText;
	private EditText searchText;
	private Button viewOnMapBtn;
	private Button backBtn;
	private Button searchBtn;
	private Button friendBtn;
	
	private LayoutInflater inflater;
	private ListView listView;
	private NearbyListAdapter adapter;
	private ProgressBar bar;
	private LinearLayout taggedFriendNameContainer;
	private TextView noItemText;
	
	/**
	 * Filled by the FQL callback and shown by the handler's case 0.
	 */
	private ArrayList<NearbyPlace> places;
	/**
	 * Replaced by each search callback and shown by the handler's case 1.
	 */
	private ArrayList<NearbyPlace> searchPlaces;
	
	private AsyncFacebookRunner asynRunner;
	
	/**
	 * Always assigned by getPlaces during onCreate, even when no location is found, so onPause,
	 * onResume and the adapter's distance text have a helper to call.
	 */
	private LocationHelper locHelper;
	/**
	 * Null when no location was available at start. The map and search buttons check it and show a
	 * toast instead of acting.
	 */
	private Location loc;
	
	/**
	 * Read from the launching intent. "checkin" makes an item click start UpdateStatus here; any
	 * other value returns the place as this activity's result.
	 */
	private String type;
	
	/**
	 * Set only by the handler: false after case 0, true after case 1. It chooses which list the
	 * map button and item clicks use.
	 */
	private boolean isSearch;
	
	private final String TAG = "NearbyPlacesShowActivity";
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// Case 0 replaces the adapter from init with a new one over places and resets
			// isSearch. If it is handled after a search result, the list shows nearby places again
			// and item clicks index into places.
			case 0:
				isSearch = false;
				bar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter = new NearbyListAdapter();
				adapter.setList(places);
				listView.setAdapter(adapter);
				break;
			case 1:
				isSearch = true;
				bar.setVisibility(View.GONE);
				// An empty search, such as a reply with an empty "data" array, hides the list and
				// shows the no-item text. isSearch is already true here, so the map button then
				// sends the empty searchPlaces.
				if(searchPlaces==null || searchPlaces.size()<1){
					listView.setVisibility(View.GONE);
					noItemText.setVisibility(View.VISIBLE);
					return;
				}
				noItemText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Unlike case 0, the current adapter is reused and notified.
				adapter.setList(searchPlaces);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// A reply that could not be read stops the bar and says so.
				bar.setVisibility(View.GONE);
				Toast.makeText(NearbyPlacesShowActivity.this, "Failed...", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_places_layout);
		init();
		nearbyText.setText(Html.fromHtml("<b>Nearby Places</b>"));
		
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a tagged-friend selection is returned. Without one, the activity finishes
				// with no result set, which Activity reports as RESULT_CANCELED.
				if(friends!=null){
					
					Intent it = new Intent(NearbyPlacesShowActivity.this,UpdateStatus.class);
					it.putParcelableArrayListExtra("friends", friends);
					setResult(Activity.RESULT_OK, it);
				}
				finish();
			}
		});
		
		getPlaces();
		
		viewOnMapBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(loc==null){
					Toast.makeText(NearbyPlacesShowActivity.this, "Please check your network or GPS !", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(NearbyPlacesShowActivity.this, LocationMapActivity.class);
				intent.putExtra("latitude", loc.getLatitude());
				intent.putExtra("longitude", loc.getLongitude());
				// The map gets the same list the screen is showing, chosen by isSearch.
				if(isSearch){
					intent.putParcelableArrayListExtra("nearbyplaces", searchPlaces);
				}else{
					intent.putParcelableArrayListExtra("nearbyplaces", places);
				}
				startActivity(intent);
				
			}
		});
		
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty query or a missing location stops here with a toast, before the visible
				// list is cleared.
				if(searchText.getText()==null || searchText.getText().toString().equals("")){
					Toast.makeText(NearbyPlacesShowActivity.this, "Enter the name of your searching places", Toast.LENGTH_LONG).show();
					return;
				}
				if(loc==null){
					Toast.makeText(NearbyPlacesShowActivity.this, "Please check your network or GPS !", Toast.LENGTH_LONG).show();
					return;
				}
				// The adapter is pointed at a fresh empty list, so old rows vanish while the
				// search runs; places itself is left intact.
				adapter.setList(new ArrayList<NearbyPlace>());
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				
				Bundle searchParam = new Bundle();
				searchParam.putString("q", searchText.getText().toString());
				searchParam.putString("type", "place");
				searchParam.putInt("distance", 5000);
				searchParam.putString("center", loc.getLatitude() + "," + loc.getLongitude());
				new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook()).request("/search", searchParam,
						new BaseRequestListener() {
							
							@Override
							public void onComplete(String response, Object state) {
								JSONObject jobject;
								try {
									jobject = new JSONObject(response);
									// getJSONArray throws when "data" is absent. The catch then
									// stops the bar and says the search failed.
									JSONArray jarray = jobject.getJSONArray("data");
									// Replaced even when "data" is empty, so an empty result still
									// reaches case 1 as an empty list.
									searchPlaces = new ArrayList<NearbyPlace>();
									if(jarray!=null && jarray.length()>0){
										for(int i=0; i<jarray.length(); i++){
											NearbyPlace nearbyPlace = new NearbyPlace();
											nearbyPlace.setId(jarray.optJSONObject(i).optString("id"));
											nearbyPlace.setName(jarray.optJSONObject(i).optString("name"));
											// Search rows use "category" as their sub text, where
											// FQL rows use display_subtext.
											nearbyPlace.setSubText(jarray.optJSONObject(i).optString("category"));
											nearbyPlace.setLatitude(jarray.optJSONObject(i).optJSONObject("location").optString("latitude"));
											nearbyPlace.setLongitude(jarray.optJSONObject(i).optJSONObject("location").optString("longitude"));
											searchPlaces.add(nearbyPlace);
										}
									}
									Message msg = handler.obtainMessage();
									msg.what = 1;
									msg.sendToTarget();
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(2);
								}
							}
						});
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent it = new Intent(NearbyPlacesShowActivity.this,UpdateStatus.class);
				// position indexes whichever list isSearch says is on screen.
				it.putExtra("place", (isSearch ? searchPlaces : places).get(position));
				if(friends!=null){
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("friends", friends);
					it.putExtras(bundle);
				}
				// With type "checkin", UpdateStatus is started from here with type "checkin".
				// Otherwise the same intent becomes this activity's result for its caller. In both
				// cases the activity then finishes.
				if(type!=null && type.equals("checkin")){
					it.putExtra("type", "checkin");
					startActivity(it);
				}else{
					setResult(Activity.RESULT_OK, it);
				}
					
				finish();
			}
		});
		
		friendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(NearbyPlacesShowActivity.this,FriendListActivity.class);
				it.putExtra("type", ConstantUtils.CHECKIN_WITH_FRIEND);
				// POST_ON_FRIEND is the request code that onActivityResult matches to read back
				// the selected friends.
				startActivityForResult(it, ConstantUtils.POST_ON_FRIEND);
			}
		});
	}
	
	/**
	 * Must run after setContentView, since it looks up views in that layout, and before onCreate
	 * adds listeners to those views.
	 */
	private void init(){
		inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
        asynRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
        nearbyText = (TextView)findViewById(R.id.nearby_title_text);
        nearbyText.setTypeface(typeFace);
        
        bar = (ProgressBar)findViewById(R.id.loading_nearby_location);
        backBtn = (Button)findViewById(R.id.back_btn);
        searchBtn = (Button)findViewById(R.id.search_place_btn);
        viewOnMapBtn = (Button)findViewById(R.id.view_on_map);
        
        listView = (ListView)findViewById(R.id.nearby_places_listview);
       
        listView.setCacheColorHint(getResources().getColor(R.color.seashell));
        // Stays hidden until the handler's case 0 or 1 shows it.
        listView.setVisibility(View.GONE);
        friendBtn = (Button)findViewById(R.id.place_with_tagged_more_friend);
        taggedFriendNameContainer = (LinearLayout)findViewById(R.id.tagged_friend_names_container);
        // Stays hidden until onActivityResult receives friends.
        taggedFriendNameContainer.setVisibility(View.GONE);
        type = getIntent().getStringExtra("type");
        searchText = (EditText)findViewById(R.id.place_search_edittext);
        noItemText = (TextView)findViewById(R.id.nearby_place_no_item_found);
        noItemText.setVisibility(View.GONE);
        // An empty list until the places are in, so a search can fill it before then.
        adapter = new NearbyListAdapter();
        adapter.setList(new ArrayList<NearbyPlace>());
        listView.setAdapter(adapter);
	}
	
	private void getPlaces(){
        locHelper = new LocationHelper(this);
        loc = locHelper.getLocation();
        // Without a location only the toast appears. Nothing is posted to the handler, so the list
        // stays hidden.
        if(loc==null){
        	Toast.makeText(this, "Please check your network or GPS !", Toast.LENGTH_LONG).show();
        }else{
        	// Keeps places whose distance from the current latitude and longitude, inserted as
        	// quoted strings, is under 1000.
        	String query = "SELECT page_id, name, description, latitude, " +
        			"longitude, checkin_count, display_subtext FROM place " +
        			"WHERE distance(latitude, longitude, \""+loc.getLatitude()+"\", \""+loc.getLongitude()+"\") < 1000";
        	Bundle params = new Bundle();
            params.putString("method", "fql.query");
            params.putString("query", query);
            
            // The graph path is null; the "method" and "query" parameters carry the call.
            asynRunner.request(null, params, new BaseRequestListener() {

				@Override
				public void onComplete(String response, Object state) {
					JSONObject jsonObject;
					try {
						// The FQL result is a bare array; wrap it so it parses as an object
						response = "{\"data\":"+response+"}";
						jsonObject = new JSONObject(response);
						// If the reply is not an array (for example an error object), the wrapper
						// gives {"data":{...}}. getJSONArray then throws and the catch posts case
						// 2.
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						if(jsonArray!=null){
							places = new ArrayList<NearbyPlace>();
							for(int i=0; i<jsonArray.length(); i++){
								NearbyPlace nearbyPlace = new NearbyPlace();
								nearbyPlace.setId(jsonArray.optJSONObject(i).optString("page_id"));
								nearbyPlace.setName(jsonArray.optJSONObject(i).optString("name"));
								nearbyPlace.setLatitude(jsonArray.optJSONObject(i).optString("latitude"));
								nearbyPlace.setLongitude(jsonArray.optJSONObject(i).optString("longitude"));
								// optInt gives 0 when checkin_count is missing or not a number.
								nearbyPlace.setCheckinCount(jsonArray.optJSONObject(i).optInt("checkin_count"));
								nearbyPlace.setSubText(jsonArray.optJSONObject(i).optString("display_subtext"));
								places.add(nearbyPlace);
							}
							// obtainMessage leaves what at 0, which the handler treats as the
							// nearby list.
							Message msg = handler.obtainMessage();
							msg.sendToTarget();
						}
						
					} catch (JSONException e) {
						Log.v(TAG, e.toString());
						handler.sendEmptyMessage(2);
					}
				}
            });
        }
    }

	/**
	 * Reads rows from whatever list setList last gave it. getCount needs that list to be non-null,
	 * and init, the search button and both handler cases only ever pass one.
	 */
	public class NearbyListAdapter extends BaseAdapter{

		/**
		 * Shadows the activity's places. Inside the adapter it means the list last given, which
		 * may be searchPlaces.
		 */
		private ArrayList<NearbyPlace> places;
		
		public void setList(ArrayList<NearbyPlace> places){
			this.places = places;
		}
		
		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public Object getItem(int position) {
			return places.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when none is recycled; its two text views are cached in a
			// ViewHolder kept as the tag.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.nearby_list_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.nearby_place_name);
				holder.subText = (TextView)convertView.findViewById(R.id.nearby_place_discription);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Each row shows the bold name, then locHelper's distance from the current location to
			// the place's stored coordinates, followed by " meters from you".
			holder.name.setText(Html.fromHtml("<b>"+places.get(position).getName()+"</b> - "+locHelper.getDistanceByGivenCoord((places.get(position).getLatitude()), places.get(position).getLongitude())+" meters from you"));
			holder.subText.setText(places.get(position).getSubText());
			return convertView;
		}
		
		class ViewHolder{
			private TextView name;
			private TextView subText;
		}
	}
	
	public void setNameContainerView(List<Friend> friends, LinearLayout container){
		
		// Ids count up from 1 on each call, so the third name gets id 3. Each call follows
		// removeAllViews in onActivityResult.
		int id = 0;
		for(int i=0; i<friends.size(); i++){
			id = id+1;
			TextView name = new TextView(this);
			name.setId(id);
			name.setText(friends.get(i).getName());
			name.setTextColor(Color.WHITE);
			name.setPadding(5, 2, 5, 2);
			name.setTextSize(12);
			Random ran = new Random();
			// nextInt(5) gives 0 to 4, and the increment shifts that to 1 to 5, so one branch
			// below always matches. For example, 2 becomes 3 and picks red_3.
			int num = ran.nextInt(5);
			num++;
			// Eight radii of 8 give all four corners the same x and y radius; null inset and inner
			// radii make a filled shape.
			ShapeDrawable nameBackground = new ShapeDrawable(new RoundRectShape(new float[]{8,8,8,8,8,8,8,8,}, null, null));
			if(num==1){
				// SRC mode draws the chosen color in place of the shape's own paint.
				nameBackground.setColorFilter(getResources().getColor(R.color.red_1), PorterDuff.Mode.SRC);
			}else if(num==2){
				nameBackground.setColorFilter(getResources().getColor(R.color.red_2), PorterDuff.Mode.SRC);
			}else if(num==3){
				nameBackground.setColorFilter(getResources().getColor(R.color.red_3), PorterDuff.Mode.SRC);
			}else if(num==4){
				nameBackground.setColorFilter(getResources().getColor(R.color.red_4), PorterDuff.Mode.SRC);
			}else if(num==5){
				nameBackground.setColorFilter(getResources().getColor(R.color.red_5), PorterDuff.Mode.SRC);
			}
			name.setBackgroundDrawable(nameBackground);
			container.addView(name);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ConstantUtils.POST_ON_FRIEND:
			if(resultCode==Activity.RESULT_OK){
				if(data!=null){
					// The previous selection is replaced and its chips are removed before the new
					// names are added, so choosing again does not add to the old strip.
					friends = data.getExtras().getParcelableArrayList("friends");
					taggedFriendNameContainer.setVisibility(View.VISIBLE);
					taggedFriendNameContainer.removeAllViews();
					setNameContainerView(friends, taggedFriendNameContainer);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with updateLocation in onResume. locHelper already exists here because getPlaces
		// ran in onCreate.
		locHelper.removeLocationListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		locHelper.updateLocation();
	}
}
