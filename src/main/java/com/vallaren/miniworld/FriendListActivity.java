/*
 * Shows the user's friends on four swipeable pages (all, close friends, acquaintances, family),
 * with search, and either returns the chosen friend or friends to the caller or opens a chat.
 * Friends load on a background thread. Each category is read from the local friend table and, when
 * it has no rows, fetched from the Facebook Graph API. The category is then posted to handler with
 * its page index, and each step starts the next, so pages arrive in order 0, 1, 2, 3. handler
 * swaps each page view in listViews for a filled ListView or an empty-state text, and
 * MyPagerAdapter shows whatever listViews holds. currentPage is shared by the page listener and
 * the search watcher, and the type intent extra picks the mode: check-in shows check buttons and a
 * done button, while status returns one tapped friend.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.vallaren.object.Friend;
import com.vallaren.util.ConstantUtils;
import com.vallaren.util.DataBaseHelper;
import com.vallaren.views.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends Activity{
	
	private final String TAG = "FriendListActivity";
	
	private DataBaseHelper helper;
	
	private Button doneBtn,backbtn,refreshBtn,findNearbyFriendBtn;
	
	private EditText editSearch;
	
	/**
	 * Shared by all four page ListViews so each list fills its pager page.
	 */
	ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	
	private TextView allFriendText,closeFriendText,acqFriendtext,familyFriendText,titleText;
	
	private ViewPager viewPager;

	private List<View> listViews; 
	
	private List<Friend> friends,closeFriends,acqFriends,families,searchFriends;
	
	private List<Boolean> isCheckeds;
	
	private ArrayList<Friend> selectedFriends;
	
	private ProgressBar bar;
	
	private Typeface typeFace;
	
	private SharedPreferences sp;
	
	private LayoutInflater inflater;
	
	private MyPagerAdapter myPagerAdapter;
	
	private FriendAdapter adapter;
	
	/**
	 * textLength is the length of the search text, currentPage the page last selected (read by
	 * search and by the cursor animation), and type the launch mode read in onCreate.
	 */
	private int bmpW,textLength = 0,currentPage = 0,type;
	
	private ImageView cursor;
	
	/**
	 * Left margin in pixels that centres the cursor image within one quarter of the screen; set by
	 * InitImageView.
	 */
	private int offset = 0;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list_layout);
		
		init();
		
		// Defaults to 0 when the caller passes no type; compared with
		// ConstantUtils.CHECKIN_WITH_FRIEND and ConstantUtils.STATUS to choose the mode.
		type = getIntent().getIntExtra("type", 0);
		
		titleText.setText(Html.fromHtml("<b>My Friends</b>"));
		
		editSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				textLength = editSearch.getText().length(); 
				
				// a fresh list each time, so no other page's adapter holds it
				searchFriends = new ArrayList<Friend>();
				
				List<Friend> list = null;
				
				// Pages 0 to 3 map to all friends, close friends, acquaintances and family, in the
				// same order getListViews builds them.
				if (currentPage == 0)
					list = friends;
				 else if (currentPage == 1) {
					list = closeFriends;
				} else if (currentPage == 2) {
					list = acqFriends;
				} else if (currentPage == 3) {
					list = families;
				}
				// prefix match on the friend names of the current page
				for (int i = 0; i < list.size(); i++) {
					
					// Only names at least as long as the typed text are compared. With an empty
					// box, textLength is 0 and every name matches, so the whole page list is
					// shown.
					if (textLength <= list.get(i).getName().length()) {
						// Example: with "jo" typed, textLength is 2; "John" gives the prefix "Jo",
						// which equalsIgnoreCase accepts, while "J" was already skipped as shorter
						// than 2.
						if (editSearch.getText().toString().equalsIgnoreCase((String) list.get(i).getName().subSequence(0, textLength))) {
							searchFriends.add(list.get(i));
						}
					}
				}
				
				// the searched page gets its own adapter; the other pages keep theirs
				adapter = new FriendAdapter();
				adapter.setList(searchFriends);
				// Each page ListView's id equals its page index (set in getListView), so this
				// finds the current page's list; a page holding a loading bar or the empty text is
				// left as it is.
				if (viewPager.findViewById(currentPage) instanceof ListView) {
					((ListView)  viewPager.findViewById(currentPage)).setAdapter(adapter);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The done button belongs only to the check-in mode, where friends are picked with the row
		// check buttons.
		if (type != ConstantUtils.CHECKIN_WITH_FRIEND) {
			doneBtn.setVisibility(View.GONE);
		}
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendListActivity.this,UpdateStatus.class);
				Bundle bundle = new Bundle();
				// Returns the checked friends to the caller.
				bundle.putParcelableArrayList("friends", selectedFriends);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Must run before MyOnPageChangeListener is constructed below, since that listener
		// computes its cursor positions from offset and bmpW in its field initializers.
		InitImageView();
		
		InitTextView();
		
		// Fills listViews with one ListView per page; each stays empty until handler sets its
		// adapter.
		getListViews();  
		
		myPagerAdapter = new MyPagerAdapter(listViews);
		
		
		viewPager.setAdapter(myPagerAdapter);  
		viewPager.setCurrentItem(0);  
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());  
		
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				// Refresh drops the pager's children and empties all four lists so the load chain
				// starts again from no data.
				viewPager.removeAllViews();
 				
				friends.clear();closeFriends.clear();acqFriends.clear();families.clear();
				
				helper.reCreateTable("friend");
				
					 // show a loading bar on every page until the lists are reloaded
					 for (int i = 0; i < listViews.size(); i++) {
						RelativeLayout bar = (RelativeLayout)inflater.inflate(R.layout.refresh_bar_layout, null);
						  listViews.set(i, bar);
					}
					 
					// getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the
					// pager discard its pages and build them again from the loading bars.
					myPagerAdapter.setViews(listViews);
					myPagerAdapter.notifyDataSetChanged();
				 // handler later sees that these pages are not ListViews and builds a new ListView
				 // for each page it receives.
				 getAllTypeFriends();
			}
		});
		
		findNearbyFriendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendListActivity.this, NearbyFriendsActivity.class);
				startActivity(intent);
			}
		});
		
		// The friend table must exist before getAllTypeFriends queries it; it holds the id, the
		// name and a type label that marks close friends, acquaintances and family.
		boolean tableExists = DataBaseHelper.tabIsExist(this, "friend");  
		
		if (!tableExists) {
			DataBaseHelper dbHelper = new DataBaseHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "create table if not exists friend (id integer primary key autoincrement, name varchar(50), type varchar(20), unique(id));";
			db.execSQL(sql);
			db.close();
		}  
		
		// Starts the background load; the pager stays hidden behind the progress bar until handler
		// receives a page.
		getAllTypeFriends();
	} 
	
	private void init() {
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/girl.ttf");
		listViews = new ArrayList<View>();
		
		viewPager = (ViewPager) findViewById(R.id.friend_list_viewpager);
		// Hidden until handler shows it together with the first page it receives.
		viewPager.setVisibility(View.GONE);
		
		helper = new DataBaseHelper(this);
		
		friends = new ArrayList<Friend>();
		closeFriends = new ArrayList<Friend>();
		acqFriends = new ArrayList<Friend>();
		families = new ArrayList<Friend>();
		
		// One false flag is added per friend loaded into friends; the check buttons set them by
		// row position.
		isCheckeds = new ArrayList<Boolean>();
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		editSearch = (EditText) findViewById(R.id.friend_search_edittext);
		searchFriends = new ArrayList<Friend>();
		doneBtn = (Button) findViewById(R.id.friend_list_done_btn);
		backbtn = (Button) findViewById(R.id.friend_list_back_btn);
		refreshBtn = (Button) findViewById(R.id.friend_list_refresh_btn);
		findNearbyFriendBtn = (Button) findViewById(R.id.find_nearby_friend_btn);
		
		bar = (ProgressBar) findViewById(R.id.loading_friends);
		
		titleText = (TextView) findViewById(R.id.friend_list_title_text);
		titleText.setTypeface(typeFace);
		
		selectedFriends = new ArrayList<Friend>();
		
		// Holds the group ids that getCloseFriend, getAcq and getFamilies read under the keys
		// close_friends, acquaintances and family.
		sp = getSharedPreferences("currentuser", MODE_PRIVATE);
	}
	
	/**
	 * Builds the ListView for one page; the id is the page index so the search watcher can find
	 * this list with findViewById, and rows appear only once an adapter is set.
	 */
	private ListView getListView(int position,final List<Friend> friends) {
		ListView friendList = new ListView(this);
		friendList.setId(position);
		
		friendList.setLayoutParams(p);
		friendList.setCacheColorHint(getResources().getColor(R.color.seashell));
		
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In the status mode one tap picks a friend and ends the activity; in any other
				// mode the tap opens a chat and this list stays open beneath it.
				if (type == ConstantUtils.STATUS) {
					Intent intent = new Intent(FriendListActivity.this,UpdateStatus.class);
					// The friend that the tapped row shows, searched or not.
					intent.putExtra("friend", (Friend) parent.getItemAtPosition(position));
					setResult(RESULT_OK, intent); 
					finish();
					
				} else {
					Intent intent = new Intent(FriendListActivity.this,ChatActivity.class);
					intent.putExtra("friend", (Friend) parent.getItemAtPosition(position));
					startActivity(intent);
				}
				
			}
		});
		return friendList;
	}
	
	private void InitTextView() {
		allFriendText = (TextView) findViewById(R.id.all_friends_text);
		closeFriendText = (TextView) findViewById(R.id.close_friends_text);
		acqFriendtext = (TextView) findViewById(R.id.acquaintances_friends_text);
		familyFriendText = (TextView) findViewById(R.id.family_friends_text);
		
		// Tapping a tab label only moves the pager; onPageSelected then animates the cursor and
		// updates currentPage.
		allFriendText.setOnClickListener(new MyOnClickListener(0));
		closeFriendText.setOnClickListener(new MyOnClickListener(1));
		acqFriendtext.setOnClickListener(new MyOnClickListener(2));
		familyFriendText.setOnClickListener(new MyOnClickListener(3));
		
	}  
	
	private void InitImageView() {	
		cursor = (ImageView) findViewById(R.id.cursor); 
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor).getWidth(); 
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenW = dm.widthPixels;
		// Example: screenW 480 and bmpW 60 give offset (120 - 60) / 2 = 30, centring the cursor
		// under the first of four tabs.
		offset = (screenW / 4 - bmpW) / 2; 
		
		Matrix matrix = new Matrix();  
		// The cursor starts under page 0; later moves are made by animations rather than by this
		// matrix.
		matrix.postTranslate(offset, 0);  
		cursor.setImageMatrix(matrix);  
	}
	  
	private void getListViews() {  
		listViews.add(getListView(0, friends));
		listViews.add(getListView(1, closeFriends));
		listViews.add(getListView(2, acqFriends));
		listViews.add(getListView(3, families));
	}
	
	/**
	 * Shown in place of a page whose friend list came back empty.
	 */
	private TextView getNoItemText() {
		TextView noItemText = new TextView(this);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		noItemText.setLayoutParams(p);
		noItemText.setGravity(Gravity.CENTER);
		noItemText.setText("No Item Found...");
	    noItemText.setTextSize(22);
	    noItemText.setTextColor(getResources().getColor(R.color.black));
	    return noItemText;
	}
	
	/**
	 * Runs the load chain off the UI thread; results reach the views only through messages to
	 * handler.
	 */
	private void getAllTypeFriends() {  
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Zero rows means the table holds no friends, so the whole list is fetched from
				// the Graph API; otherwise page 0 is posted from the stored rows and the chain
				// moves on to close friends.
				if (getFriendFromDataBase() == 0) {
					getAllFriends();
				} else {
					Message msg = handler.obtainMessage();
					msg.obj = friends;
					msg.arg1 = 0;
					msg.sendToTarget();
					
					getCloseFriend();
				}
			} 
		}).start();
	}
	 
	/**
	 * Fetches the user's friends from the Graph path me/friends, stores each as a table row, then
	 * reloads friends from the table so page 0 shows them ordered by name.
	 */
	private void getAllFriends() {
		
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
		mAsyncRunner.request("me/friends", new BaseRequestListener() {
			@Override
			public void onComplete(String response, final Object state) {
				try {
					JSONArray array = new JSONObject(response).optJSONArray("data");
					// A missing or empty data array ends the chain here: no page is posted and the
					// progress bar stays.
					if (array != null && array.length() != 0) {
						// One ContentValues is reused; each pass overwrites id and name before
						// saving the row.
						ContentValues values = new ContentValues();
						for (int i = 0; i < array.length(); i++) {
							values.put("id", array.optJSONObject(i).optString("id"));
							values.put("name", array.optJSONObject(i).optString("name"));
							helper.saveTable("friend",values);
							isCheckeds.add(false);
						}

						// friends is still empty here because the earlier read found no rows, so
						// this read fills it once.
						getFriendFromDataBase();
						Message msg = handler.obtainMessage();
						msg.arg1 = 0;
						msg.obj = friends;
						msg.sendToTarget();
					
						getCloseFriend();
					}
					
				} catch (JSONException e) {
					Log.v(TAG,e.toString());
				}
			}
		});
		
	}
	 
	/**
	 * Loads close friends from rows typed close_friends; when there are none, it fetches the
	 * members of the group stored under close_friends, labels their rows, rereads them, posts page
	 * 1 and continues with getAcq.
	 */
	private void getCloseFriend() {
		
		if (getCloseFriendFromDataBase() == 0) {
			
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
			
			mAsyncRunner.request(sp.getString("close_friends", null) + "/members", new BaseRequestListener() {
				
				@Override
				public void onComplete(final String response, final Object state) { 
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						JSONArray ary = jsonObject.optJSONArray("data");
						if (ary != null) {
							for (int i = 0; i < ary.length(); i++) {
								ContentValues values = new ContentValues();
								values.put("type", "close_friends");
								// Only the type value close_friends is passed, with the member's
								// id as the last argument; getCloseFriendFromDataBase then reads
								// back the rows carrying that type.
								helper.updateTable("friend", values, ary.optJSONObject(i).optString("id"));   
							}						
							getCloseFriendFromDataBase();
							Message msg = handler.obtainMessage();
							msg.arg1 = 1;
							msg.obj = closeFriends;
							msg.sendToTarget();
							getAcq();
						}
					} catch (JSONException e) {
						Log.v(TAG,e.toString());
					}
				} 
			});
		} else {
			Message msg = handler.obtainMessage();
			msg.arg1 = 1;
			msg.obj = closeFriends;
			msg.sendToTarget();
			getAcq();
		}
	 
	}
	
	/**
	 * Loads family for page 3 the same way getAcq loads acquaintances, and is the last step:
	 * nothing is started after page 3 is posted.
	 */
	private void getFamilies() {
		
		if (getFamilyFromDataBase() == 0) {
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
			
			mAsyncRunner.request(sp.getString("family", null) + "/members", new BaseRequestListener() {
				
				@Override
				public void onComplete(final String response, final Object state) {  
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						JSONArray ary = jsonObject.optJSONArray("data");
						if (ary != null) { 
							for (int i = 0; i < ary.length(); i++) {
								Friend friend = new Friend();
								friend.setId(ary.optJSONObject(i).optString("id"));
								friend.setName(ary.optJSONObject(i).optString("name"));
								// Members go straight into families from the response; they are
								// not written to the table.
								families.add(friend);
							}
							 
							getFamilyFromDataBase();
							Message msg = handler.obtainMessage();
							msg.arg1 = 3;
							msg.obj = families;
							msg.sendToTarget();
						}  
					} catch (JSONException e) {
						Log.v(TAG,e.toString());
					}
				}
			});
		} else {  
			Message msg = handler.obtainMessage();
			msg.arg1 = 3;
			msg.obj = families;
			msg.sendToTarget();
		}  
	}
	
	/**
	 * Loads acquaintances for page 2 from rows typed acquaintances or, when there are none, from
	 * the members of the group stored under acquaintances, then hands over to getFamilies.
	 */
	private void getAcq() {
		
		if (getAcqFriendFromDataBase() == 0) {
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(ActivityShareDataHelper.getFacebook());
			
			mAsyncRunner.request(sp.getString("acquaintances", null) + "/members", new BaseRequestListener() {
				
				@Override
				public void onComplete(final String response, final Object state) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						JSONArray ary = jsonObject.optJSONArray("data");
						if (ary != null) {
							for (int i = 0; i < ary.length(); i++) {
								Friend acquaintancy = new Friend();
								acquaintancy.setId(ary.optJSONObject(i).optString("id"));
								acquaintancy.setName(ary.optJSONObject(i).optString("name"));
								acqFriends.add(acquaintancy);
							}
							
							getAcqFriendFromDataBase();
							Message msg = handler.obtainMessage();
							msg.arg1 = 2;
							msg.obj = acqFriends;
							msg.sendToTarget();
							
							getFamilies();
						}
						
					} catch (JSONException e) {
						Log.v(TAG,e.toString());
					}
				}
			});
		}else {
			Message msg = handler.obtainMessage();
			msg.arg1 = 2;
			msg.obj = acqFriends;
			msg.sendToTarget();
			
			getFamilies();
		}
		
	}
	
	/**
	 * Appends every row of the friend table to friends, ordered by name, adding a false check flag
	 * for each; the returned row count tells getAllTypeFriends whether the table was empty.
	 */
	private int getFriendFromDataBase() {
		Friend friend;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("friend", new String[]{"id","name"}, null, null, null, null, "name");  
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			friend = new Friend();
			friend.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			friend.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			friends.add(friend);
			isCheckeds.add(false);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cursor.getCount();
	}
	
	/**
	 * Appends rows whose type is close_friends to closeFriends, ordered by name, using its own
	 * DataBaseHelper; the count tells getCloseFriend whether to fetch from the network.
	 */
	private int getCloseFriendFromDataBase() {
		Friend friend;
		DataBaseHelper helper = new DataBaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("friend", new String[]{"id","name"},"type = ?", new String[]{"close_friends"}, null, null, "name");    
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) { 
			friend = new Friend();
			friend.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			friend.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			closeFriends.add(friend); 
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cursor.getCount();
	}
	
	/**
	 * Same read as getCloseFriendFromDataBase for rows typed acquaintances, filling acqFriends for
	 * page 2.
	 */
	private int getAcqFriendFromDataBase() {
		Friend friend;
		DataBaseHelper helper = new DataBaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("friend", new String[]{"id","name"},"type = ?", new String[]{"acquaintances"}, null, null, "name");    
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) { 
			friend = new Friend();
			friend.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			friend.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			acqFriends.add(friend); 
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cursor.getCount();
	}
	
	/**
	 * Same read as getCloseFriendFromDataBase for rows typed family, filling families for page 3.
	 */
	private int getFamilyFromDataBase() {
		Friend friend;
		DataBaseHelper helper = new DataBaseHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("friend", new String[]{"id","name"},"type = ?", new String[]{"family"}, null, null, "name");    
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) { 
			friend = new Friend();
			friend.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
			friend.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			families.add(friend); 
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return cursor.getCount();
	}
	 
	// msg.arg1 is the page index, msg.obj the friend list of that page
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// No sender sets msg.what, so obtainMessage leaves it at 0 and every message takes
			// case 0.
			switch (msg.what) {
			case 0:
				// Any page that arrives hides the progress bar and shows the pager; later pages
				// simply repeat this.
				bar.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				synchronized (this) {
					adapter = new FriendAdapter();
					// An empty list replaces the page with the No Item Found text; a later refresh
					// turns it into a loading bar again.
					if (((List<Friend>)msg.obj).size() == 0) {
						listViews.remove(msg.arg1);
						listViews.add(msg.arg1,getNoItemText()); 
					} else {
						// First load: the page still holds the ListView from getListViews, so only
						// its adapter is set.
						if (listViews.get(msg.arg1) instanceof ListView) {
							adapter.setList((List<Friend>)msg.obj);
							((ListView) listViews.get(msg.arg1)).setAdapter(adapter);
						} else {
							// After a refresh the page holds a loading bar, so a new ListView is
							// built for that page and the pager is told to rebuild its pages.
							viewPager.removeAllViews();
							
							switch (msg.arg1) { 
							case 0:
								
								listViews.remove(msg.arg1);
								listViews.add(msg.arg1,getListView(msg.arg1, friends)); 
								adapter.setList(friends);
								
								break;
							case 1:
								
								listViews.remove(msg.arg1);
								listViews.add(msg.arg1, getListView(msg.arg1, closeFriends));
								adapter.setList(closeFriends);
								
								break;
							case 2:
								 
								listViews.remove(msg.arg1);
								listViews.add(msg.arg1,getListView(msg.arg1, acqFriends));
								adapter.setList(acqFriends);
								
								break;
							case 3:  
								
								listViews.remove(msg.arg1);
								listViews.add(msg.arg1,getListView(msg.arg1, families));
								adapter.setList(families);
								
								break;
							default:
								break;
							}  
							
							((ListView)  listViews.get(msg.arg1)).setAdapter(adapter);
							// setViews receives the same listViews object; POSITION_NONE in
							// getItemPosition makes the pager recreate every page.
							myPagerAdapter.setViews(listViews);
							myPagerAdapter.notifyDataSetChanged();
						}
					}
				break;
				}
			default:
				break;
			} 
		};
		
	}; 
	
	/**
	 * Adapter for one page's list; a new instance is made for each page load and for each search,
	 * so each keeps its own divider flags.
	 */
	private class FriendAdapter extends BaseAdapter {
		
		private List<Friend> friends;
		 /**
		  * First letter of the most recent divider found while setList scans the names.
		  */
		 private String captial = "";;
		private boolean[] isNeedDivider;
		public FriendAdapter() {
		}
	
			// marks the first friend of each initial letter so a divider is shown above it
			public void setList(List<Friend> friends) {
					this.friends = friends;
					captial = "";
					// Example: Ann, Amy, Bob give flags true, false, true, so dividers show above
					// Ann and Bob; the grouping relies on name order, as the database queries
					// return it, and the comparison is case-sensitive.
					isNeedDivider = new boolean[friends.size()];
					
					if (friends != null) {
						for (int i = 0; i < friends.size(); i++) {
							if (!captial.equals(friends.get(i).getName().substring(0,1))) {
								isNeedDivider[i] = true;
								captial = friends.get(i).getName().substring(0,1);
							}
						}
					}
		}
		
		/**
		 * Empties the list passed to setList, which is the caller's own list object, not a copy.
		 */
		public void clear() {
			 friends.clear();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.friendlist_item_layout, null);
				holder.imageView = (SmartImageView) convertView.findViewById(R.id.friend_profile_image); 
				holder.textView = (TextView) convertView.findViewById(R.id.friend_name_text);
				holder.checkBtn = (Button) convertView.findViewById(R.id.friend_check_btn);
				holder.divider = (RelativeLayout) convertView.findViewById(R.id.friend_and_nearby_listview_diviver);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The check button is hidden in every mode except check-in.
			if (type != ConstantUtils.CHECKIN_WITH_FRIEND) {
				holder.checkBtn.setVisibility(View.GONE);
			}
			
			// The divider's first child is expected to be the TextView that shows the letter.
			if (isNeedDivider[position]) {
				holder.divider.setVisibility(View.VISIBLE);
				((TextView)  holder.divider.getChildAt(0)).setText(friends.get(position).getName().substring(0,1));
			} else {
				holder.divider.setVisibility(View.GONE);
			}
			// Check state comes from selectedFriends, so it follows Friend's equality and stays
			// correct across recycled rows and new adapters.
			if (!selectedFriends.contains(friends.get(position))) {
				holder.checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.friend_select_nor));
			} else { 
				holder.checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.friend_select_pressed));
			}
			// A final copy lets the anonymous listener reach this row's views.
			final ViewHolder holder1 = holder;
			
			// A new listener is set on every bind, so a recycled button always toggles the friend
			// at its current position.
			holder.checkBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (!selectedFriends.contains(friends.get(position))) {
						holder1.checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.friend_select_pressed));
						// isCheckeds is indexed by the row position within this adapter's list.
						isCheckeds.set(position, true);
						selectedFriends.add(friends.get(position));
					} else {
						holder1.checkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.friend_select_nor));
						isCheckeds.set(position, false);
						selectedFriends.remove(friends.get(position));
					}
				}
			});
			
			// The profile picture URL is built from the friend's id on the Graph API picture
			// endpoint.
			holder.imageView.setImageUrl("https://graph.facebook.com/" + friends.get(position).getId()  + "/picture");
			holder.textView.setText(friends.get(position).getName());
			return convertView;
		}
		
		class ViewHolder {  
			
			private SmartImageView imageView;
			private TextView textView;
			private Button checkBtn;
			private RelativeLayout divider;  
		} 
	}
	
	/**
	 * Bound to one tab label; index is the page that tab selects.
	 */
	public class MyOnClickListener implements View.OnClickListener{ 
		
		private int index = 0;
		
        public MyOnClickListener(int i) { 
            index = i; 
        } 
         
        @Override 
        public void onClick(View v) { 
        	viewPager.setCurrentItem(index);
        } 
    }; 
    
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

    	/**
    	 * Computed when the listener is built: one is the width of a tab slot (offset on both
    	 * sides plus the cursor), so page n sits at n * one; for example, offset 30 and bmpW 60
    	 * give 120, 240 and 360.
    	 */
    	int one = offset * 2 + bmpW;  
        int two = one * 2;  
        int three = one * 3;
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;  
			// Each case animates from the x of the page being left to the x of the page chosen,
			// both measured from where the matrix first placed the cursor.
			switch (position) {
			case 0:
				if (currentPage == 1) {  
                    animation = new TranslateAnimation(one, 0, 0, 0);  
                } else if (currentPage == 2) {  
                    animation = new TranslateAnimation(two, 0, 0, 0);  
                } else if (currentPage == 3) {  
                    animation = new TranslateAnimation(three, 0, 0, 0);  
                }  
				break;
			case 1:
				if (currentPage == 0) {  
                    animation = new TranslateAnimation(0, one, 0, 0);  
                } else if (currentPage == 2) {  
                    animation = new TranslateAnimation(two, one, 0, 0); 
                } else if (currentPage == 3) {  
                    animation = new TranslateAnimation(three, one, 0, 0);  
                }  
				break;
			case 2:
				if (currentPage == 0) {  
                    animation = new TranslateAnimation(0, two, 0, 0);  
                } else if (currentPage == 1) {  
                    animation = new TranslateAnimation(one, two, 0, 0);  
                } else if (currentPage == 3) {  
                    animation = new TranslateAnimation(three, two, 0, 0);  
                }  
				break;
			case 3:
				if (currentPage == 0) {  
                    animation = new TranslateAnimation(0, three, 0, 0);  
                } else if (currentPage == 1) {  
                    animation = new TranslateAnimation(one, three, 0, 0);  
                } else if (currentPage == 2) {  
                    animation = new TranslateAnimation(two, three, 0, 0);  
                }
				break;
				
			default:
				break;
			}  
			// Updated only after the animation is chosen, because its start point comes from the
			// old page; the search watcher reads this value too.
			currentPage = position;  
			  
	        // setFillAfter keeps the cursor at its end point once the 300 ms move finishes, since
	        // the animation does not move the view itself.
	        animation.setFillAfter(true);
	        animation.setDuration(300);  
	        cursor.startAnimation(animation);  
			
		}
    } 
	
    /**
     * Each page is the view from listViews itself, so a page's key object is that view.
     */
    public class MyPagerAdapter extends PagerAdapter {  
        public List<View> listViews;  
  
        public MyPagerAdapter(List<View> views) {  
            listViews = views;  
        } 
         
        /**
         * Stores the list by reference; handler and refresh pass the activity's own listViews,
         * which they also edit in place.
         */
        public void setViews(List<View> views) {
        	  listViews = views;  
        }
        @Override 
        public void destroyItem(View view, int position, Object obj) {
        	((ViewPager)view).removeView((View) obj);  
        } 
  
        @Override  
        public void finishUpdate(View arg0) {}  
  
        @Override  
        public int getCount() {  
            return listViews.size();  
        }  
 
        /**
         * Adds the page view at index 0 of the pager and returns the view as the page key.
         */
        @Override  
        public Object instantiateItem(View view, int position) {  
            ((ViewPager) view).addView(listViews.get(position), 0);
            return listViews.get(position);  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object obj) {  
            // True only when the key is this very view, matching what instantiateItem returns.
            return view == obj;  
        }  
  
        @Override  
        public void restoreState(Parcelable arg0, ClassLoader arg1) {  
        }  
  
        @Override  
        public Parcelable saveState() {  
            // Nothing is saved, so restoreState has nothing to read back.
            return null;  
        }  
  
        @Override  
        public void startUpdate(View arg0) {}  
        
        // forces the pager to recreate pages after notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }  
    
	/**
	 * Closes without setting a result of its own.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
}
