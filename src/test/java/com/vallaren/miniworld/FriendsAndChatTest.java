/*
 * Covers the friend list screen and the chat screen. Static helpers open the list from the home
 * menu, wait for the family page's adapter, switch tabs and read or tap rows; other test classes
 * reuse them. The list test checks one page per tab, search on the all page, and that refresh
 * replaces a stale row in the friend table. The pick test checks that a friend chosen for a post
 * comes back as the result. The chat test sends first with no chat server, then with a refused
 * sign-in, then signs in and trades a message, a typing notice and a reply with a second XMPP
 * client. Connections created during a test are collected and closed in stopChat.
 */
package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vallaren.object.Friend;
import com.vallaren.standin.ChatStandIn;
import com.vallaren.util.DataBaseHelper;
import com.vallaren.xmpp.SASLXFacebookPlatformMechanism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The friend list and chat, through the home menu and the friend rows. */
public class FriendsAndChatTest extends AppTestBase {
	/**
	 * Tab view ids in page order: all, close friends, acquaintances, family; page(list, i) taps
	 * TABS[i].
	 */
	private static final int[] TABS = { R.id.all_friends_text, R.id.close_friends_text,
			R.id.acquaintances_friends_text, R.id.family_friends_text };
	private ChatStandIn chat;
	/**
	 * Every Smack connection created while the listener is registered, so stopChat can close the
	 * ones the chat screens opened.
	 */
	private final List<Connection> clients = new ArrayList<Connection>();
	private final ConnectionCreationListener made = new ConnectionCreationListener() {
		public void connectionCreated(Connection connection) {
			clients.add(connection);
		}
	};

	@After
	public void stopChat() {
		// Removed first, because creation listeners are registered on the Connection class as a
		// whole and would keep adding to this list during later tests.
		Connection.removeConnectionCreationListener(made);
		for (Connection c : clients)
			c.disconnect();
		// chat stays null in tests that never start a chat server.
		if (chat != null)
			chat.stop();
	}

	/** Home -> menu -> "my friends", once the four pages are loaded. */
	static FriendListActivity friendsFromMenu(MainActivity home) throws Exception {
		home.findViewById(R.id.menu_btn).performClick();
		// The menu opens as a popup window whose content view holds the menu buttons.
		PopupWindow menu = shadowOf(home.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.popup_my_friend_btn).performClick();
		return loaded(next(home, FriendListActivity.class));
	}

	static FriendListActivity loaded(final FriendListActivity list) throws Exception {
		// Polls only page 3; each poll goes through page(), which taps the family tab, so the list
		// is left on that tab.
		waitFor("the family page", new Callable<Boolean>() {
			public Boolean call() {
				return page(list, 3) != null;
			}
		});
		return list;
	}

	/** The ListView of page i after tapping its tab; null while the page has none. */
	static ListView page(Activity list, int i) {
		// Tapping the tab moves the pager there; the page view is then found by its id, which
		// equals its index i.
		list.findViewById(TABS[i]).performClick();
		View page = list.findViewById(R.id.friend_list_viewpager).findViewById(i);
		// Null until the page view is a ListView with an adapter set.
		return page instanceof ListView && ((ListView) page).getAdapter() != null ? (ListView) page : null;
	}

