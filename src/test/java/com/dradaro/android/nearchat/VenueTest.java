/*
 * Runs the venue list through the real pager and, separately, through VenueAdapter alone. The
 * first test uses helpers inherited from AppTestBase to sign in, add a second user with a post in
 * one venue, and open the pager at a fixed position. It then moves to the venues page and waits
 * for the venue task to finish before checking row texts, the ordering by distance and the row
 * layout. Last, it taps Bar Pepe and checks that the venue is selected, the pager moves to its
 * chat page and that venue's message loads. The second test needs no pager and checks the
 * hardcoded venues' icons, descriptions and hidden stats.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradaro.android.nearchat.adapter.VenueAdapter;
import com.dradaro.android.nearchat.bean.FoursquareVenue;
import com.dradaro.android.nearchat.bean.HardcodedVenue;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.GetNearFoursquareVenuesTask;
import com.dradaro.android.nearchat.utils.PrefsManager;

import org.junit.Test;

import java.util.Arrays;

public class VenueTest extends AppTestBase {

	@Test
	public void venuesNearAreListedAndPickingOneOpensItsChat() throws Exception {
		signIn("pau", "pw");
		serverUser("quim", "pw2");
		// The venue id here is the one a tap on Bar Pepe must store as selectedVenueId, so this
		// message can only appear if the venue chat loads by that id.
		postAs("quim", "pw2", 41.40, 2.16, "4b1f2a3c", "first round on me");
		final PagerActivity pager = pagerAt(41.3870, 2.1700);
		pager.viewPager.setCurrentItem(2);
		// Waiting on the static adapter and the task's running flag keeps the assertions from
		// reading the list before the background fetch has filled it.
		waitUntil(() -> FoursquareFragment.foursquareAdapter != null && !GetNearFoursquareVenuesTask.taskRunning);

		ListView list = (ListView) pager.fragmentFoursquare.getView().findViewById(R.id.listView);
		// Seven rows: row 0 is the All the world entry and rows 1 to 6 are FoursquareVenue items,
		// as the loop below casts them.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("All the world", text(row(list, 0), R.id.name));
		View nearest = row(list, 1);
		assertEquals("Mercat de la Boqueria", text(nearest, R.id.name));
		assertEquals("La Rambla 91", text(nearest, R.id.address));
		// The pattern accepts either decimal separator, so the check holds whichever locale
		// formats 0.6.
		assertTrue(text(nearest, R.id.distance).matches("0[.,]6 km"));
		assertEquals("250", text(nearest, R.id.likes));
		assertEquals("40", text(nearest, R.id.peopleHere));
		assertEquals(View.VISIBLE, nearest.findViewById(R.id.statsPeople).getVisibility());
		// Foursquare rows keep the icon INVISIBLE, which still takes up its space, while the
		// hardcoded venues in the next test show theirs.
		assertEquals(View.INVISIBLE, nearest.findViewById(R.id.icon).getVisibility());
		float density = app.getResources().getDisplayMetrics().density;
		// Measures the row 320 dp wide with unbounded height, as a list would, so a layout that
		// leaves the name no width fails here.
		nearest.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(nearest.findViewById(R.id.name).getMeasuredWidth() > 0);
		double previous = 0;
		// Starts at row 1 to skip the All the world entry and checks that distances never go down;
		// starting previous at 0 accepts any non-negative first distance.
		for (int i = 1; i < 7; i++) {
			double distance = ((FoursquareVenue) list.getAdapter().getItem(i)).distance;
			assertTrue(distance >= previous);
			previous = distance;
		}

		int barPepe = 1;
		// Looks Bar Pepe up by name instead of assuming its place in the distance order.
		while (!((FoursquareVenue) list.getAdapter().getItem(barPepe)).name.equals("Bar Pepe")) {
			barPepe++;
		}
		row(list, barPepe).performClick();
		waitUntil(() -> MessagesVenueFragment.messageAdapter != null && !GetMessagesVenueTask.taskRunning);
		assertEquals("4b1f2a3c", PrefsManager.getUserPreferences(app).selectedVenueId);
		// Picking a venue must move the pager to page 3 and give that page the venue's name as its
		// title.
		assertEquals(3, pager.viewPager.getCurrentItem());
		assertEquals("Bar Pepe", pager.pagerAdapter.getPageTitle(3));
		assertEquals("first round on me", MessagesVenueFragment.messageAdapter.getItem(0).message);
	}

	@Test
	public void hardcodedVenuesShowAnIconAndTheirDescriptionWithoutStats() {
		// A bare ListView fed straight from VenueAdapter, so this test needs no servers, location
		// or activity.
		ListView list = new ListView(app);
		list.setAdapter(new VenueAdapter(app, R.layout.item_foursquare_venue,
				Arrays.asList(HardcodedVenue.getAllTheWorld(), HardcodedVenue.getDradaroHQ(), HardcodedVenue.getTestVenue())));
		// Both arrays follow the order of the venue list above; only the test venue uses its own
		// address as its description, while the other two use string resources.
		int[] icons = { R.drawable.ic_action_globe, R.drawable.ic_action_dradaro, R.drawable.ic_action_star_10 };
		String[] descriptions = { app.getString(R.string.hardcoded_venue_alltheworld_desc),
				app.getString(R.string.hardcoded_venue_dradaro_desc), HardcodedVenue.getTestVenue().address };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			assertEquals(View.VISIBLE, icon.getVisibility());
			// getCreatedFromResId gives the resource the drawable was inflated from, so this
			// checks which icon was picked and not just that some icon is set.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(descriptions[i], text(row, R.id.address));
			// Hardcoded venues get an empty distance and both stats blocks GONE, unlike the
			// Foursquare rows, whose stats are shown.
			assertEquals("", text(row, R.id.distance));
			assertEquals(View.GONE, row.findViewById(R.id.statsPeople).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.statsLikes).getVisibility());
		}
	}
}
