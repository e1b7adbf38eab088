/*
 * Runs a one-screen dodging game. A cursor near the bottom slides left or right while a finger is
 * held on that half of the screen, and objects fall from the top that either end the round or add
 * coins. Every animation is a Runnable that reposts itself on frameHandler every few milliseconds.
 * The flags paused, touching, gameStarted and revive decide whether each loop schedules its next
 * tick. onCreate builds all loops and listeners, runGame shows the game screen, the first touch
 * starts the falling objects, and a hit leads to a one-time revive offer or straight to game over.
 * High score, coin total and the chosen cursor name are stored in SharedPreferences as Base64
 * text.
 */
package net.lorverio.flight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Keeps every view and all game state in fields, because the frame Runnables created in onCreate
 * read and write them on each tick.
 */
public class MainActivity extends ActionBarActivity {

	// Shared Preferences
	SharedPreferences prefs;
	/**
	 * Separate preference file that holds only the key playedCard, the Base64-encoded drawable
	 * name of the chosen cursor.
	 */
	SharedPreferences cursorPrefs;
	/**
	 * Each write below ends with commit, which saves synchronously before the next read.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences.Editor cursorEditor;
	/**
	 * Default for missing numeric keys. It is Base64-encoded before being passed as the default,
	 * so on a fresh install a read decodes back to "0" and both the high score and the coin total
	 * parse as zero.
	 */
	String defaultString = "0";
	/**
	 * Drawable name used for the cursor image until selectCursor stores another one.
	 */
	String defaultCard = "white_normal_cursor";
	
	// Inflater
	LayoutInflater inflater;

	// Layouts
	RelativeLayout.LayoutParams flightMenuParams, flightCircleParams, cursorParams, badGuyParams, particleParams;
	RelativeLayout flightContainer, flightMenuLayout, flightMenu, flightCircleRipple, flightGameMenu,
	flightTouchtoStartMenu, flightShopLayout, flightReviveMenu;
	LinearLayout flightShopMenu, flightCursorShopMenu;

	// The Bad Guys
	View[] particles, badguys;
	/**
	 * badguys, badguyRects, badguyspeedtop, badguyspeedleft and badguytype are parallel arrays
	 * indexed by slot. A slot's view is replaced in place when it leaves the bottom or a coin is
	 * caught.
	 */
	Rect[] badguyRects;
	/**
	 * Speeds are pixels added to a top or left margin on each frame.
	 */
	int[] particlespeed, badguyspeedtop, badguyspeedleft;
	String[] badguytype;
	ImageView particle;

	// Logo, Cursor
	ImageView flightPlay, flightLogo, flightCursor, flightPause, flightCoins, flightRoundCoins, flightShopOpen;
	TextView flightScore, flightCurrentScore, flightHighScore, flightTouchtoStartText,
	flightCoinsCount, flightRoundCoinsCount, flightShopCoinsCount; 
	TextView flightTouchtoStartInfoText, flightReviveText, flightReviveTimer;
	/**
	 * Rebuilt from the cursor's hit rectangle on every bad-guy frame before the collision test.
	 */
	Rect cursorRect;
	GradientDrawable rippleShape;

