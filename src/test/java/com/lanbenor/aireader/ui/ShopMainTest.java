/*
 * Checks the shop's main screen after a first entry on the publish side. The navigation spinner
 * switches the lists to the original side and the saved choice. The pager moves by a fake drag and
 * by its title tabs, and the action bar item returns to the shelf. With the access token cleared,
 * opening the shop signs in again. The ObSender singleton reports a failed sign-in, so that test
 * adds its own observer and removes it before returning.
 */
package com.lanbenor.aireader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.framework.winsland.R;
import com.framework.winsland.common.ObSender;
import com.lanbenor.aireader.AireaderData;
import com.lanbenor.aireader.AireaderPrefs;
import com.lanbenor.aireader.AppDriver;
import com.lanbenor.aireader.protocol.bean.CategoryItem;
import com.lanbenor.aireader.ui.bean.CommonMessage;
import com.lanbenor.stubserver.ReaderServer;

import java.util.ArrayList;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop's main screen (issue 9, job 1): publish/original switch, its pages by tab and swipe, the shelf item, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopMainTest extends ShopJobs {

	@Before
	public void shop() throws Exception {
		enterShop(false);
	}

	@Test
	public void navListSwitchesBetweenPublishAndOriginal() throws Exception {
		// On the publish side this title is at position 1 of the main list; after the switch, the
		// original side puts another title there.
		assertEquals("A Short Atlas of Winds", book((ListView) view(R.id.listView_main), 1));
		// Index 1 of the spinner is the original side; choosing it also updates the saved
		// favourite.
		first(Spinner.class).setSelection(1);
		d.settle();
		assertTrue(AireaderPrefs.getInstance().curFavoriteOrg());
		assertEquals("The Quiet Blade of Qinghe", book((ListView) view(R.id.listView_main), 1));
	}

	@Test
	public void pagesSwitchBySwipeAndTab() throws Exception {
		ViewPager pager = view(R.id.viewpager);
		pager.beginFakeDrag();
		// Dragging right by three quarters of the page width goes back one page, so the pager ends
		// on page 0, the rank list.
		pager.fakeDragBy(pager.getWidth() * 0.75f);
		pager.endFakeDrag();
		d.settle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("A Short Atlas of Winds", book((ListView) view(R.id.rank_listView), 0));
		for (int i = 0; i < 2; i++) {
			// The third title is tapped twice, with the app settling after each tap, before page 2
			// and its category grid are checked.
			AppDriver.all(view(R.id.pagertitle), TextView.class, new ArrayList<TextView>()).get(2).performClick();
			d.settle();
		}
		assertEquals(2, pager.getCurrentItem());
		GridView grid = view(R.id.catalogGridview);
		until(() -> grid.getCount() > 0);
		assertEquals("Fiction", ((CategoryItem) grid.getItemAtPosition(0)).getName());
	}

	@Test
	public void bookshelfItemGoesBackToTheShelf() throws Exception {
		// The item is found by its content description, so every view in the window is searched
		// and each match is clicked.
		for (View item : AppDriver.all(d.current.getWindow().getDecorView(), View.class, new ArrayList<View>()))
			if ("书架".equals(String.valueOf(item.getContentDescription())))
				item.performClick();
		d.settle();
		assertEquals(BookShelfActivity.class, d.current.getClass());
	}

	@Test
	public void withoutAccessTokenTheShopSignsInFirst() throws Exception {
		// An empty token makes the shop sign in before it loads. The check right after open shows
		// the token is filled by the time open returns.
		AireaderData.getInstance().set_access_token("");
		d.open(new Intent(d.current, BookshopMainActivity.class));
		assertFalse(AireaderData.getInstance().get_access_token().isEmpty());
		ListView list = view(R.id.listView_main);
		assertEquals("A Short Atlas of Winds", book(list, 1));
		assertEquals("The Lighthouse Keeper's Ledger", book(list, 2));
		d.settle();
		// After settling, the list holds exactly two book rows once its header and footer are left
		// out.
		assertEquals(2, rows(list));
	}

	@Test
	public void withoutAccessTokenASignInTheServerFailsIsReported() throws Exception {
		CommonMessage[] result = new CommonMessage[1];
		// It keeps only the CommonMessage with appid 1900, so other messages on the bus cannot
		// fill the slot.
		Observer bus = (o, data) -> {
			if (data instanceof CommonMessage && ((CommonMessage) data).getAppid() == 1900)
				result[0] = (CommonMessage) data;
		};
		ObSender.getInstance().addObserver(bus);
		AireaderData.getInstance().set_access_token("");
		// The failed token request makes the shop's sign-in fail, and the app reports that failure
		// on the bus.
		ReaderServer.failNext("/oauth2/token");
		d.open(new Intent(d.current, BookshopMainActivity.class));
		until(() -> result[0] != null);
		// ObSender is a singleton, so the observer is removed before the assertion and is not left
		// for later tests.
		ObSender.getInstance().deleteObserver(bus);
		assertEquals(1, result[0].getResult());
	}
}