	static List<String> names(ListView page) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < page.getAdapter().getCount(); i++)
			names.add(((Friend) page.getAdapter().getItem(i)).getName());
		return names;
	}

	static void tap(ListView page, int position) {
		// Builds the row view from the adapter and passes position as both position and id to the
		// list's item click listener.
		page.performItemClick(page.getAdapter().getView(position, null, page), position, position);
	}

	@Test
	public void menuFriendListShowsFourPagesSearchesAndRefreshes() throws Exception {
		startService(data());
		final FriendListActivity list = friendsFromMenu(openHome());

		// Bob is a close friend, Cat an acquaintance and Dan family; the all page lists all three,
		// and the friend table holds one row for each.
		assertEquals(Arrays.asList("Bob Wu", "Cat Xu", "Dan Yi"), names(page(list, 0)));
		assertEquals(Arrays.asList("Bob Wu"), names(page(list, 1)));
		assertEquals(Arrays.asList("Cat Xu"), names(page(list, 2)));
		assertEquals(Arrays.asList("Dan Yi"), names(page(list, 3)));
		assertEquals(3, rows());

		page(list, 0);
		EditText search = (EditText) list.findViewById(R.id.friend_search_edittext);
		// Both a partial and a full name narrow the all page to Cat alone.
		search.setText("Ca");
		assertEquals(Arrays.asList("Cat Xu"), names(page(list, 0)));
		search.setText("Cat Xu");
		assertEquals(Arrays.asList("Cat Xu"), names(page(list, 0)));
		search.setText("");
		// the other pages keep their own lists, and a tap gives the friend that its row shows
		assertEquals(Arrays.asList("Dan Yi"), names(page(list, 3)));
		tap(page(list, 3), 0);
		// The tapped row's friend goes out as the parcelable extra friend of the next started
		// activity.
		Friend tapped = shadowOf(list).getNextStartedActivity().getParcelableExtra("friend");
		assertEquals("Dan Yi", tapped.getName());

		// A row absent from the served data; after refresh only the three served friends remain,
		// so refresh replaces the table instead of adding to it.
		ContentValues stale = new ContentValues();
		stale.put("id", "999");
		stale.put("name", "Zed Old");
		new DataBaseHelper(app).saveTable("friend", stale);
		list.findViewById(R.id.friend_list_refresh_btn).performClick();
		// Polls both the family and the all page, each poll tapping their tabs.
		waitFor("the reloaded list", new Callable<Boolean>() {
			public Boolean call() {
				return page(list, 3) != null && page(list, 0) != null;
			}
		});
		assertEquals(Arrays.asList("Bob Wu", "Cat Xu", "Dan Yi"), names(page(list, 0)));
		assertEquals(3, rows());
	}

	private long rows() {
		return DatabaseUtils.queryNumEntries(new DataBaseHelper(app).getReadableDatabase(), "friend");
	}

	@Test
	public void friendPickedForAPostComesBackToItsScreen() throws Exception {
		startService(data());
		openHome();
		settle();

		// Built on its own, after the home screen has run and settled.
		UpdateStatus post = Robolectric.buildActivity(UpdateStatus.class).setup().get();
		post.findViewById(R.id.update_status_friend).performClick();
		FriendListActivity pick = loaded(next(post, FriendListActivity.class));
		// Row 1 of the all page is Cat Xu; in pick mode the tap finishes the list at once.
		tap(page(pick, 0), 1);
		assertTrue(pick.isFinishing());
		// Robolectric does not pass results between activities by itself, so the pick's result
		// code and intent are handed to the post screen here.
		shadowOf(post).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(),
				shadowOf(pick).getResultIntent());
		assertEquals("Post on: Cat Xu", text(post, R.id.update_post_on_friend_text));
	}

	@Test
	public void chatSendsReceivesAndShowsTyping() throws Exception {
		startService(data());
		Connection.addConnectionCreationListener(made);
		FriendListActivity list = friendsFromMenu(openHome());

		tap(page(list, 0), 0);
		ChatActivity early = next(list, ChatActivity.class);
		// No server runs yet: sending shows the connecting toast, and the XMPPTool tag later logs
		// the refused connection.
		early.findViewById(R.id.chat_sendmsg_btn).performClick();
		assertEquals("Connect to server...", ShadowToast.getTextOfLatestToast());
		waitFor("the refused connection", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("XMPPTool").isEmpty();
			}
		});

		// Serves chat on port 5222, the port the second client below dials.
		chat = new ChatStandIn(service, 5222);
		chat.start();
		// a refused sign-in leaves no connection to send on
		ActivityShareDataHelper.getFacebook().setAccessToken("tok-none");
		tap(page(list, 0), 0);
		final ChatActivity refused = next(list, ChatActivity.class);
		waitFor("the refused sign-in", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the activity's private connection field to be set before trying to
				// send.
				return ReflectionHelpers.getField(refused, "connection") != null;
			}
		});
		ShadowToast.reset();
		refused.findViewById(R.id.chat_sendmsg_btn).performClick();
		assertEquals("Connect to server...", ShadowToast.getTextOfLatestToast());
		// The valid token is restored, so the third chat screen signs in as Ann, user 100.
		ActivityShareDataHelper.getFacebook().setAccessToken(TOKEN);
		tap(page(list, 0), 0);
		final ChatActivity ann = next(list, ChatActivity.class);
		assertEquals("Bob Wu", text(ann, R.id.person_chated_name));
		final ListView messages = (ListView) ann.findViewById(R.id.chat_content_listview);
		waitFor("Ann signed in", new Callable<Boolean>() {
			public Boolean call() {
				return chat.isSignedIn("100");
			}
		});

		// Bob's own client registers the X-FACEBOOK-PLATFORM mechanism, puts it first in
		// preference at index 0, then signs in with his token.
		XMPPConnection bob = new XMPPConnection(new ConnectionConfiguration("chat.facebook.com", 5222));
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
		bob.connect();
		bob.login("YOUR_FACEBOOK_APP_ID", "tok-bob");
		// Collects every Message packet Bob receives, so Ann's message can be read with a 5 s
		// timeout.
		PacketCollector inbox = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		((EditText) ann.findViewById(R.id.chat_edit_msg)).setText("Hi Bob");
		// Clicks send again on each poll until the message list has a row.
		waitFor("the sent message", new Callable<Boolean>() {
			public Boolean call() {
				ann.findViewById(R.id.chat_sendmsg_btn).performClick();
				return messages.getAdapter().getCount() > 0;
			}
		});
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("Hi Bob", got.getBody());
		// The resource after the slash is stripped; Ann's address is her id 100 with a leading
		// dash.
		assertEquals("-100@chat.facebook.com", got.getFrom().replaceAll("/.*", ""));

		// A chat message carrying only the XEP-0085 composing state, which the screen shows as
		// Typing.
		Message typing = new Message("-100@chat.facebook.com", Message.Type.chat);
		typing.addExtension(new DefaultPacketExtension("composing", "http://jabber.org/protocol/chatstates"));
		bob.sendPacket(typing);
		final View typingText = ann.findViewById(R.id.chat_typing_text);
		waitFor("Typing", new Callable<Boolean>() {
			public Boolean call() {
				return typingText.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Typing", text(ann, R.id.chat_typing_text));

		// A reply with a body becomes the second list item and hides the typing notice.
		Message reply = new Message("-100@chat.facebook.com", Message.Type.chat);
		reply.setBody("Hi Ann");
		bob.sendPacket(reply);
		waitFor("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 2;
			}
		});
		assertEquals("Hi Ann", ((com.vallaren.object.Message) messages.getAdapter().getItem(1)).getMessage());
		assertEquals(View.GONE, typingText.getVisibility());
	}
}
