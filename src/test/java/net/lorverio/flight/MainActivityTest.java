/*
 * Drives MainActivity end to end under Robolectric, with the Choreographer paused so the app's
 * frame and game loops advance only as run steps the main looper in 5 ms slices of its clock. The
 * helpers build on one another: launch creates the activity and lets the menu settle, startRound
 * clicks Play and touches the game area, land pins a chosen falling object onto the cursor so a
 * catch or hit happens on demand, and gameOver uses land to end a round. Each test then reads
 * visibility, text, drawable resource ids and the activity's own fields, and coins are seeded
 * through the shared preferences whose count the shop then shows.
 */
package net.lorverio.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** Each job of the game, through MainActivity as Robolectric starts it, on the app's own clock. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can drive the lifecycle (pause, stop, destroy) after launch.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The activity under test; each launch replaces it.
	 */
	private MainActivity a;

	@Before
	public void setUp() {
		// With the Choreographer paused, its frames follow the main looper's clock, so nothing
		// animates between run calls and every test sees the same timing.
		ShadowChoreographer.setPaused(true);
	}

	private void launch() {
		// setup() takes the activity through create, start, resume and becoming visible before any
		// assertion.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		// Two seconds of app clock let the menu's entry animation finish, which the menu
		// visibility checks rely on.
		run(2000);
	}

	/** Lets the app's loops run for the given milliseconds of its clock. */
	private void run(int ms) {
		// Steps of 5 ms round up, so run(7) idles twice (10 ms) and run(2) still idles once.
		for (int t = 0; t < ms; t += 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
	}

	private void touch(View view, int action, float x) {
		// Down time and event time are both the current uptime; y is fixed at 200 and meta state
		// at 0, because only x decides which half is touched.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
	}

	private void press(View view, int ms) {
		touch(view, MotionEvent.ACTION_DOWN, 10);
		run(ms);
		touch(view, MotionEvent.ACTION_UP, 10);
		// The extra 50 ms lets the app handle the release before the caller checks anything.
		run(50);
	}

	private String text(TextView view) {
		return view.getText().toString();
	}

	private int image(ImageView view) {
		// Gives the resource id the drawable was inflated from, so tests can compare it with
		// R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Play, then the first touch (on the left half) starts the round; the cursor is then kept clear. */
	private void startRound() {
		a.flightPlay.performClick();
		// x 10 is on the left half, and this first down and up is what starts the round.
		touch(a.flightGameMenu, MotionEvent.ACTION_DOWN, 10);
		touch(a.flightGameMenu, MotionEvent.ACTION_UP, 10);
		run(20);
		a.flightCursor.setX(2000);
	}

	/** Holds object i still at (x, y). */
	private void park(int i, float x, float y) {
		a.badguyspeedtop[i] = 0;
		a.badguyspeedleft[i] = 0;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) a.badguys[i].getLayoutParams();
		// The position lives in the margins, so the params must be set back for the layout to take
		// the new place.
		params.leftMargin = (int) x;
		params.topMargin = (int) y;
		a.badguys[i].setLayoutParams(params);
	}

	/** Waits for a falling object of the type and lands it on the cursor, the other held above the screen. */
	private int land(String type) {
		// Polls for up to 30000 ms of app clock, checking both objects every 5 ms.
		for (int t = 0; t < 30000; t += 5) {
			for (int i = 0; i < a.badguys.length; i++) {
				// Requiring a parent skips an object that has been removed from the layout.
				if (type.equals(a.badguytype[i]) && a.badguys[i].getParent() != null) {
					a.flightCursor.setX(a.cursorMiddle);
					// 1 - i picks the other object, which works only while there are exactly two;
					// parking it at y -300 keeps it from touching the cursor or falling past
					// during the 50 ms below.
					park(1 - i, 100, -300);
					park(i, a.flightCursor.getX(), a.flightCursor.getY());
					// 50 ms gives the game loop several frames to see the overlap with the cursor.
					run(50);
					// Moving the cursor away at once keeps the same object from being met again.
					a.flightCursor.setX(2000);
					return i;
				}
			}
			run(5);
		}
		throw new AssertionError("no " + type + " fell");
	}

	/** Ends the round by a hit and the revive countdown running out; returns the score at the hit. */
	private int gameOver() {
		land("badguy");
		// Read right after the hit, before the revive countdown can change anything.
		int score = a.score;
		// Nothing touches the revive menu, so its countdown runs out within these 6000 ms and the
		// game-over screen shows.
		run(6000);
		return score;
	}

	/** How far falling object i has moved down. */
	private int top(int i) {
		return ((RelativeLayout.LayoutParams) a.badguys[i].getLayoutParams()).topMargin;
	}

	private void storeCoins(int coins) {
		// The count is stored as decimal text in Base64, e.g. 35 as the bytes of "35"; commit()
		// writes synchronously, so a launch that follows reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("pokerface", Context.MODE_PRIVATE).edit()
				.putString("facepoker", Base64.encodeToString(("" + coins).getBytes(), Base64.DEFAULT)).commit();
	}

	private String shopCoins() {
		// Opening the shop shows its coin line; back then returns to the menu, so callers can go
		// on.
		a.flightShopOpen.performClick();
		String coins = text(a.flightShopCoinsCount);
		a.onBackPressed();
		return coins;
	}

	@Test
	public void launchShowsTheMenuFromEmptyStorageWithFallingParticles() {
		// No coins are seeded here, so storage starts empty.
		launch();
		assertEquals(View.VISIBLE, a.flightPlay.getVisibility());
		assertEquals(View.VISIBLE, a.flightShopOpen.getVisibility());
		assertEquals("Highest Score : 0", text(a.flightHighScore));
		assertEquals("0", text(a.flightCoinsCount));
		assertEquals(View.GONE, a.flightCurrentScore.getVisibility());
		View particle = a.particles[0];
		assertSame(a.flightContainer, particle.getParent());
		int top = ((RelativeLayout.LayoutParams) particle.getLayoutParams()).topMargin;
		run(20);
		// Either particle 0 has been replaced by a new view or it has moved down within 20 ms.
		assertTrue(a.particles[0] != particle || ((RelativeLayout.LayoutParams) particle.getLayoutParams()).topMargin > top);

		// After destroy, the particle loop must stop: the same particle stays in slot 0 at the
		// same margin through 100 ms.
		controller.pause().stop().destroy();
		particle = a.particles[0];
		top = ((RelativeLayout.LayoutParams) particle.getLayoutParams()).topMargin;
		run(100);
		assertSame(particle, a.particles[0]);
		assertEquals(top, ((RelativeLayout.LayoutParams) particle.getLayoutParams()).topMargin);
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp-xxxhdpi")
	public void theMenuStillSlidesToTheCentreOnAScreenTallerThan2000Pixels() {
		launch();
		assertTrue(a.flightContainer.getHeight() > 2000);
		assertEquals(View.VISIBLE, a.flightPlay.getVisibility());
	}

	@Test
	public void playShowsTouchToStartWithTheChosenCursor() {
		launch();
		a.flightPlay.performClick();
		assertEquals(View.GONE, a.flightMenuLayout.getVisibility());
		assertEquals(View.VISIBLE, a.flightGameMenu.getVisibility());
		assertEquals(View.VISIBLE, a.flightTouchtoStartMenu.getVisibility());
		// With no cursor chosen in the shop, the white cursor is used.
		assertEquals(R.drawable.white_normal_cursor, image(a.flightCursor));
		assertEquals("0", text(a.flightScore));
	}

	@Test
	public void holdingAHalfSteersAndTiltsTheCursorAndReleaseTiltsItBack() {
		launch();
		a.flightPlay.performClick();
		run(20);
		float x = a.flightCursor.getX();
		// 10 px from the right edge lands in the right half.
		float right = a.flightGameMenu.getWidth() - 10;
		touch(a.flightGameMenu, MotionEvent.ACTION_DOWN, right);
		run(20);
		// Both objects are held above the screen so no collision ends the steering check.
		park(0, 100, -300);
		park(1, 100, -300);
		run(50);
		assertTrue(a.flightCursor.getX() > x);
		// -90 is the resting angle; steering right turns the cursor above it and steering left
		// below it.
		assertTrue(a.flightCursor.getRotation() > -90);
		touch(a.flightGameMenu, MotionEvent.ACTION_UP, right);
		run(200);
		assertEquals(-90, a.flightCursor.getRotation(), 0);
		x = a.flightCursor.getX();
		touch(a.flightGameMenu, MotionEvent.ACTION_DOWN, 10);
		run(50);
		assertTrue(a.flightCursor.getX() < x);
		assertTrue(a.flightCursor.getRotation() < -90);
		touch(a.flightGameMenu, MotionEvent.ACTION_UP, 10);
		run(200);
		assertEquals(-90, a.flightCursor.getRotation(), 0);
	}

	@Test
	public void aRoundScoresEachObjectThatFallsPastAndFiveForACaughtCoin() {
		launch();
		startRound();
		assertEquals(View.GONE, a.flightTouchtoStartMenu.getVisibility());
		assertEquals(View.VISIBLE, a.flightPause.getVisibility());
		int fallen = 0;
		// A slot holding a different view after a 5 ms step means its object fell past and was
		// replaced; the score text must match that count after every step.
		while (fallen < 3) {
			View[] before = a.badguys.clone();
			run(5);
			for (int i = 0; i < before.length; i++) {
				fallen += before[i] != a.badguys[i] ? 1 : 0;
			}
			assertEquals("" + fallen, text(a.flightScore));
		}
		land("coin");
		// One caught coin shows 5 round coins.
		assertEquals("5", text(a.flightRoundCoinsCount));
	}

	@Test
	public void gameOverKeepsTheHighScoreOnlyWhenBeatenAndAddsTheRoundsCoins() {
		launch();
		startRound();
		// Scoring at least 10 first lets this round's score beat the next round, which is ended at
		// once.
		while (a.score < 10) {
			run(5);
		}
		land("coin");
		int score = gameOver();
		assertEquals(View.VISIBLE, a.flightMenuLayout.getVisibility());
		assertEquals(View.GONE, a.flightGameMenu.getVisibility());
		assertEquals("Game Over! Score : " + score + "\n\nShare", text(a.flightCurrentScore));
		assertEquals("Highest Score : " + score, text(a.flightHighScore));
		// The 5 coins of the caught coin are added to the stored total.
		assertEquals("5", text(a.flightCoinsCount));

		startRound();
		int lower = gameOver();
		assertTrue(lower < score);
		assertEquals("Game Over! Score : " + lower + "\n\nShare", text(a.flightCurrentScore));
		assertEquals("Highest Score : " + score, text(a.flightHighScore));
		// The second round caught nothing, so the total stays at 5.
		assertEquals("5", text(a.flightCoinsCount));
	}

	@Test
	public void tappingTheGameOverTextSharesTheScoreThroughAChooser() {
		launch();
		startRound();
		while (a.score < 1) {
			run(5);
		}
		int score = gameOver();
		a.flightCurrentScore.performClick();
		// The share is started as a chooser wrapping a plain-text send intent.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("My score was " + score + " in Flight!"));
	}

	@Test
	public void pauseFreezesTheFallingObjectsAndResumes() {
		launch();
		startRound();
		a.flightPause.performClick();
		// The playy image marks the paused state; pause shows again on resume.
		assertEquals(R.drawable.playy, image(a.flightPause));
		View view = a.badguys[0];
		int top = top(0);
		run(100);
		assertEquals(top, top(0));
		a.flightPause.performClick();
		assertEquals(R.drawable.pause, image(a.flightPause));
		run(20);
		// Same check as the particle test: object 0 was replaced or has moved down.
		assertTrue(a.badguys[0] != view || top(0) > top);
	}

	@Test
	public void theShopStoresTheChosenCursorForTheNextRoundAndBackStepsOut() {
		storeCoins(35);
		launch();
		a.flightShopOpen.performClick();
		assertEquals(View.VISIBLE, a.flightShopLayout.getVisibility());
		assertEquals("Coins : 35", text(a.flightShopCoinsCount));
		// The click handlers are called directly, with null as the view.
		a.openCursorShop(null);
		assertEquals(View.GONE, a.flightShopMenu.getVisibility());
		assertEquals(View.VISIBLE, a.flightCursorShopMenu.getVisibility());
		// Child 1 is the second cursor in the cursor shop list.
		a.flightCursorShopMenu.getChildAt(1).performClick();
		a.shopBack(null);
		assertEquals(View.VISIBLE, a.flightShopMenu.getVisibility());
		assertEquals(View.GONE, a.flightCursorShopMenu.getVisibility());
		a.shopBack(null);
		assertEquals(View.GONE, a.flightShopLayout.getVisibility());
		assertEquals(View.VISIBLE, a.flightMenuLayout.getVisibility());

		// A destroy and a fresh launch show the choice is stored, not just held by the old
		// activity.
		controller.pause().stop().destroy();
		launch();
		a.flightPlay.performClick();
		assertEquals(R.drawable.cyan_normal_cursor, image(a.flightCursor));
	}

	@Test
	public void backStepsOutOfTheShopAndBackOrLeavingPausesARound() {
		launch();
		a.flightShopOpen.performClick();
		a.openCursorShop(null);
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.flightShopMenu.getVisibility());
		assertEquals(View.GONE, a.flightCursorShopMenu.getVisibility());
		a.onBackPressed();
		assertEquals(View.GONE, a.flightShopLayout.getVisibility());
		assertEquals(View.VISIBLE, a.flightMenuLayout.getVisibility());

		startRound();
		// Back during a round pauses it and keeps the game screen, not the menu.
		a.onBackPressed();
		assertEquals(R.drawable.playy, image(a.flightPause));
		assertEquals(View.GONE, a.flightMenuLayout.getVisibility());
		int top = top(0);
		run(100);
		assertEquals(top, top(0));
		a.flightPause.performClick();
		run(20);
		// Leaving the activity also pauses the round: the pause button shows play and objects
		// stop.
		controller.pause();
		assertEquals(R.drawable.playy, image(a.flightPause));
		top = top(0);
		run(100);
		assertEquals(top, top(0));
	}

	@Test
	public void aPaidReviveContinuesTheRoundWithScoreAndPauseShown() {
		// 100 coins cover the 50-coin revive, leaving 50 for the shop to show afterwards.
		storeCoins(100);
		launch();
		startRound();
		land("badguy");
		assertEquals(View.VISIBLE, a.flightReviveMenu.getVisibility());
		assertEquals("Long Press Here to Revive for 50 Coins\n\nTap to Skip", text(a.flightReviveText));
		// Holding 700 ms counts as a long press; the 7000 ms after it let the revived round
		// resume.
		press(a.flightReviveMenu, 700);
		run(7000);
		assertEquals(View.VISIBLE, a.flightGameMenu.getVisibility());
		assertEquals(View.GONE, a.flightReviveMenu.getVisibility());
		assertEquals(View.VISIBLE, a.flightScore.getVisibility());
		assertEquals(View.VISIBLE, a.flightPause.getVisibility());
		assertTrue(a.score > 0);
		gameOver();
		assertEquals("Coins : 50", shopCoins());
	}

	@Test
	public void twoObjectsOnTheCursorInOneFrameBringOneReviveOffer() {
		launch();
		startRound();
		// Slot 0 must hold a hazard before both objects are laid on the cursor in the same frame.
		while (!"badguy".equals(a.badguytype[0])) {
			run(5);
		}
		a.flightCursor.setX(a.cursorMiddle);
		park(0, a.flightCursor.getX(), a.flightCursor.getY());
		park(1, a.flightCursor.getX(), a.flightCursor.getY());
		run(50);
		assertEquals(View.VISIBLE, a.flightReviveMenu.getVisibility());
	}

	@Test
	public void aLongPressWithoutFiftyCoinsWaitsForTheCountdown() {
		// 45 coins are below the 50-coin price.
		storeCoins(45);
		launch();
		startRound();
		land("badguy");
		press(a.flightReviveMenu, 700);
		// The offer stays up with the shortage message, and the countdown still leads to game over
		// with the coins untouched.
		assertEquals(View.VISIBLE, a.flightReviveMenu.getVisibility());
		assertEquals("You don't have enough coins\n\nTap to Skip", text(a.flightReviveText));
		run(6000);
		assertEquals(View.VISIBLE, a.flightCurrentScore.getVisibility());
		assertEquals("Coins : 45", shopCoins());
	}

	@Test
	public void aTapSkipsToGameOverAndCreditsTheRoundsCoinsOnce() {
		launch();
		startRound();
		land("coin");
		// Two caught coins make 10 round coins.
		land("coin");
		land("badguy");
		// A 20 ms press is a tap, which skips straight to the game-over screen.
		press(a.flightReviveMenu, 20);
		assertEquals(View.VISIBLE, a.flightCurrentScore.getVisibility());
		// Letting the countdown's time pass afterwards must not credit the round's 10 coins a
		// second time.
		run(6000);
		assertEquals("10", text(a.flightCoinsCount));
		assertEquals("Coins : 10", shopCoins());
	}
}
