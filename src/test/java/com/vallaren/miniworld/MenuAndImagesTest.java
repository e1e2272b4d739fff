package com.vallaren.miniworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.vallaren.util.DataBaseHelper;
import com.vallaren.util.Utils;
import com.vallaren.views.SmartImageView;
import com.vallaren.xmpp.SASLXFacebookPlatformMechanism;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;

/** J18 the home menu and logout, J19 SmartImageView, and the cache and SASL rules under them. */
public class MenuAndImagesTest extends AppTestBase {

	private static void menu(MainActivity home, int item) {
		home.findViewById(R.id.menu_btn).performClick();
		shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void menuOpensProfileAndFriendsAndLogoutClearsEverythingUntilSignInAgain() throws Exception {
		startService(data());
		final MainActivity home = openHome();
		settle();
		menu(home, R.id.popup_my_profile_btn);
		assertEquals("Ann Lee", text(next(home, FriendProfileActivity.class), R.id.header_text));
		FriendsAndChatTest.friendsFromMenu(home);
		final File cache = new File(app.getCacheDir(), "web_image_cache");
		cache.mkdirs();
		new File(cache, "img").createNewFile();
		settle();

		menu(home, R.id.popup_logout_btn);
		waitFor("the cleared session, user, friends and images", new Callable<Boolean>() {
			public Boolean call() {
				return app.getSharedPreferences("facebook-session", 0).getAll().isEmpty()
						&& app.getSharedPreferences("currentuser", 0).getAll().isEmpty()
						&& !DataBaseHelper.tabIsExist(app, "friend") && cache.list().length == 0;
			}
		});
		assertTrue(home.isFinishing());
		LoginActivity login = next(home, LoginActivity.class);
		login.findViewById(R.id.sign_in_btn).performClick();
		assertTrue(login.isFinishing());
		final MainActivity again = next(login, MainActivity.class);
		waitFor("the home screen again", new Callable<Boolean>() {
			public Boolean call() {
				return text(again, R.id.username).equals("Ann");
			}
		});
	}

	@Test
	public void smartImageViewShowsAServedPictureAndCachesItOrKeepsTheFallback() throws Exception {
		startService(data());
		final SmartImageView good = new SmartImageView(app);
		good.setImageUrl(service.getGraphUrl() + "101/picture", R.drawable.portrait);
		final SmartImageView bad = new SmartImageView(app);
		bad.setImageUrl(service.getGraphUrl() + "999", R.drawable.portrait);
		final Drawable loading = bad.getDrawable();
		assertEquals(R.drawable.portrait, shadowOf(good.getDrawable()).getCreatedFromResId());
		waitFor("both loads", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(good.getDrawable()).getCreatedFromResId() != R.drawable.portrait
						&& bad.getDrawable() != loading;
			}
		});
		assertEquals(48, ((BitmapDrawable) good.getDrawable()).getBitmap().getWidth());
		File[] cached = new File(app.getCacheDir(), "web_image_cache").listFiles();
		assertEquals(1, cached.length);
		assertEquals(new File("stubs/picture.png").length(), cached[0].length());
		assertEquals(R.drawable.portrait, shadowOf(bad.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cacheHelpersCopeWithAMissingFolderAndCountFractionalMegabytes() throws Exception {
		String dir = app.getCacheDir() + "/web_image_cache/";
		assertEquals(0.0, Utils.getCacheSize(dir), 0);
		Utils.clearCache(dir);
		Utils.clearPartOfCache(dir, 0.5);

		new File(dir).mkdirs();
		RandomAccessFile f = new RandomAccessFile(dir + "a", "rw");
		f.setLength(1536 * 1024);
		f.close();
		assertEquals(1.5, Utils.getCacheSize(dir), 1e-9);
		Utils.clearCache(dir);
		assertEquals(0, new File(dir).list().length);
	}

	@Test
	public void saslMechanismAnswersTheChallengeWithEveryFacebookField() throws Exception {
		final List<Packet> sent = new ArrayList<Packet>();
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("chat.facebook.com", 5222)) {
			@Override
			public void sendPacket(Packet packet) {
				sent.add(packet);
			}
		};
		SASLXFacebookPlatformMechanism sasl = new SASLXFacebookPlatformMechanism(connection.getSASLAuthentication());
		sasl.authenticate("app-key", "chat.facebook.com", "tok=a&b");
		assertTrue(sent.get(0).toXML(), sent.get(0).toXML().contains("mechanism=\"X-FACEBOOK-PLATFORM\""));

		sasl.challengeReceived(StringUtils.encodeBase64("version=1&method=auth.xmpp_login&nonce=n%2B1"));
		String xml = sent.get(1).toXML();
		Map<String, String> reply = new HashMap<String, String>();
		String body = new String(StringUtils.decodeBase64(xml.replaceAll("<[^>]*>", "")), "UTF-8");
		for (String pair : body.split("&"))
			reply.put(pair.split("=")[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
		assertEquals("auth.xmpp_login", reply.get("method"));
		assertEquals("n+1", reply.get("nonce"));
		assertEquals("tok=a&b", reply.get("access_token"));
		assertEquals("app-key", reply.get("api_key"));
		assertEquals("1.0", reply.get("v"));
		assertTrue(reply.get("call_id").matches("\\d+"));
		assertEquals(6, reply.size());
	}
}