	// Misc. variables
	String size, touchSense, scoreString;
	/**
	 * gameStarted true means the next touch starts a new round. revive true means the round's
	 * single revive offer is still unused. paused makes the cursor, rotation and falling-object
	 * loops stop at their next tick.
	 */
	boolean touching = false, gameStarted = true, paused = false, revive = false;
	/**
	 * sizeInt is the play button's resting width and the lower bound of its pulse. reviveTimer
	 * counts down in milliseconds.
	 */
	int score, particlesNum, badGuysNum, coins, sizeInt, reviveTimer;
	/**
	 * The cursor's X when a round first began. runGame moves the cursor back there, and 0 means
	 * nothing has been recorded yet.
	 */
	float cursorMiddle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);

		// Hide action bar
		getSupportActionBar().hide();

		// Declare Shared Preferences
		prefs = getSharedPreferences("pokerface", Context.MODE_PRIVATE);
		// The file pokerface holds the high score under key pokerface and the coin total under key
		// facepoker. The file deck holds the cursor choice.
		cursorPrefs = getSharedPreferences("deck", Context.MODE_PRIVATE);
		editor = prefs.edit();
		cursorEditor = cursorPrefs.edit();

		// Initialize Layouts
		flightContainer = (RelativeLayout) findViewById(R.id.flightContainer);
		flightMenuLayout = (RelativeLayout) findViewById(R.id.flightMenuLayout);
		flightMenu = (RelativeLayout) findViewById(R.id.flightMenu);
		flightMenuParams = (RelativeLayout.LayoutParams) flightMenu.getLayoutParams();
		flightCircleRipple = (RelativeLayout) findViewById(R.id.flightCircleRipple);
		flightCircleParams = (RelativeLayout.LayoutParams) flightCircleRipple.getLayoutParams();
		flightGameMenu = (RelativeLayout) findViewById(R.id.flightGameMenu);
		flightTouchtoStartMenu = (RelativeLayout) findViewById(R.id.flightTouchtoStartMenu);
		flightShopLayout = (RelativeLayout) findViewById(R.id.flightShopLayout);
		flightReviveMenu = (RelativeLayout) findViewById(R.id.flightReviveMenu);
		flightShopMenu = (LinearLayout) findViewById(R.id.flightShopMenu);
		flightCursorShopMenu = (LinearLayout) findViewById(R.id.flightCursorShopMenu);

		// Initialize ImageViews
		flightPlay = (ImageView) findViewById(R.id.flightPlay);
		flightLogo = (ImageView) findViewById(R.id.flightLogo);
		flightCursor = (ImageView) findViewById(R.id.flightCursor);
		flightPause = (ImageView) findViewById(R.id.flightPause);
		flightCoins = (ImageView) findViewById(R.id.flightCoins);
		flightRoundCoins = (ImageView) findViewById(R.id.flightCoinss);
		flightShopOpen = (ImageView) findViewById(R.id.flightShopOpen);

		// Initialize TextViews
		flightScore = (TextView) findViewById(R.id.flightScore);
		flightCurrentScore = (TextView) findViewById(R.id.flightCurrentScore);
		flightHighScore = (TextView) findViewById(R.id.flightHighScore);
		flightTouchtoStartText = (TextView) findViewById(R.id.flightTouchToStartText);
		flightTouchtoStartInfoText = (TextView) findViewById(R.id.flightTouchToStartInfoText);
		flightCoinsCount = (TextView) findViewById(R.id.flightCoinsCount);
		flightRoundCoinsCount = (TextView) findViewById(R.id.flightCoinsCountt);
		flightShopCoinsCount = (TextView) findViewById(R.id.flightShopCoinsCount);
		flightReviveText = (TextView) findViewById(R.id.flightReviveText);
		flightReviveTimer = (TextView) findViewById(R.id.flightReviveTimer);

		// Set Hirapro Font
		flightScore.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightCurrentScore.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightHighScore.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightTouchtoStartText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightTouchtoStartInfoText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightCoinsCount.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightRoundCoinsCount.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightShopCoinsCount.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightReviveText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));
		flightReviveTimer.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/hiramarupro.ttf"));

		// Get the ripple's background Drawable
		rippleShape = (GradientDrawable)flightCircleRipple.getBackground();

		// Reset countable variables
		score = 0;
		// Exactly two slots. The collision code removes badguys[0] and badguys[1] by index, so it
		// depends on this count.
		badGuysNum = 2;
		// floor(random*4) is 0 to 3, which gives 3 to 6 background particles.
		particlesNum = (int) Math.floor(Math.random() * 4) + 3;

		// Initialize Bad Guys and particles
		particles = new ImageView[particlesNum];
		badguys = new ImageView[badGuysNum];
		particlespeed = new int[particlesNum];
		badguyspeedtop = new int[badGuysNum];
		badguyspeedleft = new int[badGuysNum];
		badguyRects = new Rect[badGuysNum];
		badguytype = new String[badGuysNum];

		// Set logo to Invisible
		flightLogo.setAlpha(0f);
		
		// Hide stuff
		flightPlay.setVisibility(View.GONE);
		flightHighScore.setVisibility(View.GONE);
		flightCoins.setVisibility(View.GONE);
		flightCoinsCount.setVisibility(View.GONE);
		flightShopOpen.setVisibility(View.GONE);

		// Runs after onCreate returns. The random positions below read flightContainer's width and
		// height, which are 0 until a layout pass has happened.
		frameHandler.postDelayed(new Runnable() {
			public void run() {
				// Set flightMenu to the bottom
				flightMenuParams.addRule(RelativeLayout.CENTER_VERTICAL, 0 );
				flightMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1 );
				flightMenuParams.setMargins( 0, 0, 0, 0 );
				flightMenu.setLayoutParams(flightMenuParams);

				// Create particles
				creationParticles = new Runnable() {
					public void run() {
						for (int i = 0; i < particles.length; i++) {
							// Inflated with no parent, so the view has not been measured and
							// getWidth and getHeight return 0 below.
							particles[i] = (ImageView) getLayoutInflater().inflate(R.layout.particle, null);						
							// Fall speed of 5 to 14 px per frame.
							particlespeed[i] = (int) Math.floor(Math.random() * 10) + 5;
							// Alpha ranges from -0.1 up to just under 0.5.
							particles[i].setAlpha((float) (Math.random() * 0.6 - 0.1));
							particles[i].setId(i);
							// The width terms cancel, so this is random*300 minus the width. With
							// the unmeasured width of 0, the minimum width is 0 to 299 px, and the
							// next line does the same for the height.
							particles[i].setMinimumWidth((int) Math.floor(Math.random() * (particles[i].getWidth() + 300 - particles[i].getWidth()) - particles[i].getWidth()));
							particles[i].setMinimumHeight((int) Math.floor(Math.random() * (particles[i].getHeight() + 300 - particles[i].getHeight()) - particles[i].getHeight()));
							particleParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							particleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							// random*(W-30) - 10 spans -10 to just under W-40. For W=1080 that is
							// -10 to 1039.
							particleParams.leftMargin = (int) Math.floor(Math.random() * (flightContainer.getWidth() - 20 - 10) - 10);
							// Starts near the upper half. With H=1920, H/2-100 is 860, so
							// topMargin ranges from -100 to 759.
							particleParams.topMargin = (int) Math.floor(Math.random() * (flightContainer.getHeight() / 2 - 100) - 100);
							flightContainer.addView(particles[i], particleParams);	
						}
						// The falling loop starts only after every slot holds an added view.
						animateParticles();
					}
				};

				animationParticles = new Runnable() {
					public void run() {
						for (int i = 0; i < particles.length; i++) {
							// Moves each particle down by its own speed on every frame.
							particleParams = (RelativeLayout.LayoutParams) particles[i].getLayoutParams();
							particleParams.topMargin += particlespeed[i];
							particles[i].setLayoutParams(particleParams);

							// Once a particle is below the container's bottom, its view is dropped
							// and the slot gets a new particle. The new one follows the same rules
							// as creationParticles.
							if (particleParams.topMargin > flightContainer.getHeight()) {
								((ViewManager)particles[i].getParent()).removeView(particles[i]);

								particles[i] = (ImageView) getLayoutInflater().inflate(R.layout.particle, null);						
								particlespeed[i] = (int) Math.floor(Math.random() * 10) + 5;
								particles[i].setAlpha((float) (Math.random() * 0.6 - 0.1));
								particles[i].setId(i);
								particles[i].setMinimumWidth((int) Math.floor(Math.random() * (particles[i].getWidth() + 300 - particles[i].getWidth()) - particles[i].getWidth()));
								particles[i].setMinimumHeight((int) Math.floor(Math.random() * (particles[i].getHeight() + 300 - particles[i].getHeight()) - particles[i].getHeight()));
								particleParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								particleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								particleParams.leftMargin = (int) Math.floor(Math.random() * (flightContainer.getWidth() - 20 - 10) - 10);
								particleParams.topMargin = (int) Math.floor(Math.random() * (flightContainer.getHeight() / 2 - 100) - 100);
								flightContainer.addView(particles[i], particleParams);	
							}
						}
						if (particles.length == 0) {
							particlespeed = new int[particlesNum];
							frameHandler.post(creationParticles);
						}
						// Reposts itself every 5 ms. Only onDestroy's removeCallbacksAndMessages
						// stops it.
						animateParticles();
					}
				};
				frameHandler.post(creationParticles);

				// Animate App's Logo and Play button
				animationLogo = new Runnable() {
					public void run() {
						if (flightLogo.getAlpha() < 1) {
							flightLogo.setAlpha(flightLogo.getAlpha() + 0.01f);
							animateLogo();
						}

						// Bring flightMenu to the center. On tall screens the slide outlasts the
						// fade, so it then keeps the loop going itself.
						if (flightMenuParams.bottomMargin <= flightContainer.getHeight() / 2) {
							// Slides 10 px per tick. With H=1920 the check passes up to a margin
							// of 960, so the last step leaves 970 and the next tick takes the else
							// branch.
							flightMenuParams.setMargins( 0, 0, 0, flightMenuParams.bottomMargin + 10 );
							flightMenu.setLayoutParams(flightMenuParams);
							if (flightLogo.getAlpha() >= 1) {
								animateLogo();
							}
						} else {
							// Swaps the bottom anchor for vertical centring now that the slide is
							// over.
							flightMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0 );
							flightMenuParams.addRule(RelativeLayout.CENTER_VERTICAL, 1 );

							flightPlay.setVisibility(View.VISIBLE);
							flightHighScore.setVisibility(View.VISIBLE);
							flightCoins.setVisibility(View.VISIBLE);
							flightCoinsCount.setVisibility(View.VISIBLE);
							flightShopOpen.setVisibility(View.VISIBLE);

							// The high score is stored as Base64 of a decimal string. When nothing
							// is stored, the encoded default decodes to "0".
							scoreString = new String(Base64.decode(prefs.getString("pokerface", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));
							flightHighScore.setText("Highest Score : " + scoreString);
							// The coin total is stored in the same format under key facepoker.
							flightCoinsCount.setText("" + new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));
							// The play button's starting width, used as the lower bound of its
							// pulse. It has not been laid out yet, so its image gives the width.
							sizeInt = flightPlay.getDrawable().getIntrinsicWidth();
							// The pulse starts half a second after the menu has settled.
							frameHandler.postDelayed(animationPlay, 500);
						}
					}
				};
				frameHandler.post(animationLogo);

				// Direction of the play-button pulse, switched between "increase" and "decrease".
				size = "increase";
				animationPlay = new Runnable() {
					public void run() {
						if(size.equals("increase"))
						{
							// Grows by 5 px per tick through the minimum size, which takes effect
							// on the next layout.
							flightPlay.setMinimumHeight(flightPlay.getHeight() + 5);
							flightPlay.setMinimumWidth(flightPlay.getWidth() + 5);
						} else if(size.equals("decrease")) {
							flightPlay.setMinimumHeight(flightPlay.getHeight() - 5);
							flightPlay.setMinimumWidth(flightPlay.getWidth() - 5);
						}

						// These are exact equality tests. They are met because the width moves in
						// 5 px steps and 75 is 15 steps: with sizeInt 150 the pulse turns at 225
						// and again at 150.
						if(flightPlay.getWidth() == sizeInt) {
							size = "increase";
						} else if (flightPlay.getWidth() == sizeInt + 75) {
							size = "decrease";
						}
						// Reposts every 10 ms with no stop condition of its own.
						animatePlayButton();
					} 
				};
			}
		}, 5);

		// TextView Tap to Share
		flightCurrentScore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shares the last round's score as plain text, and the chooser lets the user pick
				// the receiving app.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_TEXT, "My score was " + score + " in Flight! Can you beat that? https://play.google.com/store/apps/details?id=net.lorverio.flight");
				i.setType("text/plain");  

				startActivity(Intent.createChooser(i, "Share Score via"));
			}
		});

		// When flightGameMenu is touched
		flightGameMenu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The press side is chosen by comparing X with half the width. For a width of
				// 1080, X of 540 or more counts as right.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Determine where did the Touch Down on the right or left side of the Screen
					if (event.getX() >= flightGameMenu.getWidth() / 2) { 
						touchSense = "right";
					} else if (event.getX() < flightGameMenu.getWidth() / 2) {
						touchSense = "left";
					}

					// touching keeps animationCursor reposting. The two calls below start the tilt
					// and movement loops.
					touching = true;
					rotateCursor();
					animateCursor();
					// Only the first touch after runGame starts the round. Later presses just
					// steer.
					if (gameStarted == true) {
						score = 0;
						coins = 0;
						bringInTheBadGuys();
						// Grants one revive offer per round. It is cleared when the offer is taken
						// or skipped.
						revive = true;
						gameStarted = false;
						flightTouchtoStartMenu.setVisibility(View.GONE);
						flightPause.setVisibility(View.VISIBLE);
						flightPause.setImageResource(R.drawable.pause);
						flightRoundCoins.setVisibility(View.VISIBLE);
						flightRoundCoinsCount.setVisibility(View.VISIBLE);

						cursorRect = new Rect();
						flightCursor.getHitRect(cursorRect);

						// Recorded so that runGame can recentre the cursor for the next round.
						cursorMiddle = flightCursor.getX();
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_POINTER_DOWN 
						   || event.getAction() == MotionEvent.ACTION_POINTER_UP){                  

					// Moves keep updating the side, so sliding a held finger across the middle
					// reverses the direction.
					if (event.getX() >= flightGameMenu.getWidth() / 2) { 
						touchSense = "right";
					} else if (event.getX() < flightGameMenu.getWidth() / 2) {
						touchSense = "left";
					}

					touching = true;
					rotateCursor();
				} else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN 
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					touching = false;

					if (event.getX() >= flightGameMenu.getWidth() / 2) { 
						touchSense = "right";
					} else if (event.getX() < flightGameMenu.getWidth() / 2) {
						touchSense = "left";
					}

					touching = true;
					rotateCursor();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL 
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// On release, the movement loop ends at its next tick and the rotation loop
					// eases the angle back to -90.
					touching = false;
					rotateCursor();
				}
				return true;
			}
		});

		// Move the placed cursor
		animationCursor = new Runnable() {
			public void run() {
				if (!paused) {
					// Moves 13 px per tick. Rightward steps stop once X exceeds W-85: with W=1080
					// the last step starts at 995 and lands on 1008. Leftward steps stop once X is
					// below -10.
					if (touchSense.equals("right")) {
						if (flightCursor.getX() <= flightGameMenu.getWidth() - 85){
							flightCursor.setX( flightCursor.getX() + 13 );
						}
					} else if (touchSense.equals("left")) {
						if (flightCursor.getX() >= -10) {
							flightCursor.setX( flightCursor.getX() - 13 );
						}
					}

					// With touching false the loop does not repost, and the next touch-down
					// restarts it.
					if (touching == true) {
						animateCursor();					
					}
				}
			}
		};

		// Rotation when the flightGameMenu is touched or untouched
		rotationCursor = new Runnable() {
			public void run() {
				// While paused nothing reposts, so the tilt freezes until another touch event
				// calls rotateCursor.
				if (!paused) {
					if (touching == true) {
						// Tilts 5 degrees per tick. Left ends at -150, because -145 still passes
						// the check and takes one more step. Right ends at -30. From -90 either
						// side takes 12 ticks.
						if (touchSense.equals("left") && flightCursor.getRotation() >= -145) {
							flightCursor.setRotation(flightCursor.getRotation() - 5);
							rotateCursor();
						} else if (touchSense.equals("right") && flightCursor.getRotation() <= -35) {
							flightCursor.setRotation(flightCursor.getRotation() + 5);
							rotateCursor();
						}
					} else {
						// After release the angle steps back toward -90. It lands on -90 exactly
						// because every limit is a multiple of 5.
						if (touchSense.equals("left") && flightCursor.getRotation() < -90) {
							flightCursor.setRotation(flightCursor.getRotation() + 5);
							rotateCursor();
						} else if (touchSense.equals("right") && flightCursor.getRotation() > -90) {
							flightCursor.setRotation(flightCursor.getRotation() - 5);
							rotateCursor();
						}
					}
				}
			}
		};

		// Creation of Bad Guys and Coins
		theActOfBringingInTheBadGuys = new Runnable() {
			public void run() {
				for (int i = 0; i < badguys.length; i++) {
					// floor(random*7) is 0 to 6 and only 6 gives a coin, so about one object in
					// seven is a coin.
					switch((int) Math.floor(Math.random() * (7 - 0) + 0)) {
					case 6: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.coin, null);
					badguytype[i] = "coin";
					break;
					default: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.badguy, null);
					badguytype[i] = "badguy";
					break;
					}

					// Falls 15 to 24 px per frame and drifts sideways by -25 to 24 px.
					badguyspeedtop[i] = (int) Math.floor(Math.random() * 10) + 15;
					badguyspeedleft[i] = (int) Math.floor(Math.random() * 50) - 25;
					badguys[i].setId(i);

					badGuyParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

					// Uses the same horizontal rule as the particles but against flightGameMenu.
					// topMargin stays 0, so each object starts at the top.
					badGuyParams.leftMargin = (int) Math.floor(Math.random() * (flightGameMenu.getWidth() - 20 - 10) - 10);

					flightGameMenu.addView(badguys[i], badGuyParams);

					badguyRects[i] = new Rect();
					badguys[i].getHitRect(badguyRects[i]);
				}		
				// The frame loop starts once both slots are filled.
				animateTheBadGuys();
			}
		};

		// Animation the Bad Guys and Coins when all requirements are met 
		animateTheBadGuys = new Runnable() {
			public void run() {
				// While paused this tick neither moves objects nor reposts, so the loop ends.
				// pauseGame and the revive long press start it again.
				if (!paused) {
					for (int i = 0; i < badguys.length; i++) {
						badGuyParams = (RelativeLayout.LayoutParams) badguys[i].getLayoutParams();
						badGuyParams.topMargin += badguyspeedtop[i];
						badGuyParams.leftMargin += badguyspeedleft[i];

						badguys[i].setLayoutParams(badGuyParams);

						// getY comes from the last layout, while the margin was just changed. An
						// object past the bottom is replaced at the top and scores one point,
						// whether it is a coin or a bad guy.
						if (badguys[i].getY() >= flightGameMenu.getHeight()) {
							if (badguys[i] != null) {
								((ViewManager) badguys[i].getParent()).removeView(badguys[i]);
							}
							switch((int) Math.floor(Math.random() * (7 - 0) + 0)) {
							case 6: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.coin, null);
							badguytype[i] = "coin";
							break;
							default: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.badguy, null);
							badguytype[i] = "badguy";
							break;
							}

							badguyspeedtop[i] = (int) Math.floor(Math.random() * 10) + 15;
							badguyspeedleft[i] = (int) Math.floor(Math.random() * 50) - 25;
							badguys[i].setId(i);
							badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

							badGuyParams.leftMargin = (int) Math.floor(Math.random() * (flightGameMenu.getWidth() - 20 - 10) - 10);

							flightGameMenu.addView(badguys[i], badGuyParams);

							badguyRects[i] = new Rect();
							badguys[i].getHitRect(badguyRects[i]);

							score++;
							flightScore.setText("" + score);
						}

						// Bounces off the sides. At the left edge the sideways speed becomes 0 to
						// 24, and at W-90 it becomes -25 to -1. The fall speed is re-rolled as
						// well.
						if (badGuyParams.leftMargin <= 0) {
								badguyspeedtop[i] = (int) Math.floor(Math.random() * 10) + 15;
								badguyspeedleft[i] = (int) Math.floor(Math.random() * 25) + 0;
						} else if (badGuyParams.leftMargin >= flightGameMenu.getWidth() - 90) {
								badguyspeedtop[i] = (int) Math.floor(Math.random() * 10) + 15;
								badguyspeedleft[i] = (int) Math.floor(Math.random() * 25) - 25;
						}

						// Hit rectangles are taken fresh each frame, so the test uses the latest
						// laid-out bounds.
						badguyRects[i] = new Rect();
						badguys[i].getHitRect(badguyRects[i]);

						cursorRect = new Rect();
						flightCursor.getHitRect(cursorRect);

						// A hit is any overlap, or the falling object lying wholly inside the
						// cursor.
						if(Rect.intersects(cursorRect, badguyRects[i]) || cursorRect.contains(badguyRects[i])) {
							if (badguytype[i] == "badguy") {
								// The revive offer was already used this round, so this hit ends
								// the game at once.
								if (revive == false) {
									paused = false;
									((ViewManager) badguys[0].getParent()).removeView(badguys[0]);
									((ViewManager) badguys[1].getParent()).removeView(badguys[1]);
									flightScore.setText("0");

									// After runGame, the next touch starts a fresh round.
									gameStarted = true;
									flightMenuLayout.setVisibility(View.VISIBLE);
									flightGameMenu.setVisibility(View.GONE);
									flightReviveMenu.setVisibility(View.GONE);
									flightCurrentScore.setVisibility(View.VISIBLE);
									flightCurrentScore.setText("Game Over! Score : " + score + "\n\nShare");

									// Writes only when the round beats the stored value: stored 12
									// and score 15 stores "15", while a tie leaves it unchanged.
									scoreString = new String(Base64.decode(prefs.getString("pokerface", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));

									if (Integer.parseInt(scoreString) < score) {
										scoreString = "" + score;
										editor.putString("pokerface", Base64.encodeToString(scoreString.getBytes(), Base64.DEFAULT));
										editor.commit();
									}
									flightHighScore.setText("Highest Score : " + new String(Base64.decode(prefs.getString("pokerface", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));

									// Adds the round's coins to the stored total: stored 40 plus
									// coins 15 is written back as Base64 of "55".
									editor.putString("facepoker", Base64.encodeToString(("" + (Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))) + coins)).getBytes(), Base64.DEFAULT));
									editor.commit();
									flightCoinsCount.setText("" + Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))));
									// Resets the offer text, which a failed long press may have
									// changed.
									flightReviveText.setText("Long Press Here to Revive for 50 Coins\n\nTap to Skip");
									// Returns without reposting, so the bad-guy loop stops here.
									return;
								}
								// First hit while the offer is unused: the game freezes and the
								// offer is shown.
								flightReviveMenu.setVisibility(View.VISIBLE);

								flightScore.setVisibility(View.GONE);
								flightReviveText.setText("Long Press Here to Revive for 50 Coins\n\nTap to Skip");
								((ViewManager) badguys[0].getParent()).removeView(badguys[0]);
								((ViewManager) badguys[1].getParent()).removeView(badguys[1]);

								// paused halts the frame loops. Hiding the pause button keeps the
								// player from resuming while the offer is open.
								paused = true;
								flightPause.setVisibility(View.GONE);

								// A separate Handler that is not cleared in onDestroy. It only
								// carries the first timer tick and the cancel posts.
								final Handler handler = new Handler();
								// Ends the round the same way as the direct game-over path, and
								// also shows the score view again.
								cancelRevive = new Runnable() {
									@Override
									public void run() {
										paused = false;
										flightScore.setText("0");

										gameStarted = true;
										flightMenuLayout.setVisibility(View.VISIBLE);
										flightGameMenu.setVisibility(View.GONE);
										flightReviveMenu.setVisibility(View.GONE);

										flightScore.setVisibility(View.VISIBLE);
										flightCurrentScore.setVisibility(View.VISIBLE);
										flightCurrentScore.setText("Game Over! Score : " + score + "\n\nShare");

										scoreString = new String(Base64.decode(prefs.getString("pokerface", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));

										if (Integer.parseInt(scoreString) < score) {
											scoreString = "" + score;
											editor.putString("pokerface", Base64.encodeToString(scoreString.getBytes(), Base64.DEFAULT));
											editor.commit();
										}
										flightHighScore.setText("Highest Score : " + new String(Base64.decode(prefs.getString("pokerface", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)));

										editor.putString("facepoker", Base64.encodeToString(("" + (Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))) + coins)).getBytes(), Base64.DEFAULT));
										editor.commit();
										flightCoinsCount.setText("" + Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))));
									}
								};

								// The countdown is in milliseconds and ticks once per second. The
								// display shows 5, 4, 3, 2, 1, and the game ends when the value
								// reaches 0. It stops once the offer is taken or skipped.
								reviveTimer = 5000;
								timerRevive = new Runnable() {

									@Override
									public void run() {
										// Ticks end on their own once the offer menu is hidden by
										// taking or skipping it.
										if (flightReviveMenu.getVisibility() != View.VISIBLE) {
											return;
										}
										if (reviveTimer == 0) {
											handler.post(cancelRevive);
										} else {
											flightReviveTimer.setText("" + reviveTimer / 1000);
											// The first tick runs at once through handler. Each
											// later tick comes from frameHandler one second after
											// the previous one.
											animateReviveTimer();
											reviveTimer = reviveTimer - 1000;
										}
									}
								};

								handler.post(timerRevive);

								flightReviveMenu.setOnLongClickListener(new View.OnLongClickListener() {

									@Override
									public boolean onLongClick(View arg0) {
										if (flightReviveMenu.getVisibility() == View.VISIBLE) {
											// Needs at least 50 stored coins. Coins caught this
											// round are not yet counted, because they are only
											// added when the round ends.
											if (Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))) >= 50) {
												paused = false;
												// Drops a cancel that may already be queued on the
												// local handler.
												handler.removeCallbacks(cancelRevive);

												flightReviveMenu.setVisibility(View.GONE);
												flightScore.setVisibility(View.VISIBLE);
												flightPause.setVisibility(View.VISIBLE);

												// Deducts the price, so a stored 120 becomes 70.
												editor.putString("facepoker", Base64.encodeToString(("" + (Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))) - 50)).getBytes(), Base64.DEFAULT));
												editor.commit();

												// Respawns both slots, which restarts the frame
												// loop. With revive false, the next hit ends the
												// game.
												bringInTheBadGuys();
												revive = false;
											} else {
												flightReviveText.setText("You don't have enough coins\n\nTap to Skip");
											}
										}
										// The long press is consumed, so lifting the finger is
										// not also a tap that skips.
										return true;
									}
								});

								flightReviveMenu.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										// A tap skips the offer and ends the round.
										handler.post(cancelRevive);
										revive = false;
									}
								});
								// Both objects are gone now, so this frame stops here.
								return;
							} else if (badguytype[i] == "coin") {
								// A caught coin adds 5 coins but no score, and its slot is
								// refilled at the top under the same rules.
								coins +=5;
								flightRoundCoinsCount.setText("" + coins);
								((ViewManager) badguys[i].getParent()).removeView(badguys[i]);
								switch((int) Math.floor(Math.random() * (7 - 0) + 0)) {
								case 6: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.coin, null);
								badguytype[i] = "coin";
								break;
								default: badguys[i] = (ImageView) getLayoutInflater().inflate(R.layout.badguy, null);
								badguytype[i] = "badguy";
								break;
								}

								badguyspeedtop[i] = (int) Math.floor(Math.random() * 10) + 15;
								badguyspeedleft[i] = (int) Math.floor(Math.random() * 50) - 25;
								badguys[i].setId(i);
								badGuyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								badGuyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								badGuyParams.leftMargin = (int) Math.floor(Math.random() * (flightGameMenu.getWidth() - 20 - 10) - 10);
								flightGameMenu.addView(badguys[i], badGuyParams);

								badguyRects[i] = new Rect();
								badguys[i].getHitRect(badguyRects[i]);						
							}
						}
					}
					if (badguys.length == 0) {
						frameHandler.post(theActOfBringingInTheBadGuys);
					}
					// Reposts itself every 5 ms while not paused.
					animateTheBadGuys();
				}
			}
		};
	}

	/**
	 * Shows the game screen under the touch-to-start overlay. The round itself begins on the first
	 * touch.
	 */
	public void runGame(View view) {
		flightMenuLayout.setVisibility(View.GONE);
		flightGameMenu.setVisibility(View.VISIBLE);
		flightTouchtoStartMenu.setVisibility(View.VISIBLE);
		flightPause.setVisibility(View.GONE);
		flightRoundCoins.setVisibility(View.GONE);
		flightRoundCoinsCount.setVisibility(View.GONE);

		// -90 is the resting angle that the rotation loop returns to.
		flightCursor.setRotation(-90);

		// Loads the drawable named by the stored cursor choice. getIdentifier returns 0 when no
		// drawable has that name.
		flightCursor.setImageResource(getResources().getIdentifier(new String(Base64.decode(cursorPrefs.getString("playedCard", Base64.encodeToString(defaultCard.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)), "drawable", getPackageName()));
		
		score = 0;
		coins = 0;
		flightScore.setText("" + score);
		flightRoundCoinsCount.setText("" + coins);

		// Recentres the cursor once a start position has been recorded.
		if (cursorMiddle != 0) {
			flightCursor.setX(cursorMiddle);
		}
	}

	/**
	 * Resuming has to call animateTheBadGuys, because the loop stopped posting itself while
	 * paused.
	 */
	public void pauseGame(View view) {
		if (paused) {
			flightPause.setImageResource(R.drawable.pause);
			paused = false;
			animateTheBadGuys();
		} else {
			flightPause.setImageResource(R.drawable.playy);
			paused = true;
		}
	}

	public void openShop(View view) {
		flightShopLayout.setVisibility(View.VISIBLE);
		flightMenuLayout.setVisibility(View.GONE);
		// Shows the stored coin total, decoded and parsed like the other stored counts.
		flightShopCoinsCount.setText("Coins : " + Integer.parseInt(new String(Base64.decode(prefs.getString("facepoker", Base64.encodeToString(defaultString.getBytes(), Base64.DEFAULT)), Base64.DEFAULT))));
	}

	/**
	 * Goes back one level: from the shop menu to the main menu, or from the cursor shop to the
	 * shop menu.
	 */
	public void shopBack(View view) {
		if (flightShopMenu.getVisibility() == View.VISIBLE) {
			flightShopLayout.setVisibility(View.GONE);
			flightMenuLayout.setVisibility(View.VISIBLE);
		}
		if (flightCursorShopMenu.getVisibility() == View.VISIBLE) {
			flightShopMenu.setVisibility(View.VISIBLE);
			flightCursorShopMenu.setVisibility(View.GONE);
		}
	}

	public void openCursorShop(View view) {
		flightShopMenu.setVisibility(View.GONE);
		flightCursorShopMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * The tapped view's tag is the drawable name to use. The view is made square and bordered, and
	 * the name is stored before the cursor image is reloaded from preferences.
	 */
	public void selectCursor(View view) {
		view.getLayoutParams().width = view.getLayoutParams().height;
		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.cursorborder));
		
		cursorEditor.putString("playedCard",  Base64.encodeToString(view.getTag().toString().getBytes(), Base64.DEFAULT));
		cursorEditor.commit();
		
		flightCursor.setImageResource(getResources().getIdentifier(new String(Base64.decode(cursorPrefs.getString("playedCard", Base64.encodeToString(defaultCard.getBytes(), Base64.DEFAULT)), Base64.DEFAULT)), "drawable", getPackageName()));
	}

	@Override
	public void onBackPressed() {
		// These checks are not exclusive. Each visible screen handles back in turn, in this order.
		if (flightMenuLayout.getVisibility() == View.VISIBLE) { 
			moveTaskToBack(true);
		}
		if (flightGameMenu.getVisibility() == View.VISIBLE) { 
			flightPause.setImageResource(R.drawable.playy);
			paused = true;
		}
		// isShown also requires every ancestor to be visible, unlike the plain visibility checks
		// around it.
		if (flightShopMenu.isShown()) {
			flightShopLayout.setVisibility(View.GONE);
			flightMenuLayout.setVisibility(View.VISIBLE);
		}
		if (flightCursorShopMenu.getVisibility() == View.VISIBLE) {
			flightShopMenu.setVisibility(View.VISIBLE);
			flightCursorShopMenu.setVisibility(View.GONE);
		}
	}

	@Override 
	public void onPause() {
		super.onPause();
		// Pausing stops the frame loops while the activity is hidden. Play resumes only through
		// the pause button.
		if (flightGameMenu.getVisibility() == View.VISIBLE) { 
			flightPause.setImageResource(R.drawable.playy);
			paused = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops every frame loop, so a finished activity no longer runs or holds its views.
		frameHandler.removeCallbacksAndMessages(null);
	}

	// All frame loops post on this one Handler.
	Handler frameHandler = new Handler();
	/**
	 * Created in onCreate. The helper methods below only schedule single ticks of them.
	 */
	Runnable cancelRevive;
	Runnable timerRevive;
	Runnable animationLogo;
	Runnable animationCursor;
	Runnable rotationCursor;
	Runnable theActOfBringingInTheBadGuys;
	Runnable animateTheBadGuys;
	Runnable animationRipple;
	Runnable animationParticles;
	Runnable animationPlay;
	Runnable creationParticles;

	/**
	 * Each helper posts one tick, and a loop continues only when its tick calls the helper again.
	 */
	public void animateLogo() {
		frameHandler.postDelayed(animationLogo, 7);
	}

	public void animatePlayButton() {
		frameHandler.postDelayed(animationPlay, 10);
	}

	public void animateRipple() {
		frameHandler.postDelayed(animationRipple, 10);
	}

	public void animateParticles() {
		frameHandler.postDelayed(animationParticles, 5);
	}

	public void animateCursor() {
		// Removes any pending tick first, so a touch-down during movement never leaves two cursor
		// ticks queued.
		frameHandler.removeCallbacks(animationCursor);
		frameHandler.postDelayed(animationCursor, 5);
	}

	public void rotateCursor() {
		frameHandler.postDelayed(rotationCursor, 5);
	}

	public void bringInTheBadGuys() {
		// Posted with no delay, so both slots spawn on the next pass of the main loop.
		frameHandler.post(theActOfBringingInTheBadGuys);
	}

	public void animateTheBadGuys() {
		frameHandler.postDelayed(animateTheBadGuys, 5);
	}

	public void animateReviveTimer() {
		// One-second spacing between revive countdown ticks.
		frameHandler.postDelayed(timerRevive, 1000);
	}
}
