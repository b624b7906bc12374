/*
 * Launches MainActivity under Robolectric, presses its views as a player would and asserts on
 * views, saved preferences, dialogs and the leaderboards map. Each test seeds SharedPreferences,
 * then launch() builds the activity and idles the main looper, because the promo feed and every
 * animation post their work there and none of it runs otherwise. The helpers share the activity
 * and board fields that launch() sets. On a new board paint() must run before tap(), and settle()
 * must follow a tap before the next tap or undo is checked.
 */
package com.valdelia.bubblepoppuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.valdelia.bubblepoppuzzle.mg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of shared/JOBS.md as a player runs them: MainActivity started with the promo stub
 * server up, its views touched and the main looper idled. A tall screen shows the "+N" popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
	/**
	 * Set by every launch(); a second launch in the same test replaces both, so later helpers act
	 * on the newest activity.
	 */
	MainActivity activity;
	BubbleBoardView board;

	/**
	 * Games.Leaderboards is a static final instance, so its best map outlives a test; clearing it
	 * keeps one test's submissions out of another's assertions.
	 */
	@Before
	public void clearLeaderboards() {
		Games.Leaderboards.best.clear();
	}

	// ---- helpers ----

	static void prefs(String file, String key, int value) {
		// commit() writes synchronously, so the value is stored before launch() builds the
		// activity that reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit()
				.putInt(key, value).commit();
	}

	/**
	 * A missing key reads as 0, so an unset preference and a stored 0 look alike, as in RATE_TYPE
	 * after "later".
	 */
	static int pref(String file, String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE)
				.getInt(key, 0);
	}

	/** Starts the app and waits until its promo has loaded from the stub server. */
	void launch() throws InterruptedException {
		// setup() drives the activity through create, start and resume, so its views and game
		// board exist when this returns.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		board = activity.gameView;
		// Polls up to 500 times at 10 ms, about five seconds, because the feed is read on a
		// background thread and its result reaches the UI only when the main looper is idled here.
		for (int i = 0; i < 500 && activity.promoDialog == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("promo loaded", activity.promoDialog != null);
	}

	/** A launch after which neither the promo nor the rating prompt is due. */
	void launchQuiet() throws InterruptedException {
		// The tests show that the feed's code is 1, so a saved CODE of 1 keeps the choice from
		// being reset. A RATE_TYPE of 1 is the value the rating "no" answer stores, after which
		// the prompt does not return.
		prefs("SCORE", "CODE", 1);
		prefs("CHOICE", "NO_COUNT", 1);
		prefs("SCORE", "RATE_TYPE", 1);
		launch();
	}

	static void touch(View view, int action, float x, float y) {
		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; both times are
		// 0 because no test checks them.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void press(int id) {
		// Presses by sending a lone ACTION_UP at the view's origin, with no DOWN before it. The
		// idle then runs whatever the press posted.
		touch(activity.findViewById(id), MotionEvent.ACTION_UP, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the latest confirm dialog. */
	static void answer(int button) {
		// Acts on the most recently created AlertDialog, so it must be called right after the
		// action that opened the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	int row(Bubble bubble) {
		// Inverts tap()'s mapping, y = topOffset + row*cellSize; rounding absorbs float error. For
		// example, with cellSize 72 and topOffset 100, a y of 748 gives row 9.
		return Math.round((bubble.y - board.topOffset) / board.cellSize);
	}

	/** Colours the new board: the given cells (row*10+column) colour 4, the rest with no touching pair. */
	void paint(Integer... group) {
		List<Integer> cells = Arrays.asList(group);
		// Paints history.get(0) as well, so that undoing back to the first board restores these
		// colours and not the board's random ones.
		for (List<Bubble> bubbles : Arrays.asList(board.bubbles, board.history.get(0))) {
			for (Bubble bubble : bubbles) {
				int row = row(bubble);
				// The fallback gives only colours 0 to 3, never 4. Side neighbours differ by 1 mod
				// 4 and vertical ones by 2 mod 4, so no unpainted pair touches. For example (9,3)
				// gives 21%4=1, (9,4) gives 22%4=2 and (8,3) gives 19%4=3.
				bubble.color = cells.contains(row * 10 + bubble.column) ? 4 : (2 * row + bubble.column) % 4;
			}
		}
	}

	void tap(int row, int column) {
		// Aims at the centre of the cell and sends only ACTION_DOWN; the tests score from it
		// without any UP.
		touch(board, MotionEvent.ACTION_DOWN, column * board.cellSize + board.cellSize / 2f,
				board.topOffset + row * board.cellSize + board.cellSize / 2f);
	}

	Bubble at(int row, int column) {
		for (Bubble bubble : board.bubbles) {
			// Exact float equality finds only bubbles resting on their cell, so a cell whose
			// bubble is still moving, or is popped, reads as null.
			if (!bubble.popped && bubble.x == column * board.cellSize
					&& bubble.y == board.topOffset + row * board.cellSize) {
				return bubble;
			}
		}
		return null;
	}

	/** Waits for the score label to count up to the score. */
	void countUp() throws InterruptedException {
		// Allows up to 500 rounds of 5 ms, about 2.5 s, because the label counts up over time
		// rather than jumping to the score.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (board.scoreView.getText().toString().equals("Score: " + board.score)) {
				return;
			}
			Thread.sleep(5);
		}
		fail("score label stuck at " + board.scoreView.getText());
	}

	/** Runs the drop and the column shifts to their end. */
	void settle() throws InterruptedException {
		// Advances the looper clock by a minute, running every delayed step scheduled in that
		// span, so the drop and the column shifts finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		countUp();
		assertFalse(board.busy);
	}

	List<String> snapshot() {
		List<String> cells = new ArrayList<String>();
		for (Bubble bubble : board.bubbles) {
			// Each entry holds the position, colour and popped flag, so equal lists mean the same
			// board in the same order.
			cells.add(bubble.x + "," + bubble.y + "," + bubble.color + "," + bubble.popped);
		}
		return cells;
	}

	int shown() {
		int count = 0;
		for (Bubble bubble : board.bubbles) {
			count += bubble.popped ? 0 : 1;
		}
		return count;
	}

	static int imageOf(ImageView view) {
		// Gives the resource id the drawable was created from, so a button image can be compared
		// with an R.drawable id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	boolean wasPlayed(int sound) throws Exception {
		// soundPool is private, so it is read by reflection to let its shadow report whether a raw
		// resource was played.
		Field field = BubbleBoardView.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(board)).wasResourcePlayed(sound);
	}

	// ---- 1, 13: launch ----

	@Test
	public void launchShowsMenu() throws Exception {
		launchQuiet();
		assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
		assertEquals(View.GONE, activity.gameLayout.getVisibility());
		assertEquals(R.drawable.sound_on, imageOf(activity.soundButton));
		assertEquals(R.drawable.logo, imageOf((ImageView) activity.findViewById(1)));
		assertSame(activity.menuLayout, activity.topAdView.getParent());
		assertSame(activity.gameLayout, activity.bottomAdView.getParent());
	}

	// ---- 2: sound ----

	@Test
	public void soundToggleIsSavedAndSilencesPops() throws Exception {
		launchQuiet();
		press(6);
		assertEquals(R.drawable.sound_off, imageOf(activity.soundButton));
		assertEquals(1, pref("GAME", "MUTE"));
		press(3);
		// 90 and 91 are row 9, columns 0 and 1. In these tests a group of two scores 10.
		paint(90, 91);
		tap(9, 0);
		assertEquals(10, board.score);
		assertFalse(wasPlayed(R.raw.bubble2));
		settle();

		// The second launch reads the MUTE value saved above and starts muted.
		launch();
		assertTrue(activity.soundMuted);
		assertEquals(R.drawable.sound_off, imageOf(activity.soundButton));
		press(6);
		assertEquals(R.drawable.sound_on, imageOf(activity.soundButton));
		assertEquals(0, pref("GAME", "MUTE"));
		press(3);
		paint(90, 91);
		tap(9, 0);
		assertTrue(wasPlayed(R.raw.bubble2));
		settle();
	}

	// ---- 3: classic ----

	@Test
	public void classicPopScoresDropsAndClosesColumns() throws Exception {
		launchQuiet();
		press(3);
		assertEquals(View.VISIBLE, activity.gameLayout.getVisibility());
		assertEquals(100, board.bubbles.size());
		for (Bubble bubble : board.bubbles) {
			assertTrue(bubble.color >= 0 && bubble.color < 5);
		}
		// column 5 and the bubble right of its foot
		paint(5, 15, 25, 35, 45, 55, 65, 75, 85, 95, 96);
		// Taken before the tap so the undo below can be compared with the untouched board.
		List<String> before = snapshot();
		tap(0, 5);
		// The popup is already up right after the tap, before anything settles. A group of 11
		// shows +253.
		assertTrue(board.showScorePopup && board.popupVisible);
		assertEquals("+253", board.scorePopupText);
		settle();
		assertEquals(253, board.score);
		assertEquals("Score: 253", board.scoreView.getText().toString());
		assertFalse(board.popupVisible);
		// column 6 fell by one
		assertNull(at(0, 6));
		// Cell (9,6) lost its painted bubble and now holds the one from row 8, whose colour is
		// (2*8+6)%4 = 2.
		assertEquals((2 * 8 + 6) % 4, at(9, 6).color);
		// columns 0 to 4 moved right into the empty column 5
		for (int row = 0; row < 10; row++) {
			assertNull(at(row, 0));
			// (2*row+4)%4 is column 4's colour, so column 4 now sits in column 5 and column 0 is
			// left empty.
			assertEquals((2 * row + 4) % 4, at(row, 5).color);
		}
		// The first board plus the board after the tap.
		assertEquals(2, board.history.size());

		// 5: undo puts the board and the score back, and never removes the first board
		press(108);
		assertEquals(before, snapshot());
		assertEquals(0, board.score);
		assertEquals("Score: 0", board.scoreView.getText().toString());
		// A second undo at the first board changes nothing and keeps that board.
		press(108);
		assertEquals(before, snapshot());
		assertEquals(1, board.history.size());
	}

	@Test
	public void tapPopsOnlyItsOwnTouchingColourAndIgnoresLoneBubblesAndMisses() throws Exception {
		launchQuiet();
		press(4);
		paint(90, 91, 93);
		// (9,3) is a lone colour-4 bubble, since its neighbours are colours 1, 2 and 3. The next
		// touch lands above the board, at half of topOffset. Neither spends a tap.
		tap(9, 3);
		touch(board, MotionEvent.ACTION_DOWN, board.cellSize / 2f, board.topOffset / 2f);
		settle();
		assertEquals(0, board.score);
		assertEquals(50, board.tapsRemaining);
		assertEquals(1, board.history.size());
		assertEquals(100, shown());

		tap(9, 0);
		settle();
		assertEquals(10, board.score);
		assertEquals("49", board.tapCountView.getText().toString());
		// In this mode the pair's cells are filled again, so 100 bubbles still show and the lone
		// bubble stays.
		assertEquals(4, at(9, 3).color);
		assertEquals(100, shown());
	}

	// ---- 4, 8, 10: tap count to its end ----

	@Test
	public void tapCountRefillsAndEndsAtZeroTaps() throws Exception {
		// A saved record of 20, which the 50 pairs of 10 points, 500 in all, will beat.
		prefs("SCORE", "HIGHEST_SCORE_TAP_COUNT", 20);
		launchQuiet();
		press(5); // signs in
		// Takes the activity started by the press, so the next check of started activities sees
		// only new ones.
		shadowOf(activity).getNextStartedActivityForResult();
		press(4);
		assertEquals("50", board.tapCountView.getText().toString());
		assertEquals("Record: 20", board.recordView.getText().toString());
		for (int tap = 1; tap <= 50; tap++) {
			// Repainted before every tap, so each tap pops exactly the pair at (9,0) and (9,1).
			paint(90, 91);
			tap(9, 0);
			countUp();
			assertEquals("" + (50 - tap), board.tapCountView.getText().toString());
			// The last tap is not settled, so the New Game press below comes while its drop still
			// runs.
			if (tap < 50) {
				assertFalse(activity.endGameDialog.isShowing());
				settle();
				assertEquals(100, shown());
				assertEquals(tap + 1, board.history.size());
			}
		}
		assertTrue(activity.endGameDialog.isShowing());
		assertEquals("Score: 500", activity.endGameScoreText.getText().toString());
		assertEquals("Record: 500", activity.endGameRecordText.getText().toString());
		assertEquals(500, pref("SCORE", "HIGHEST_SCORE_TAP_COUNT"));
		// The map holds Long values, so the expected score is boxed to match.
		assertEquals(Long.valueOf(500), Games.Leaderboards.best.get("leaderboard_tap_count"));

		// New Game while the last drop still runs: a new board that takes taps
		int plays = pref("SCORE", "PLAY_COUNT");
		activity.endGameDialog.findViewById(203).performClick();
		assertFalse(activity.endGameDialog.isShowing());
		assertEquals(plays + 1, pref("SCORE", "PLAY_COUNT"));
		// New Game stays in the mode that just ended.
		assertEquals(1, activity.gameMode);
		assertEquals("50", board.tapCountView.getText().toString());
		paint(90, 91);
		tap(9, 0);
		settle();
		assertEquals(10, board.score);
	}

	// ---- 5: undo in tap count ----

	@Test
	public void undoGivesTheTapBackNeverAboveFifty() throws Exception {
		launchQuiet();
		press(4);
		paint(90, 91);
		List<String> before = snapshot();
		tap(9, 0);
		press(108); // ignored while the board still moves
		settle();
		assertEquals(10, board.score);
		assertEquals("49", board.tapCountView.getText().toString());
		press(108);
		assertEquals(before, snapshot());
		assertEquals(0, board.score);
		assertEquals("50", board.tapCountView.getText().toString());
		// Undo at the first board gives no extra tap back: the count stays at 50.
		press(108);
		assertEquals(50, board.tapsRemaining);
		assertEquals(before, snapshot());
	}

	// ---- 6: new game ----

	@Test
	public void newGameAsksOnlyWithPoints() throws Exception {
		launchQuiet();
		press(3);
		// The second pair, at row 0 columns 8 and 9, leaves a move after the first pop, so no end
		// dialog opens.
		paint(90, 91, 8, 9);
		tap(9, 0);
		settle();
		List<String> played = snapshot();

		press(107);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// The negative answer keeps both the score and the board.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(10, board.score);
		assertEquals(played, snapshot());

		press(107);
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, board.score);
		assertEquals("Score: 0", board.scoreView.getText().toString());
		assertEquals(1, board.history.size());
		assertEquals(100, shown());

		Bubble first = board.bubbles.get(0);
		press(107);
		// With a score of 0 no new confirm dialog is made, yet the board is still replaced.
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertNotSame(first, board.bubbles.get(0));
	}

	// ---- 7: back ----

	@Test
	public void backInGameAsksToQuitThenBackOnMenuCloses() throws Exception {
		launchQuiet();
		press(3);
		// In a game, back asks first; the positive answer returns to the menu with the score
		// reset.
		activity.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
		assertEquals(View.GONE, activity.gameLayout.getVisibility());
		assertEquals(0, board.score);
		assertFalse(activity.isFinishing());

		// On the menu, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// ---- 8, 9, 10: classic game over, records and leaderboards ----

	@Test
	public void classicGameOverSavesABeatenRecordAndSubmitsIt() throws Exception {
		launchQuiet();
		press(5); // signs in
		shadowOf(activity).getNextStartedActivityForResult();
		press(3);
		paint(90, 91);
		tap(9, 0);
		settle();
		assertTrue(activity.endGameDialog.isShowing());
		assertEquals("Score: 10", activity.endGameScoreText.getText().toString());
		assertEquals("Record: 10", activity.endGameRecordText.getText().toString());
		assertEquals(10, pref("SCORE", "HIGHEST_SCORE_CLASSIC"));
		assertEquals(Long.valueOf(10), Games.Leaderboards.best.get("leaderboard_classic"));
		// Only the mode that was played gets a submission.
		assertNull(Games.Leaderboards.best.get("leaderboard_tap_count"));

		activity.endGameDialog.findViewById(203).performClick();
		// New Game from the end dialog stays in classic, and the board shows the new record.
		assertEquals(0, activity.gameMode);
		assertEquals(View.VISIBLE, activity.gameLayout.getVisibility());
		assertEquals("Record: 10", board.recordView.getText().toString());
	}

	@Test
	public void recordKeptWhenNotBeatenAndHighScoresSubmitsTheWaitingScore() throws Exception {
		prefs("SCORE", "HIGHEST_SCORE_CLASSIC", 40);
		prefs("SCORE", "HIGHEST_SCORE_TAP_COUNT", 77);
		launchQuiet();
		press(4);
		assertEquals("Record: 77", board.recordView.getText().toString());
		activity.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		press(3);
		assertEquals("Record: 40", board.recordView.getText().toString());
		paint(90, 91);
		tap(9, 0);
		settle();
		assertEquals("Record: 40", activity.endGameRecordText.getText().toString());
		assertEquals(40, pref("SCORE", "HIGHEST_SCORE_CLASSIC"));
		// 10 does not beat 40, and nothing reaches the leaderboards before the player signs in.
		assertTrue(Games.Leaderboards.best.isEmpty());

		activity.endGameDialog.findViewById(204).performClick();
		assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
		press(5);
		// Signing in from the menu submits the score that was waiting, then opens the
		// leaderboards.
		assertEquals(Long.valueOf(10), Games.Leaderboards.best.get("leaderboard_classic"));
		IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(5001, opened.requestCode);
		assertEquals(Leaderboards.ACTION_SHOW, opened.intent.getAction());
		// Once signed in, a press only opens the leaderboards again.
		press(5);
		assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	// ---- 11: rating ----

	/** A launch after two plays, with the promo not due, so the rating prompt shows. */
	void launchRatingDue() throws InterruptedException {
		// Two plays with RATE_TYPE unset, and the promo settled, so only the rating prompt shows.
		prefs("SCORE", "PLAY_COUNT", 2);
		prefs("SCORE", "CODE", 1);
		prefs("CHOICE", "NO_COUNT", 1);
		launch();
	}

	void touchRating(int id) {
		// The rating dialog's views are touched with ACTION_DOWN, not pressed.
		touch(activity.ratingDialog.findViewById(id), MotionEvent.ACTION_DOWN, 0, 0);
	}

	@Test
	public void ratingNeedsAStarAndHighRatingsOpenTheStore() throws Exception {
		launchRatingDue();
		assertTrue(activity.ratingDialog.isShowing());
		touchRating(608);
		// Confirming with no star chosen keeps the dialog open and starts nothing.
		assertTrue(activity.ratingDialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		touchRating(606);
		assertEquals(R.drawable.star_yellow, imageOf(activity.rateStar4));
		assertEquals(R.drawable.star_gray, imageOf(activity.rateStar5));
		touchRating(608);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.valdelia.bubblepoppuzzle.mg", store.getDataString());
		assertEquals(2, pref("SCORE", "RATE_TYPE"));
		assertFalse(activity.ratingDialog.isShowing());
	}

	@Test
	public void ratingLaterAsksAgainAndLowRatingsThank() throws Exception {
		launchRatingDue();
		touchRating(609);
		assertFalse(activity.ratingDialog.isShowing());
		assertEquals(0, pref("SCORE", "RATE_TYPE"));

		launch();
		assertTrue(activity.ratingDialog.isShowing());
		touchRating(604);
		// A low star count thanks the player with a toast, opens no store and still stores 2.
		touchRating(608);
		assertTrue(ShadowToast.showedCustomToast("Thank you for your rating!", R.id.text));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, pref("SCORE", "RATE_TYPE"));
	}

	@Test
	public void ratingNoIsNeverAskedAgain() throws Exception {
		launchRatingDue();
		touchRating(610);
		assertEquals(1, pref("SCORE", "RATE_TYPE"));
		launch();
		assertFalse(activity.ratingDialog.isShowing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// ---- 12: promo ----

	@Test
	public void promoOnBackAndItsNoIsRemembered() throws Exception {
		launch();
		// With no saved code, the feed's code 1 is stored on the first launch.
		assertEquals(1, pref("SCORE", "CODE"));
		activity.onBackPressed();
		assertTrue(activity.promoDialog.isShowing());
		assertFalse(activity.isFinishing());
		activity.promoDialog.findViewById(101).performClick();
		assertFalse(activity.promoDialog.isShowing());
		// After the promo's "no", NO_COUNT is 1, and the next back goes straight to closing.
		assertEquals(1, pref("CHOICE", "NO_COUNT"));
		activity.onBackPressed();
		assertFalse(activity.promoDialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newPromoCodeAsksAgainAndTheBannerOpensThePromotion() throws Exception {
		prefs("SCORE", "PLAY_COUNT", 2);
		prefs("SCORE", "RATE_TYPE", 1);
		// The saved code 7 differs from the feed's 1, so the load clears CHOICE_TYPE and NO_COUNT,
		// as asserted below.
		prefs("SCORE", "CODE", 7);
		prefs("CHOICE", "CHOICE_TYPE", 1);
		prefs("CHOICE", "NO_COUNT", 1);
		launch();
		assertEquals(1, pref("SCORE", "CODE"));
		assertEquals(0, pref("CHOICE", "CHOICE_TYPE"));
		assertEquals(0, pref("CHOICE", "NO_COUNT"));

		press(3);
		activity.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.promoDialog.isShowing());
		// Pressing the banner opens the promoted address and records a CHOICE_TYPE of 1.
		activity.promoDialog.findViewById(103).performClick();
		assertEquals("https://example.com/promoted-game",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, pref("CHOICE", "CHOICE_TYPE"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deadPromoAddressLeavesNoPromoAndTheMenuWorks() throws Exception {
		launchQuiet();
		// Cleared so that only the new loader could set it again.
		activity.promoDialog = null;
		PromoManager promo = new PromoManager(activity);
		// Port 1 on loopback refuses the connection, so load() ends in its catch and posts
		// nothing.
		promo.feedUrl = "http://127.0.0.1:1/promo.json";
		promo.load();
		// Gives the failing thread about 300 ms and idles the looper each time, so any posted
		// dialog would appear.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(activity.promoDialog);
		press(3);
		assertEquals(View.VISIBLE, activity.gameLayout.getVisibility());
	}
}
