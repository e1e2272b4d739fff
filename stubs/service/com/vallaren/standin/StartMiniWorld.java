/*
 * Starts MiniWorld under Robolectric, its host here, against the Facebook stand-in service on
 * stubs/data/sample.json: the launcher's splash, then the home screen, which signs in through the
 * stand-in. Prints what the home screen shows. Run: see README ("Start the app").
 */
package com.vallaren.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vallaren.miniworld.LoadingActivity;
import com.vallaren.miniworld.MainActivity;
import com.vallaren.miniworld.R;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartMiniWorld {

	@Test
	public void start() throws Exception {
		String data = new Scanner(new File("stubs/data/sample.json"), "UTF-8").useDelimiter("\\A").next();
		FacebookStandIn service = new FacebookStandIn(data);
		service.start(0);
		service.useAsFacebook();
		System.out.println("Facebook stand-in service at " + service.getGraphUrl());

		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash finished, opening " + next.getComponent().getShortClassName());
		Activity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		ListAdapter adapter = null;
		TextView user = (TextView) home.findViewById(R.id.username);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			adapter = ((android.widget.ListView) home.findViewById(R.id.news_feed_list)).getAdapter();
			if (user.getText().length() > 0 && adapter != null && adapter.getCount() > 2)
				break;
			Thread.sleep(50);
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Home screen of " + user.getText());
		ListAdapter feed = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.news_feed_list);
		for (int i = 0; i < feed.getCount(); i++) {
			StringBuilder line = new StringBuilder();
			shownText(feed.getView(i, null, list), line);
			System.out.println((i + 1) + ". " + line.toString().replace('\n', ' '));
		}
		service.stop();
	}

	private static void shownText(View view, StringBuilder line) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(line.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shownText(((ViewGroup) view).getChildAt(i), line);
	}
}
