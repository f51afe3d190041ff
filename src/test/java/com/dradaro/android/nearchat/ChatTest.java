/*
 * Drives the near and venue chat pages end to end against the server replacement. It covers
 * listing, distances, mentions, sending through the outbox, the empty room, taking back a refused
 * message, and posting while the fix has no locality. Test data goes in through AppTestBase's
 * helpers, rows are built with row and clicked directly, and waits key on the tasks' static
 * running flags and on the outbox. send parks the posting task on a paused executor so the row can
 * be captured before the server answers.
 */
package com.dradaro.android.nearchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradaro.android.nearchat.bean.ChatMessage;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.task.GetMessagesNearTask;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.utils.GoogleLocationUtils;
import com.dradaro.android.nearchat.utils.OutBox;
import com.dradaro.android.nearchat.utils.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ChatTest extends AppTestBase {

	private static int statusIcon(View row) {
		// Reads the resource the status drawable was created from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.sendStatus)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends the text with the post held back, so the row is seen before the server answers.
	 */
	private View send(View page, String text) {
		PausedExecutorService held = new PausedExecutorService();
		// Only tasks started while this override is set land in the held executor; it is reset
		// right after the click so reloads run as usual.
		ShadowPausedAsyncTask.overrideExecutor(held);
		((EditText) page.findViewById(R.id.etMessage)).setText(text);
		page.findViewById(R.id.butSend).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		ListView list = page.findViewById(R.id.listView);
		// The new message is the last row before the server has answered.
		View pending = row(list, list.getAdapter().getCount() - 1);
		// The returned view was built before runAll, so it keeps the pending look whatever the
		// post's outcome.
		held.runAll();
		return pending;
	}

	@Test
	public void aFixIsStoredAndTheDrawerShowsItsLocality() throws Exception {
		signIn("leo", "pw");
		PagerActivity pager = pagerAt(41.38712, 2.16996);

		// The stored fix is rounded to two decimals, 41.38712 to 41.39 and 2.16996 to 2.17, while
		// the accurate one keeps every digit.
		assertEquals(41.39, GoogleLocationUtils.getLastLocation(app).getLatitude(), 0);
		assertEquals(2.17, GoogleLocationUtils.getLastLocation(app).getLongitude(), 0);
		assertEquals(41.38712, GoogleLocationUtils.getLastLocationAccurate(app).getLatitude(), 0);
		TextView address = (TextView) pager.findViewById(R.id.tvAdress);
		assertEquals("Barcelona", address.getText().toString());
		assertEquals(View.VISIBLE, address.getVisibility());
	}

	@Test
	public void nearChatListsSendsAndMentions() throws Exception {
		signIn("ana", "pw");
		serverUser("bob", "pw2");
		// The first post is about 2 km from the fix below and lists as "2.x km"; the second is a
		// degree of latitude further south and falls outside the near room, so the list has one
		// row.
		postAs("bob", "pw2", 41.40, 2.19, null, "hi @ana welcome");
		postAs("bob", "pw2", 40.40, 2.19, null, "elsewhere");
		View page = pagerAt(41.3871, 2.1699).fragmentMessagesNear.getView();
		ListView list = page.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());

		View other = row(list, 0);
		assertEquals(View.VISIBLE, other.findViewById(R.id.layOther).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.layMe).getVisibility());
		assertEquals("bob", text(other, R.id.tvUserOther));
		// The decimal separator follows the locale, so both dot and comma are accepted.
		assertTrue(text(other, R.id.tvDistanceOther).matches("2[.,]\\d km"));
		Spanned text = (Spanned) ((TextView) other.findViewById(R.id.tvMessageOther)).getText();
		// Exactly one coloured span is expected, and it covers the mention of the signed-in nick.
		ForegroundColorSpan[] mention = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, mention.length);
		assertEquals("@ana", text.subSequence(text.getSpanStart(mention[0]), text.getSpanEnd(mention[0])).toString());

		// The mention button fills the input with '@', the author's nick and a space.
		other.findViewById(R.id.mention).performClick();
		assertEquals("@bob ", text(page, R.id.etMessage));

		View pending = send(page, "hello all");
		assertEquals(View.VISIBLE, pending.findViewById(R.id.layMe).getVisibility());
		assertEquals(R.drawable.ic_action_clock_grey, statusIcon(pending));
		// Waits until the outbox has drained and the reloaded list holds both messages.
		waitUntil(() -> OutBox.getOutBox(app).isEmpty() && !GetMessagesNearTask.taskRunning && list.getAdapter().getCount() == 2);
		assertEquals(R.drawable.ic_action_tick_grey, statusIcon(row(list, 1)));
		// Queried at the rounded position; the own message comes second, after the earlier post.
		assertEquals("hello all", serverMessages(41.39, 2.17, null).get(1).message);
	}

	@Test
	public void anEmptyRoomShowsThePlaceholderAndARefusedMessageCanBeTakenBack() throws Exception {
		// This user was never created on the server, and nothing was posted at 10.5, 10.5, so the
		// room is empty.
		PrefsManager.saveUser(app, new com.dradaro.android.nearchat.bean.User("nobody", "not-a-password"));
		View page = pagerAt(10.5, 10.5).fragmentMessagesNear.getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.emptyCommunity).getVisibility());
		assertTrue(text(page, R.id.emptyUser).contains("nobody"));

		// A send with an empty input queues nothing.
		page.findViewById(R.id.butSend).performClick();
		assertTrue(OutBox.getOutBox(app).isEmpty());

		send(page, "let me in");
		final ListView list = page.findViewById(R.id.listView);
		// The refusal shows as an error recorded on the queued message.
		waitUntil(() -> !GetMessagesNearTask.taskRunning && OutBox.getOutBox(app).get(0).errorWhileSending != null);
		View refused = row(list, 0);
		assertEquals(R.drawable.ic_action_cancel_grey, statusIcon(refused));

		// Tapping the status icon of a refused message puts its text back in the input and drops
		// it from both the list and the outbox.
		refused.findViewById(R.id.sendStatus).performClick();
		assertEquals("let me in", text(page, R.id.etMessage));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(OutBox.getOutBox(app).isEmpty());
	}

	@Test
	public void takingBackAMessageAfterARestartKeepsTheOtherPendingOnes() throws Exception {
		OutBox outBox = OutBox.getOutBox(app);
		ChatMessage first = new ChatMessage("ona", "first", 41.39, 2.17, "Gracia");
		outBox.add(first);
		outBox.add(new ChatMessage("ona", "second", 41.39, 2.17, "Gracia"));
		OutBox.setOutBox(app, outBox);
		// Clears the in-memory statics so the outbox is read back from what was saved.
		restartProcess();

		// first is the object from before the restart; the test expects removal to match its
		// reloaded copy, and the next restart makes the check read the saved result.
		OutBox.removeChatMessage(app, first);
		restartProcess();
		assertEquals(1, OutBox.getOutBox(app).size());
		assertEquals("second", OutBox.getOutBox(app).get(0).message);
	}

	@Test
	public void messagesSentWhileTheFixHasNoLocalityArePosted() throws Exception {
		signIn("pau", "pw");
		// A preselected venue lets page 3 open its chat without the chooser.
		UserPreferences prefs = PrefsManager.getUserPreferences(app);
		prefs.selectedVenueId = "v7";
		prefs.selectedVenueName = "Masia";
		PrefsManager.saveUserPreferences(app, prefs);
		PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
		locate(42.10, 1.85, "Cami Ral 3", null);
		// With no locality lastGoogleAddress stays null, so the wait counts the geocoder lookup
		// instead.
		waitUntil(() -> TestGeocoder.lookups == 1 && MessagesNearFragment.messageAdapter != null && !GetMessagesNearTask.taskRunning);
		assertNull(PagerActivity.lastGoogleAddress);

		send(pager.fragmentMessagesNear.getView(), "anyone here?");
		waitUntil(() -> OutBox.getOutBox(app).isEmpty() && !GetMessagesNearTask.taskRunning);
		assertEquals("anyone here?", serverMessages(42.10, 1.85, null).get(0).message);

		// Item 3 of the pager is the venue chat.
		pager.viewPager.setCurrentItem(3);
		waitUntil(() -> MessagesVenueFragment.messageAdapter != null && !GetMessagesVenueTask.taskRunning);
		send(pager.fragmentMessagesVenue.getView(), "at the masia");
		waitUntil(() -> OutBox.getOutBox(app).isEmpty() && !GetMessagesVenueTask.taskRunning);
		// Venue rooms are looked up at 0, 0 here: the venue id alone picks the room.
		assertEquals("at the masia", serverMessages(0, 0, "v7").get(0).message);
	}

	@Test
	public void withoutAVenueTheChooserShows() throws Exception {
		signIn("vic", "pw");
		PagerActivity pager = pagerAt(41.3871, 2.1699);
		pager.viewPager.setCurrentItem(3);
		waitUntil(() -> pager.fragmentMessagesVenue != null && pager.fragmentMessagesVenue.getView() != null);
		assertEquals(View.VISIBLE, pager.fragmentMessagesVenue.getView().findViewById(R.id.chooseVenue).getVisibility());
	}

	@Test
	public void aVenueChatListsItsMessagesAndSendsToItsRoom() throws Exception {
		signIn("eva", "pw");
		serverUser("max", "pw2");
		postAs("max", "pw2", 43.29, 5.37, "v1", "at the bar");
		UserPreferences prefs = PrefsManager.getUserPreferences(app);
		prefs.selectedVenueId = "v1";
		prefs.selectedVenueName = "Bar Pepe";
		PrefsManager.saveUserPreferences(app, prefs);

		PagerActivity pager = pagerAt(43.2965, 5.3698);
		pager.viewPager.setCurrentItem(3);
		waitUntil(() -> MessagesVenueFragment.messageAdapter != null && !GetMessagesVenueTask.taskRunning);
		View page = pager.fragmentMessagesVenue.getView();
		// Once a venue is chosen the chooser is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.chooseVenue).getVisibility());
		ListAdapter messages = ((ListView) page.findViewById(R.id.listView)).getAdapter();
		assertEquals("at the bar", ((ChatMessage) messages.getItem(0)).message);

		send(page, "me too");
		waitUntil(() -> OutBox.getOutBox(app).isEmpty() && !GetMessagesVenueTask.taskRunning);
		assertEquals("me too", serverMessages(0, 0, "v1").get(1).message);
		// The venue post does not also appear in the near room at that place.
		assertTrue(serverMessages(43.3, 5.37, null).isEmpty());
	}
}
