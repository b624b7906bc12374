/*
 * Runs a bubble-popping puzzle in one activity that switches between a menu layout and a game
 * layout, both built in code inside the root view. It also owns the end-game, rating and promotion
 * dialogs, the interstitial and banner ads, leaderboard access, and small counters kept in
 * SharedPreferences. onCreate reads the screen size first because every builder sizes its views
 * from screenWidth, screenHeight and displayMetrics; it then builds both layouts and the end-game
 * and rating dialogs before showing the menu. Menu and game-screen buttons all go to onTouch,
 * which dispatches on view id when the finger lifts. Screen changes go through showInterstitialAd:
 * the caller first stores the next step in pendingAction, then either the ad's close callback runs
 * delayedAction or, when no ad is loaded, the caller performs the step at once.
 */
package com.valdelia.bubblepoppuzzle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelia.bubblepoppuzzle.mg.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

/**
 * Implements View.OnTouchListener so one onTouch method serves every menu and game-screen button,
 * telling them apart by the numeric ids set in buildMenu and buildGameLayout.
 */
public class MainActivity extends BaseGameActivity implements View.OnTouchListener {

	public DisplayMetrics displayMetrics;
	public int screenHeight, screenWidth;
	/**
	 * The ratios are height over width, the same form as screenAspectRatio; compactAspectRatio is
	 * the one buildMenu and buildGameLayout compare against to choose between the compact and tall
	 * layouts.
	 */
	public double aspectRatio4x3 = (double) 4 / 3;
	public double compactAspectRatio = (double) 3 / 2;
	public double aspectRatio16x10 = (double) 16 / 10;
	public double aspectRatio5x3 = (double) 5 / 3;
	public double aspectRatio16x9 = (double) 16 / 9;
	/**
	 * Set once in onCreate as screenHeight / screenWidth in floating point. A 1080 by 1920 screen
	 * gives about 1.78, above compactAspectRatio (1.5), while 1536 by 2048 gives about 1.33 and
	 * selects the compact branches.
	 */
	public double screenAspectRatio;
	/**
	 * Side length in pixels of the square promo dialog, written by createPromoDialog and reused by
	 * showPromoDialog to size the window after it is shown.
	 */
	int promoDialogSize;

	/**
	 * True while a leaderboard request waits on a sign-in that showLeaderboards started; both
	 * sign-in callbacks clear it, so a later sign-in that did not come from High Scores does not
	 * open the leaderboards.
	 */
	boolean signInPending = false;
	/**
	 * Request code passed with the all-leaderboards intent in startGamesIntent.
	 */
	final int leaderboardsRequestCode = 5001;

	/**
	 * Two full-screen layouts built in code and added to rootLayout; showGame and showMenu switch
	 * which one is visible.
	 */
	ViewGroup menuLayout, gameLayout;
	RelativeLayout rootLayout;
	ImageView soundButton;
	/**
	 * Mirrors the MUTE value in the GAME preferences. It is read in onCreate before buildMenu
	 * because buildMenu picks the sound icon from it, and toggleSound flips it.
	 */
	boolean soundMuted;
	/**
	 * Number of started games, counted in PLAY_COUNT, that must be reached before showMenu offers
	 * the promo or rating dialog; with 2, the prompts can appear on the menu once the second game
	 * has begun.
	 */
	int minPlaysBeforePrompt = 2;
	/**
	 * Shared handle that every preference accessor below reassigns to the file it needs (CHOICE,
	 * SCORE or GAME) before reading or writing, so its value after a call depends on which
	 * accessor ran last.
	 */
	SharedPreferences prefs;
	BubbleBoardView gameView;
	TextView endGameScoreText, endGameRecordText;
	Button newGameButton, endGameNewGameButton, undoButton;
	RelativeLayout scoreBar, overlayLayout;
	/**
	 * Dialogs built once and reused. endGameDialog and ratingDialog are built in onCreate;
	 * promoDialog exists only after createPromoDialog runs, which is why showMenu and
	 * onBackPressed check it for null.
	 */
	Dialog endGameDialog, ratingDialog, promoDialog;
	/**
	 * Pixel size computed by createRatingDialog and applied to the window each time
	 * showRatingDialog shows it.
	 */
	public int ratingDialogWidth, ratingDialogHeight;
	ImageView rateStar1, rateStar2, rateStar3, rateStar4, rateStar5;
	/**
	 * selectedRating is the star count last touched in the rating dialog; it is 0 until a star is
	 * touched, and the Yes button ignores touches while it is 0. screenState is 0 on the menu and
	 * 1 in a game, and onBackPressed branches on it.
	 */
	int selectedRating, screenState = 0;
	/**
	 * 0 selects the classic game and any other value the tap-count game; submitScore uses it to
	 * pick the leaderboard, and switchToClassic or switchToTapCount set it.
	 */
	public int gameMode;

	/**
	 * Created when the activity is constructed, so posted runnables run on the UI thread, which
	 * delayedAction needs because it changes views.
	 */
	Handler handler = new Handler();
	/**
	 * Delay in milliseconds between the interstitial closing and delayedAction running.
	 */
	int adDelayMillis = 100;
	/**
	 * Must be set before showInterstitialAd is called, because when an ad is shown the step runs
	 * only later, from onAdClosed through delayedAction, and reads this field at that time.
	 */
	int pendingAction = 0; // 0=back to menu, 1=start game in gameMode, 2=show end game dialog

	/**
	 * Banner ads: topAdView on the menu, bottomAdView at the bottom of the game layout.
	 */
	AdView topAdView, bottomAdView;
	private InterstitialAd interstitialAd;
	/**
	 * Ad unit ids passed to the interstitial and to the menu banner; the game banner's id is
	 * written inline in buildGameLayout.
	 */
	final String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	final String bannerAdUnitId = "YOUR_MENU_BANNER_AD_UNIT_ID";

	/**
	 * Performs the navigation step that was deferred behind an interstitial, chosen by
	 * pendingAction. Each branch matches what the caller does directly when showInterstitialAd
	 * returns false. A pendingAction outside 0 to 2 does nothing.
	 */
	final Runnable delayedAction = new Runnable() {
		@Override
		public void run() {
			if (pendingAction == 0) {
				// Same as the quit path in showQuitConfirm: stop the board's callbacks and refresh
				// its labels, then show the menu.
				resetBoard();
				showMenu();
			} else if (pendingAction == 1) {
				// onTouch stored gameMode before the ad was shown, so it still names the mode the
				// player picked.
				if (gameMode == 0) {
					switchToClassic();
				} else {
					switchToTapCount();
				}
			} else if (pendingAction == 2) {
				// Reads score and highScore when the runnable fires after the ad, not when
				// onGameOver was called.
				showEndGameDialog(gameView.score, gameView.highScore);
			}
		}
	};

	/**
	 * Limit the promo and rating dialogs to one automatic showing each per activity instance. They
	 * live only in memory, so a new activity instance can show them again while the stored
	 * preferences still allow it.
	 */
	boolean ratingShown = false, promoShown = false;

	/**
	 * Switches to the game screen and records screenState 1, so the back button asks to quit
	 * instead of leaving.
	 */
	public void showGame() {
		screenState = 1;
		menuLayout.setVisibility(View.GONE);
		gameLayout.setVisibility(View.VISIBLE);
		// overlayLayout may be null, so it is only touched when present; it is hidden in the game
		// and shown on the menu.
		if (overlayLayout != null) {
			overlayLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches to the menu, then offers at most one prompt per call, preferring the promo over the
	 * rating dialog.
	 */
	public void showMenu() {
		screenState = 0;
		menuLayout.setVisibility(View.VISIBLE);
		gameLayout.setVisibility(View.GONE);
		if (overlayLayout != null) {
			overlayLayout.setVisibility(View.VISIBLE);
		}

		// The promo needs all of these: not yet shown in this activity, its dialog built, no
		// earlier choice to open the promotion (CHOICE_TYPE 0), no earlier No (NO_COUNT below 1),
		// and at least minPlaysBeforePrompt games started. Otherwise the rating dialog appears if
		// it has not been shown yet, RATE_TYPE is 0 and the same play count holds. With PLAY_COUNT
		// 1 neither shows; with PLAY_COUNT 2, RATE_TYPE 0 and no promo dialog, the rating dialog
		// shows once.
		if (!promoShown && promoDialog != null && getChoiceType() == 0
				&& getNoCount() < 1 && getPlayCount() >= minPlaysBeforePrompt) {
			showPromoDialog();
		} else if (!ratingShown && getRateChoice() == 0
				&& getPlayCount() >= minPlaysBeforePrompt) {
			showRatingDialog();
		}

	}

	/**
	 * Stops the board's scheduled work and refreshes its labels without starting a new board,
	 * which is startBoard's job. Callers that begin a new game call both, in this order.
	 */
	public void resetBoard() {
		gameView.stopCallbacks();
		gameView.updateLabels();
	}

	/**
	 * Resets the board for a new game; no screen or counter changes here.
	 */
	public void startBoard() {
		gameView.reset();
	}

	/**
	 * Counts the play first, so PLAY_COUNT includes the game now starting, then resets and
	 * restarts the board and shows the game screen. switchToClassic, switchToTapCount and the
	 * end-game New Game button call it. The in-game New Game button and its confirm dialog skip it
	 * and so do not count a play.
	 */
	public void beginNewGame() {
		incrementPlayCount();
		resetBoard();
		startBoard();
		showGame();
	}

	/**
	 * Reached from menu button id 5.
	 */
	public void showLeaderboards() {

		// When not signed in, the request is remembered in signInPending and sign-in begins.
		// onSignInSucceeded() later completes it.
		if (isSignedIn()) {
			startGamesIntent();
		} else {
			signInPending = true;
			beginUserInitiatedSignIn();
		}
	}

	/**
	 * Opens the Play Games screen that lists every leaderboard, using the client from
	 * BaseGameActivity; both callers reach it only when signed in.
	 */
	private void startGamesIntent() {
		startActivityForResult(
				Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
				leaderboardsRequestCode);
	}

	/**
	 * The player has to tap High Scores again to retry.
	 */
	@Override
	public void onSignInFailed() {
		// Not signed in, so drop the pending leaderboard request.
		if (signInPending) {
			signInPending = false;
		}
	}

	/**
	 * The base class is told first, then any waiting leaderboard request is finished.
	 */
	@Override
	public void onSignInSucceeded() {
		super.onSignInSucceeded();
		if (signInPending) {
			// A leaderboard request was pending: submit the current score and open the leaderboards.
			if (gameView.score > 0) {
				// A score of 0, such as on the menu before any game, is not submitted; submitScore
				// picks the leaderboard from the current gameMode.
				submitScore(gameView.score);
			}
			startGamesIntent();
			// Cleared after the intent starts, so sign-ins that were not requested through High
			// Scores do nothing here.
			signInPending = false;
		}
	}

	/**
	 * On the menu, the back button first tries the same two prompts as showMenu and leaves the
	 * activity only when neither applies; in a game it asks for confirmation instead of closing.
	 */
	@Override
	public void onBackPressed() {

		if (screenState == 0) {
			// Main menu
			if (!promoShown && promoDialog != null && getChoiceType() == 0
					&& getNoCount() < 1) {
				// Unlike in showMenu, the promo here does not wait for minPlaysBeforePrompt games,
				// so a back press on a fresh install can show it once the dialog exists.
				showPromoDialog();
			} else if (!ratingShown && getRateChoice() == 0
					&& getPlayCount() >= minPlaysBeforePrompt) {
				// Show rating reminder dialog on first back button press
				showRatingDialog();
			} else {
				// Default back handling, which finishes the activity.
				super.onBackPressed();
			}
		} else if (screenState == 1) {
			// Game
			showQuitConfirm();
		}

	}

	/**
	 * Number of times the promo's No button was pressed, read from the CHOICE file; showMenu and
	 * onBackPressed stop offering the promo once it reaches 1.
	 */
	public int getNoCount() {
		prefs = getSharedPreferences("CHOICE", MODE_PRIVATE);
		return prefs.getInt("NO_COUNT", 0);
	}

	/**
	 * 0 until the player opens the promotion from the promo dialog; saveChoiceType then stores 1
	 * and the promo is no longer offered.
	 */
	public int getChoiceType() {
		prefs = getSharedPreferences("CHOICE", MODE_PRIVATE);
		return prefs.getInt("CHOICE_TYPE", 0);
	}

	/**
	 * Sets both promo values back to 0 so the promo becomes eligible again; commit writes
	 * synchronously before returning.
	 */
	public void resetChoice() {
		prefs = getSharedPreferences("CHOICE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CHOICE_TYPE", 0);
		editor.putInt("NO_COUNT", 0);
		editor.commit();
	}

	/**
	 * Reads CODE from the SCORE file, 0 when never saved; saveCode is its writer.
	 */
	public int getSavedCode() {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		return prefs.getInt("CODE", 0);
	}

	/**
	 * Used when New Game is pressed mid-game with a score above 0. Yes resets and restarts the
	 * board in the current mode without counting a play or changing screens; No just closes the
	 * dialog.
	 */
	public void showNewGameConfirm() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(R.string.new_game_sure_title)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								resetBoard();
								startBoard();
							}
						})
				.setNegativeButton(R.string.no, null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Shown when back is pressed during a game. Yes returns to the menu, trying an interstitial
	 * first.
	 */
	public void showQuitConfirm() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(R.string.game_quit_title)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pendingAction = 0;
								// pendingAction was set to 0 just above so that, if the ad shows,
								// delayedAction later performs the same reset and showMenu;
								// otherwise they run now.
								boolean adSuccess = showInterstitialAd();
								if (!adSuccess) {
									resetBoard();
									showMenu();
								}
							}
						})
				.setNegativeButton(R.string.no, null);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Builds the end-game dialog once, sized from the screen. For 1080 by 1920 this gives text 64
	 * px, padding 48 px and buttons 720 by 192 px. The score and record texts are kept in fields
	 * because showEndGameDialog fills them each time.
	 */
	public void createEndGameDialog() {

		int textSize = screenHeight / 30;
		int textPadding = screenHeight / 40;
		int btnWidth = screenWidth * 2 / 3;
		int btnHeight = screenHeight / 10;

		endGameDialog = new Dialog(this);
		endGameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The inflated endgame_dialog layout is the container; the texts and buttons below are
		// added to it in code.
		ViewGroup layout = (ViewGroup) this.getLayoutInflater().inflate(
				R.layout.endgame_dialog, null);

		// Ids 201 to 204 give the RelativeLayout rules targets to point at; they only need to
		// differ within this dialog.
		endGameScoreText = new TextView(this);
		endGameScoreText.setId(201);
		endGameScoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		endGameScoreText.setTextColor(getResources().getColor(R.color.grey1));
		endGameScoreText.setGravity(Gravity.CENTER);

		endGameRecordText = new TextView(this);
		endGameRecordText.setId(202);
		endGameRecordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		endGameRecordText.setTextColor(getResources().getColor(R.color.grey1));
		endGameRecordText.setGravity(Gravity.CENTER);

		endGameNewGameButton = new Button(this);
		endGameNewGameButton.setId(203);
		endGameNewGameButton.setText(R.string.new_game);
		endGameNewGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		endGameNewGameButton.setTextColor(getResources()
				.getColor(R.color.grey1));
		endGameNewGameButton.setPadding(0, 0, 0, 0);
		endGameNewGameButton.setMinHeight(0);
		endGameNewGameButton.setMinWidth(0);
		endGameNewGameButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_button_selector));
		// Closes the dialog, then starts a new game in the current gameMode through beginNewGame,
		// which counts a play, and redraws the board.
		endGameNewGameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endGameDialog.dismiss();
				beginNewGame();
				gameView.invalidate();
			}
		});

		Button mainMenuBtn = new Button(this);
		mainMenuBtn.setId(204);
		mainMenuBtn.setText(R.string.main_menu);
		mainMenuBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mainMenuBtn.setTextColor(getResources().getColor(R.color.grey1));
		mainMenuBtn.setPadding(0, 0, 0, 0);
		mainMenuBtn.setMinHeight(0);
		mainMenuBtn.setMinWidth(0);
		mainMenuBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.orange_button_selector));
		// Goes straight to the menu without resetBoard or an interstitial; showMenu may then open
		// a prompt.
		mainMenuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				endGameDialog.dismiss();
				showMenu();
			}
		});

		// Vertical stack: score text at the top, record below it, then New Game, then Main Menu,
		// all centred horizontally and btnWidth wide.
		RelativeLayout.LayoutParams endGameScoreTextParams = new RelativeLayout.LayoutParams(
				btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		endGameScoreTextParams.setMargins(0, textPadding, 0, textPadding);
		endGameScoreTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		endGameScoreTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams endGameRecordTextParams = new RelativeLayout.LayoutParams(
				btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		endGameRecordTextParams.setMargins(0, 0, 0, textPadding);
		endGameRecordTextParams.addRule(RelativeLayout.BELOW,
				endGameScoreText.getId());
		endGameRecordTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams endGameNewGameButtonParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		endGameNewGameButtonParams.setMargins(0, 0, 0, 0);
		endGameNewGameButtonParams.addRule(RelativeLayout.BELOW,
				endGameRecordText.getId());
		endGameNewGameButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams mainMenuBtnParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		mainMenuBtnParams.setMargins(0, 0, 0, 0);
		mainMenuBtnParams.addRule(RelativeLayout.BELOW,
				endGameNewGameButton.getId());
		mainMenuBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		endGameScoreText.setLayoutParams(endGameScoreTextParams);
		endGameRecordText.setLayoutParams(endGameRecordTextParams);
		endGameNewGameButton.setLayoutParams(endGameNewGameButtonParams);
		mainMenuBtn.setLayoutParams(mainMenuBtnParams);

		layout.addView(endGameScoreText);
		layout.addView(endGameRecordText);
		layout.addView(endGameNewGameButton);
		layout.addView(mainMenuBtn);

		endGameDialog.setContentView(layout);
		// Not cancelable, so back cannot dismiss it; the player must choose New Game or Main Menu.
		endGameDialog.setCancelable(false);
	}

	/**
	 * Called when a game ends. Sets pendingAction to 2 so that, if an interstitial shows,
	 * delayedAction opens the end-game dialog after the ad closes; otherwise the dialog opens now.
	 */
	public void onGameOver() {

		pendingAction = 2;

		boolean adSuccess = showInterstitialAd();
		if (!adSuccess) {
			showEndGameDialog(gameView.score, gameView.highScore);
		}
	}

	/**
	 * RATE_TYPE from the SCORE file: 0 when unanswered or after Later, 1 after No, 2 after Yes;
	 * only 0 lets the rating dialog appear.
	 */
	public int getRateChoice() {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		return prefs.getInt("RATE_TYPE", 0);
	}

	public int getPlayCount() {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		return prefs.getInt("PLAY_COUNT", 0);
	}

	/**
	 * Read, increment and write through getPlayCount, which also points prefs at the same SCORE
	 * file; commit writes before returning. Going from 1 to 2 makes the menu prompts eligible.
	 */
	public void incrementPlayCount() {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PLAY_COUNT", getPlayCount() + 1);
		editor.commit();
	}

	/**
	 * Same pattern for NO_COUNT in CHOICE. After the first No it is 1, and the promo checks
	 * (NO_COUNT < 1) fail from then on.
	 */
	public void incrementNoCount() {
		prefs = getSharedPreferences("CHOICE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("NO_COUNT", getNoCount() + 1);
		editor.commit();
	}

	/**
	 * Builds the rating dialog in code, with every size derived from the screen. For 1080 by 1920:
	 * dialog 900 by 768, icon 192 with a 38 margin, title text 48, stars 109 with 10 spacing, and
	 * buttons 225 by 90 with 75 side margins and a 45 bottom margin. showRatingDialog sizes the
	 * dialog's window later.
	 */
	public void createRatingDialog() {

		int dialogWidth = screenWidth * 5 / 6;
		int dialogHeight = screenHeight * 2 / 5;
		int iconSize = dialogHeight / 4;
		int iconMargin = iconSize / 5;
		int titleMargin = screenWidth / 24;
		int titleSize = iconSize / 4;
		int starSize = iconSize * 4 / 7;
		int starMargin = starSize / 10;
		int btnWidth = dialogWidth / 4;
		int btnHeight = btnWidth * 2 / 5;
		int btnMargin = btnWidth / 3;
		int btnBottomMargin = btnHeight / 2;

		// Stored so showRatingDialog can size the window to match the content layout.
		ratingDialogWidth = dialogWidth;
		ratingDialogHeight = dialogHeight;

		ratingDialog = new Dialog(this);
		ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup layout = new RelativeLayout(this);
		layout.setBackgroundColor(getResources().getColor(R.color.text_white));

		ImageView iconImageView = new ImageView(this);
		iconImageView.setId(601);
		iconImageView.setImageResource(R.drawable.icon);

		TextView titleTextView = new TextView(this);
		titleTextView.setId(602);
		titleTextView.setText(R.string.app_quit_title);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		titleTextView
				.setTextColor(getResources().getColor(R.color.text_black));
		titleTextView.setGravity(Gravity.CENTER);

		// Each star's listener fires on any touch event, not only on release, and consumes it;
		// setRating fills the stars up to the touched one.
		rateStar1 = new ImageView(this);
		rateStar1.setId(603);
		rateStar1.setImageResource(R.drawable.star_gray);
		rateStar1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setRating(1);
				return true;
			}
		});
		rateStar2 = new ImageView(this);
		rateStar2.setId(604);
		rateStar2.setImageResource(R.drawable.star_gray);
		rateStar2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setRating(2);
				return true;
			}
		});
		rateStar3 = new ImageView(this);
		rateStar3.setId(605);
		rateStar3.setImageResource(R.drawable.star_gray);
		rateStar3.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setRating(3);
				return true;
			}
		});
		rateStar4 = new ImageView(this);
		rateStar4.setId(606);
		rateStar4.setImageResource(R.drawable.star_gray);
		rateStar4.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setRating(4);
				return true;
			}
		});
		rateStar5 = new ImageView(this);
		rateStar5.setId(607);
		rateStar5.setImageResource(R.drawable.star_gray);
		rateStar5.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setRating(5);
				return true;
			}
		});

		// Button text size reuses btnBottomMargin, half the button height (45 px on a 1080-wide
		// screen).
		TextView yesBtn = new TextView(this);
		yesBtn.setId(608);
		yesBtn.setText(R.string.yes);
		yesBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnBottomMargin);
		yesBtn.setTextColor(getResources().getColor(R.color.text_white));
		yesBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rate_blue_button));
		yesBtn.setGravity(Gravity.CENTER);
		// Acts on the first touch event that arrives while a rating is selected, without checking
		// the event action.
		yesBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// With no star chosen, the touch is not consumed and nothing is saved, so Yes does
				// nothing until a star is touched.
				if (selectedRating == 0) {
					return false;
				}
				saveRateChoice(2);
				// Ratings 4 and 5 open the store page built from PromoManager's prefix and package
				// name; 1 to 3 only show the thanks toast. Either way RATE_TYPE is now 2, so the
				// dialog is not offered again.
				if (selectedRating > 3) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse(PromoManager.marketURLPrefix
							+ PromoManager.PACKAGE_NAME));
					startActivity(i);
				} else {
					showThanksToast();
				}
				ratingDialog.dismiss();
				return true;
			}
		});

		TextView laterBtn = new TextView(this);
		laterBtn.setId(609);
		laterBtn.setText(R.string.later);
		laterBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnBottomMargin);
		laterBtn.setTextColor(getResources().getColor(R.color.text_white));
		laterBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rate_gray_button));
		laterBtn.setGravity(Gravity.CENTER);
		// Later stores 0, which keeps the rating dialog eligible in future activity instances; in
		// this one, ratingShown already blocks it.
		laterBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				saveRateChoice(0);
				ratingDialog.dismiss();
				return true;
			}
		});

		TextView noBtn = new TextView(this);
		noBtn.setId(610);
		noBtn.setText(R.string.no);
		noBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnBottomMargin);
		noBtn.setTextColor(getResources().getColor(R.color.text_white));
		noBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.rate_gray_button));
		noBtn.setGravity(Gravity.CENTER);
		// No stores 1, so the rating dialog is not offered again.
		noBtn.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				saveRateChoice(1);
				ratingDialog.dismiss();
				return true;
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				dialogWidth, dialogHeight);

		RelativeLayout.LayoutParams iconImageViewParams = new RelativeLayout.LayoutParams(
				iconSize, iconSize);
		iconImageViewParams.setMargins(0, iconMargin, 0, 0);
		iconImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iconImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextViewParams.setMargins(titleMargin, iconMargin, titleMargin,
				iconMargin);
		titleTextViewParams.addRule(RelativeLayout.BELOW, iconImageView.getId());
		titleTextViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The star row is anchored on star 3, centred under the title; stars 2 and 1 chain to its
		// left and 4 and 5 to its right.
		RelativeLayout.LayoutParams star3Params = new RelativeLayout.LayoutParams(
				starSize, starSize);
		star3Params.setMargins(starMargin, 0, starMargin, 0);
		star3Params.addRule(RelativeLayout.BELOW, titleTextView.getId());
		star3Params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams star4Params = new RelativeLayout.LayoutParams(
				starSize, starSize);
		star4Params.setMargins(0, 0, starMargin, 0);
		star4Params.addRule(RelativeLayout.BELOW, titleTextView.getId());
		star4Params.addRule(RelativeLayout.RIGHT_OF, rateStar3.getId());

		RelativeLayout.LayoutParams star5Params = new RelativeLayout.LayoutParams(
				starSize, starSize);
		star5Params.setMargins(0, 0, 0, 0);
		star5Params.addRule(RelativeLayout.BELOW, titleTextView.getId());
		star5Params.addRule(RelativeLayout.RIGHT_OF, rateStar4.getId());

		RelativeLayout.LayoutParams star2Params = new RelativeLayout.LayoutParams(
				starSize, starSize);
		star2Params.setMargins(starMargin, 0, 0, 0);
		star2Params.addRule(RelativeLayout.BELOW, titleTextView.getId());
		star2Params.addRule(RelativeLayout.LEFT_OF, rateStar3.getId());

		RelativeLayout.LayoutParams star1Params = new RelativeLayout.LayoutParams(
				starSize, starSize);
		star1Params.setMargins(0, 0, 0, 0);
		star1Params.addRule(RelativeLayout.BELOW, titleTextView.getId());
		star1Params.addRule(RelativeLayout.LEFT_OF, rateStar2.getId());

		// Buttons along the bottom edge: Later centred, No to its left, Yes to its right, each
		// raised by btnBottomMargin.
		RelativeLayout.LayoutParams noBtnParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		noBtnParams.setMargins(0, 0, 0, btnBottomMargin);
		noBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		noBtnParams.addRule(RelativeLayout.LEFT_OF, laterBtn.getId());

		RelativeLayout.LayoutParams laterBtnParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		laterBtnParams.setMargins(btnMargin, 0, btnMargin, btnBottomMargin);
		laterBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		laterBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams yesBtnParams = new RelativeLayout.LayoutParams(
				btnWidth, btnHeight);
		yesBtnParams.setMargins(0, 0, 0, btnBottomMargin);
		yesBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		yesBtnParams.addRule(RelativeLayout.RIGHT_OF, laterBtn.getId());

		layout.setLayoutParams(layoutParams);
		iconImageView.setLayoutParams(iconImageViewParams);
		titleTextView.setLayoutParams(titleTextViewParams);
		rateStar1.setLayoutParams(star1Params);
		rateStar2.setLayoutParams(star2Params);
		rateStar3.setLayoutParams(star3Params);
		rateStar4.setLayoutParams(star4Params);
		rateStar5.setLayoutParams(star5Params);
		yesBtn.setLayoutParams(yesBtnParams);
		laterBtn.setLayoutParams(laterBtnParams);
		noBtn.setLayoutParams(noBtnParams);

		layout.addView(iconImageView);
		layout.addView(titleTextView);
		layout.addView(rateStar1);
		layout.addView(rateStar2);
		layout.addView(rateStar3);
		layout.addView(rateStar4);
		layout.addView(rateStar5);
		layout.addView(noBtn);
		layout.addView(laterBtn);
		layout.addView(yesBtn);

		ratingDialog.setContentView(layout);
		// White window background behind the white content layout.
		ratingDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.white);
	}

	/**
	 * Inflates custom_toast with the activity's custom_toast_container as root, sets its text and
	 * shows it for the long duration, raised screenHeight / 3 above the bottom (640 px on a 1920
	 * screen).
	 */
	public void showThanksToast() {
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				findViewById(R.id.custom_toast_container));
		TextView text = layout.findViewById(R.id.text);
		text.setText(getResources().getText(R.string.successful));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, screenHeight / 3);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Builds the square promo dialog from a unit of 5/36 of the screen width. For 1080 wide, the
	 * unit is 150 and the dialog is 900 by 900; the banner fills the top 900 by 750, and the No
	 * and rate images split the bottom 150 px row at 450 px each.
	 */
	public void createPromoDialog() {

		int unit = screenWidth * 5 / 36;

		int rlWidth = unit * 6;
		promoDialogSize = rlWidth;
		int rlHeight = unit * 6;

		int bannerMarginLeft = 0;
		int bannerMarginRight = 0;
		int bannerMarginTop = 0;
		int bannerWidth = rlWidth;
		int bannerHeight = rlHeight - unit;
		int noBtnMarginLeft = 0;
		int noBtnMarginTop = 0;
		int noBtnWidth = rlWidth / 2;
		int noBtnHeight = unit;
		int rateBtnMarginLeft = 0;
		int rateBtnMarginTop = 0;
		int rateBtnWidth = rlWidth / 2;
		int rateBtnHeight = unit;

		promoDialog = new Dialog(this);
		promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout layout = new RelativeLayout(this);

		ImageView noBtn = new ImageView(this);
		noBtn.setId(101);
		noBtn.setPadding(0, 0, 0, 0);
		noBtn.setImageBitmap(PromoManager.noBtnBitmap);
		// No counts a refusal, and one refusal alone ends promo offers because they require
		// NO_COUNT below 1.
		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				incrementNoCount();
				promoDialog.dismiss();
			}
		});

		ImageView rateBtn = new ImageView(this);
		rateBtn.setId(102);
		rateBtn.setPadding(0, 0, 0, 0);
		rateBtn.setImageBitmap(PromoManager.rateBtnBitmap);
		// The rate button and the banner behave the same: store CHOICE_TYPE 1 so the promo is not
		// offered again, close the dialog and open PromoManager.promoUrl with ACTION_VIEW.
		rateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveChoiceType(1);
				promoDialog.dismiss();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(PromoManager.promoUrl));
				startActivity(i);
			}
		});

		ImageView bannerImageView = new ImageView(this);
		bannerImageView.setId(103);
		bannerImageView.setImageBitmap(PromoManager.bannerBitmap);
		bannerImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveChoiceType(1);
				promoDialog.dismiss();
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse(PromoManager.promoUrl));
				startActivity(i);
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				rlWidth, rlHeight);

		RelativeLayout.LayoutParams bannerImageViewParams = new RelativeLayout.LayoutParams(
				bannerWidth, bannerHeight);
		bannerImageViewParams.setMargins(bannerMarginLeft, bannerMarginRight,
				bannerMarginTop, 0);
		bannerImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bannerImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams noBtnParams = new RelativeLayout.LayoutParams(
				noBtnWidth, noBtnHeight);
		noBtnParams.setMargins(noBtnMarginLeft, noBtnMarginTop, 0, 0);
		noBtnParams.addRule(RelativeLayout.BELOW, bannerImageView.getId());
		noBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams rateBtnParams = new RelativeLayout.LayoutParams(
				rateBtnWidth, rateBtnHeight);
		rateBtnParams.setMargins(rateBtnMarginLeft, rateBtnMarginTop, 0, 0);
		rateBtnParams.addRule(RelativeLayout.BELOW, bannerImageView.getId());
		rateBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		layout.setLayoutParams(layoutParams);
		bannerImageView.setLayoutParams(bannerImageViewParams);
		noBtn.setLayoutParams(noBtnParams);
		rateBtn.setLayoutParams(rateBtnParams);

		layout.addView(bannerImageView);
		layout.addView(noBtn);
		layout.addView(rateBtn);

		promoDialog.setContentView(layout);
		// Transparent window background, so only the images show around the square content.
		promoDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
	}

	/**
	 * Toggles the dialog: a call while it is visible closes it. Opening sets promoShown and then
	 * sizes the window to the square side stored by createPromoDialog.
	 */
	public void showPromoDialog() {
		if (promoDialog.isShowing()) {
			promoDialog.dismiss();
		} else {
			promoShown = true;
			promoDialog.show();
			promoDialog.getWindow().setLayout(promoDialogSize, promoDialogSize);
		}
	}

	/**
	 * Sets ratingShown so showMenu and onBackPressed do not reopen it in this activity, then shows
	 * the dialog and sets its window size.
	 */
	public void showRatingDialog() {
		ratingShown = true;
		ratingDialog.show();
		ratingDialog.getWindow().setLayout(ratingDialogWidth,
				ratingDialogHeight);
	}

	/**
	 * Submits the score to the current mode's leaderboard when signed in, then fills the texts.
	 * The record shown is the larger of the two values, since the highScore passed in may not yet
	 * include this game: score 120 with highScore 100 displays record 120.
	 */
	public void showEndGameDialog(int score, int highScore) {
		submitScore(score);
		if (highScore < score) {
			highScore = score;
		}
		endGameScoreText.setText(getResources().getString(R.string.score)
				+ ": " + score);
		endGameRecordText.setText(getResources().getString(R.string.record)
				+ ": " + highScore);
		endGameDialog.show();
	}

	/**
	 * Stores 1 for muted and 0 for sound on in the GAME file.
	 */
	public void saveMute(int mute) {
		prefs = getSharedPreferences("GAME", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MUTE", mute);
		editor.commit();
	}

	/**
	 * Called from showEndGameDialog and onSignInSucceeded with the board's score.
	 */
	void submitScore(int score) {

		if (isSignedIn()) {
			// Mode 0 submits to the classic leaderboard; any other mode submits to tap count.
			// Nothing is sent while not signed in.
			if (gameMode == 0) {
				Games.Leaderboards.submitScore(getApiClient(),
						getString(R.string.leaderboard_classic), score);
			} else {
				Games.Leaderboards.submitScore(getApiClient(),
						getString(R.string.leaderboard_tap_count), score);
			}
		} 

	}

	/**
	 * Writes the rating dialog's answer to RATE_TYPE; callers use 0, 1 and 2.
	 */
	public void saveRateChoice(int choice) {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("RATE_TYPE", choice);
		editor.commit();
	}

	/**
	 * Writes CHOICE_TYPE; the promo buttons store 1, and only 0 keeps the promo eligible.
	 */
	public void saveChoiceType(int choice) {
		prefs = getSharedPreferences("CHOICE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CHOICE_TYPE", choice);
		editor.commit();
	}

	/**
	 * Stores CODE in the SCORE file; getSavedCode reads it back.
	 */
	public void saveCode(int code) {
		prefs = getSharedPreferences("SCORE", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CODE", code);
		editor.commit();
	}

	/**
	 * MUTE from the GAME file is 0 when never saved, so sound starts on by default.
	 */
	public int getMute() {
		prefs = getSharedPreferences("GAME", MODE_PRIVATE);
		return prefs.getInt("MUTE", 0);
	}

	/**
	 * Stores the rating and colours stars 1 to rating yellow and the rest gray. Ratings 1 to 4
	 * fall through to the last line, which grays star 5; rating 5 colours all five and returns
	 * early. A value outside 1 to 5 changes no images but is still stored.
	 */
	public void setRating(int rating) {
		selectedRating = rating;
		if (rating == 1) {
			rateStar1.setImageResource(R.drawable.star_yellow);
			rateStar2.setImageResource(R.drawable.star_gray);
			rateStar3.setImageResource(R.drawable.star_gray);
			rateStar4.setImageResource(R.drawable.star_gray);
		} else if (rating == 2) {
			rateStar1.setImageResource(R.drawable.star_yellow);
			rateStar2.setImageResource(R.drawable.star_yellow);
			rateStar3.setImageResource(R.drawable.star_gray);
			rateStar4.setImageResource(R.drawable.star_gray);
		} else if (rating == 3) {
			rateStar1.setImageResource(R.drawable.star_yellow);
			rateStar2.setImageResource(R.drawable.star_yellow);
			rateStar3.setImageResource(R.drawable.star_yellow);
			rateStar4.setImageResource(R.drawable.star_gray);
		} else if (rating == 4) {
			rateStar1.setImageResource(R.drawable.star_yellow);
			rateStar2.setImageResource(R.drawable.star_yellow);
			rateStar3.setImageResource(R.drawable.star_yellow);
			rateStar4.setImageResource(R.drawable.star_yellow);
		} else {
			if (rating == 5) {
				rateStar1.setImageResource(R.drawable.star_yellow);
				rateStar2.setImageResource(R.drawable.star_yellow);
				rateStar3.setImageResource(R.drawable.star_yellow);
				rateStar4.setImageResource(R.drawable.star_yellow);
				rateStar5.setImageResource(R.drawable.star_yellow);
			}
			// The return skips the line below, which would gray rating 5's fifth star.
			return;
		}
		rateStar5.setImageResource(R.drawable.star_gray);
	}

	/**
	 * Builds everything in a fixed order, because later steps depend on earlier ones.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the view
		setContentView(R.layout.activity_main);
		// Root container that buildMenu and buildGameLayout each add their screen to.
		rootLayout = findViewById(R.id.main);

		// Load the user's mute preference
		this.soundMuted = getMute() > 0;

		// Initialize interstitial ad
		initInterstitialAd();

		// pre read screen size
		Display display = getWindowManager().getDefaultDisplay();
		// The screen size must be read before any builder runs, since all of them size views from
		// these fields.
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();

		// Get screen metrics
		displayMetrics = new DisplayMetrics();
		// buildMenu and buildGameLayout use the density to reserve room for the banner ads.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		this.screenAspectRatio = (double) this.screenHeight / this.screenWidth;

		// create menu & game layouts, end game and rating dialogs
		buildMenu();
		// The game layout creates gameView, which resetBoard, showEndGameDialog and onTouch rely
		// on.
		buildGameLayout();
		// Dialogs are built before showMenu below, which may show the rating dialog immediately.
		createEndGameDialog();
		createRatingDialog();
		// The promo dialog is not created here; showMenu skips the promo while promoDialog is
		// null.
		new PromoManager(this).load();
		// Starts on the menu, setting screenState to 0.
		showMenu();
	}

	/**
	 * Shared listener for the menu buttons (ids 3 to 6) and the game buttons (107 and 108). It
	 * acts only when the finger lifts and always returns true, so these views consume every touch
	 * event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int id = v.getId();
			switch (id) {
			case 3: // Classic
				pendingAction = 1;
				gameMode = 0;
				// The mode and pendingAction 1 are stored before the ad, so delayedAction can
				// start the chosen mode after the ad closes; with no ad ready, the mode starts
				// now.
				boolean adSuccess = showInterstitialAd();
				if (!adSuccess) {
					switchToClassic();
				}
				break;
			case 4: // Tap Count
				pendingAction = 1;
				gameMode = 1;
				adSuccess = showInterstitialAd();
				if (!adSuccess) {
					switchToTapCount();
				}
				break;
			case 5: // High Scores
				showLeaderboards();
				break;
			case 6: // Sound on/off
				toggleSound();
				break;
			case 107: // New Game
				// A game with points asks first; an empty game restarts directly. Neither path
				// counts a play.
				if (gameView.score > 0) {
					showNewGameConfirm();
				} else {
					resetBoard();
					startBoard();
				}
				break;
			case 108: // Undo
				undoMove();
				break;
			}
		}
		return true;
	}

	/**
	 * Delegates to the board view; the undo button (id 108) reaches it through onTouch.
	 */
	public void undoMove() {
		this.gameView.undo();
	}

	/**
	 * Flips the in-memory flag, swaps the icon and saves the new state so the next onCreate
	 * restores it.
	 */
	public void toggleSound() {
		this.soundMuted = !this.soundMuted;
		// Set the new button image
		if (this.soundMuted) {
			this.soundButton
					.setImageResource(R.drawable.sound_off);
			saveMute(1);
		} else {
			this.soundButton
					.setImageResource(R.drawable.sound_on);
			saveMute(0);
		}
	}

	/**************************************
	 * BUILD MENU
	 **************************************/
	public void buildMenu() {

		// Menu sizes for a tall 1080 by 1920 screen: sound button 96 with a 32 margin, logo 540,
		// top margin 106, buttons 540 by 120 with 30 between them, text 45.
		int soundButtonSize = screenHeight / 20;
		int soundMargin = soundButtonSize / 3;
		int logoSize = screenWidth / 2;
		int logoTopMargin = screenHeight / 18;
		int btnHeight = screenHeight / 16;
		int btnMargin = btnHeight / 4;
		int menuBtnWidth = screenWidth / 2;
		int textSize = btnHeight * 3 / 8;

		// At or below compactAspectRatio, the logo shrinks and the buttons grow. For 1536 by 2048:
		// top margin 64, logo 658, button height 146, text 54. btnMargin was computed above and
		// stays at 2048 / 16 / 4 = 32.
		if (screenAspectRatio <= this.compactAspectRatio) {
			logoTopMargin = screenHeight / 32;
			logoSize = screenWidth * 3 / 7;
			btnHeight = screenHeight / 14;
			menuBtnWidth = screenWidth / 2;
			textSize = btnHeight * 3 / 8;
		}

		// Sound button sits below the top banner ad
		int soundTopMargin = (int) Math
				.ceil((screenHeight / displayMetrics.density > 720 ? 90 : 50)
						* displayMetrics.density) + soundMargin;

		// Create the menu layout view group
		this.menuLayout = new RelativeLayout(this);

		// Create the sound button
		this.soundButton = new ImageView(this);
		// Id 6 sends touches on this icon to toggleSound through onTouch.
		this.soundButton.setId(6);
		if (this.soundMuted) {
			this.soundButton
					.setImageResource(R.drawable.sound_off);

		} else {
			this.soundButton
					.setImageResource(R.drawable.sound_on);
		}
		this.soundButton.setOnTouchListener(this);

		// Create the logo image view
		ImageView logoImageView = new ImageView(this);
		logoImageView.setId(1);
		logoImageView.setImageResource(R.drawable.logo);

		// Invisible anchor of width 0, centred in the menu. The logo is placed above it and the
		// mode buttons below it, so the menu is arranged around the screen centre.
		Button anchorButton = new Button(this);
		anchorButton.setId(2);
		anchorButton.setMinHeight(0);
		anchorButton.setMinWidth(0);
		anchorButton.setText(R.string.classic);

		// Classic
		Button classicButton = new Button(this);
		classicButton.setId(3);
		classicButton.setText(R.string.classic);
		classicButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		classicButton.setTypeface(Typeface.DEFAULT_BOLD);
		classicButton.setTextColor(getResources().getColor(R.color.grey1));
		classicButton.setPadding(0, 0, 0, 0);
		classicButton.setMinHeight(0);
		classicButton.setMinWidth(0);
		classicButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_button_selector));
		classicButton.setOnTouchListener(this);

		// Tap Count
		Button tapCountButton = new Button(this);
		tapCountButton.setId(4);
		tapCountButton.setText(R.string.tap_count);
		tapCountButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tapCountButton.setTypeface(Typeface.DEFAULT_BOLD);
		tapCountButton.setTextColor(getResources().getColor(R.color.grey1));
		tapCountButton.setPadding(0, 0, 0, 0);
		tapCountButton.setMinHeight(0);
		tapCountButton.setMinWidth(0);
		tapCountButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_button_selector));
		tapCountButton.setOnTouchListener(this);

		// High Scores
		Button highScoresButton = new Button(this);
		highScoresButton.setId(5);
		highScoresButton.setText(R.string.high_scores);
		highScoresButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		highScoresButton.setTypeface(Typeface.DEFAULT_BOLD);
		highScoresButton.setTextColor(getResources().getColor(R.color.grey1));
		highScoresButton.setPadding(0, 0, 0, 0);
		highScoresButton.setMinHeight(0);
		highScoresButton.setMinWidth(0);
		highScoresButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.orange_button_selector));
		highScoresButton.setOnTouchListener(this);

		// Create the top ad view
		this.topAdView = new AdView(this);
		// SMART_BANNER fills the width; the banner starts loading as soon as it is created.
		this.topAdView.setAdUnitId(bannerAdUnitId);
		this.topAdView.setAdSize(AdSize.SMART_BANNER);
		RelativeLayout.LayoutParams topAdParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		topAdParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topAdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.topAdView.setLayoutParams(topAdParams);

		// create request
		AdRequest adRequest = new AdRequest.Builder().build();
		// Request the ad to be loaded
		this.topAdView.loadAd(adRequest);
		menuLayout.addView(this.topAdView);

		// Define layouts
		RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams soundButtonParams = new RelativeLayout.LayoutParams(
				soundButtonSize, soundButtonSize);
		// The top margin clears the top banner: 50 dp, or 90 dp when the screen is taller than 720
		// dp, plus soundMargin. At density 3 and 1920 px (640 dp), that is 150 + 32 = 182 px.
		soundButtonParams.setMargins(soundMargin, soundTopMargin, 0, 0);
		soundButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		soundButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams logoImageViewParams = new RelativeLayout.LayoutParams(
				logoSize, logoSize);
		logoImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoImageViewParams.addRule(RelativeLayout.ABOVE,
				anchorButton.getId());
		RelativeLayout.LayoutParams anchorButtonParams = new RelativeLayout.LayoutParams(
				0, btnHeight);
		anchorButtonParams.setMargins(0, logoTopMargin, 0, 0);
		anchorButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams classicButtonParams = new RelativeLayout.LayoutParams(
				menuBtnWidth, btnHeight);
		// Classic, Tap Count and High Scores are chained with BELOW rules, each btnMargin apart.
		classicButtonParams.setMargins(0, 0, 0, btnMargin);
		classicButtonParams.addRule(RelativeLayout.BELOW,
				anchorButton.getId());
		classicButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams tapCountButtonParams = new RelativeLayout.LayoutParams(
				menuBtnWidth, btnHeight);
		tapCountButtonParams.setMargins(0, 0, 0, btnMargin);
		tapCountButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tapCountButtonParams.addRule(RelativeLayout.BELOW,
				classicButton.getId());
		RelativeLayout.LayoutParams highScoresButtonParams = new RelativeLayout.LayoutParams(
				menuBtnWidth, btnHeight);
		highScoresButtonParams.setMargins(0, 0, 0, btnMargin);
		highScoresButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		highScoresButtonParams.addRule(RelativeLayout.BELOW,
				tapCountButton.getId());
		// Apply the layout parameters
		this.menuLayout.setLayoutParams(menuParams);
		this.soundButton.setLayoutParams(soundButtonParams);
		logoImageView.setLayoutParams(logoImageViewParams);
		anchorButton.setLayoutParams(anchorButtonParams);
		classicButton.setLayoutParams(classicButtonParams);
		tapCountButton.setLayoutParams(tapCountButtonParams);
		highScoresButton.setLayoutParams(highScoresButtonParams);

		// Configure the view group
		this.menuLayout.addView(logoImageView);
		this.menuLayout.addView(this.soundButton);
		this.menuLayout.addView(anchorButton);
		this.menuLayout.addView(classicButton);
		this.menuLayout.addView(tapCountButton);
		this.menuLayout.addView(highScoresButton);
		// Adds the menu to the root; buildGameLayout adds the game layout after it, and showMenu
		// or showGame picks which one is visible.
		this.rootLayout.addView(this.menuLayout);
	}

	/**************************************
	 * BUILD GAME LAYOUT
	 **************************************/

	public void buildGameLayout() {
		// Create the game layout view group
		this.gameLayout = new RelativeLayout(this);

		// Sizes for 1080 by 1920 at density 3: bar height 108, text 43, padding 21, buttons 360
		// wide, ad reserve 150. The board is square unless the screen's aspect ratio is at least
		// compactAspectRatio, in which case it takes the remaining height.
		int barHeight = screenWidth / 10;
		int textSize = barHeight * 2 / 5;
		int homePadding = screenWidth / 50;
		int btnWidth = screenWidth / 3;
		int btnHeight = screenWidth / 5;
		int bottomMargin = (int) Math
				.ceil((screenHeight / displayMetrics.density > 720 ? 90 : 50)
						* displayMetrics.density);
		int boardWidth = screenWidth;
		int boardHeight = boardWidth;
		// Height left after the score bar, the button bar, the banner reserve and the two board
		// margins: 1920 - (108 + 108 + 150 + 21 + 21) = 1512, giving a 1080 by 1512 board.
		if (this.screenAspectRatio >= this.compactAspectRatio) {
			boardHeight = screenHeight - (barHeight + barHeight + bottomMargin
					+ homePadding + homePadding);
		}

		// Create the score bar relative layout
		this.scoreBar = new RelativeLayout(this);
		// Ids 101 and 105 are the anchors for the BELOW rules that stack the score bar, the board
		// and the button bar.
		this.scoreBar.setId(101);

		// Create the score label
		TextView scoreLabel = new TextView(this);
		scoreLabel.setId(102);
		scoreLabel.setText(R.string.score);
		scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		scoreLabel.setTextColor(getResources().getColor(R.color.grey1));
		scoreLabel.setTypeface(Typeface.DEFAULT_BOLD);
		scoreLabel.setGravity(Gravity.CENTER);
		scoreLabel.setPadding(homePadding, 0, 0, 0);

		// Create the record label
		TextView recordLabel = new TextView(this);
		recordLabel.setId(103);
		recordLabel.setText(R.string.record);
		recordLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		recordLabel.setTextColor(getResources().getColor(R.color.grey1));
		recordLabel.setTypeface(Typeface.DEFAULT_BOLD);
		recordLabel.setGravity(Gravity.CENTER);
		recordLabel.setPadding(0, 0, 0, 0);

		// Create tap count label
		TextView tapCountLabel = new TextView(this);
		tapCountLabel.setId(104);
		// The right-hand label starts with the classic text; the board view receives it as
		// tapCountView below.
		tapCountLabel.setText(R.string.classic);
		tapCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tapCountLabel.setTextColor(getResources().getColor(R.color.grey1));
		tapCountLabel.setTypeface(Typeface.DEFAULT_BOLD);
		tapCountLabel.setGravity(Gravity.CENTER);
		tapCountLabel.setPadding(0, 0, homePadding, 0);

		// Create the game view
		this.gameView = new BubbleBoardView(this, this, boardWidth,
				boardHeight);
		// assign the labels to the gameView
		this.gameView.scoreView = scoreLabel;
		this.gameView.recordView = recordLabel;
		this.gameView.tapCountView = tapCountLabel;
		this.gameView.setId(105);

		// Create the button relative layout
		RelativeLayout buttonLayout = new RelativeLayout(this);
		buttonLayout.setId(106);

		// Create new game button
		this.newGameButton = new Button(this);
		this.newGameButton.setId(107);
		this.newGameButton.setText(R.string.new_game);
		this.newGameButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		this.newGameButton.setTypeface(Typeface.DEFAULT_BOLD);
		this.newGameButton.setTextColor(getResources().getColor(R.color.grey1));
		this.newGameButton.setPadding(0, 0, 0, 0);
		this.newGameButton.setMinHeight(0);
		this.newGameButton.setMinWidth(0);
		// Id 107 makes onTouch treat this as New Game; switchToClassic or switchToTapCount set its
		// background later.
		this.newGameButton.setOnTouchListener(this);

		// Create undo button
		this.undoButton = new Button(this);
		this.undoButton.setId(108);
		this.undoButton.setText(R.string.undo);
		this.undoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		this.undoButton.setTypeface(Typeface.DEFAULT_BOLD);
		this.undoButton.setTextColor(getResources().getColor(R.color.grey1));
		this.undoButton.setPadding(0, 0, 0, 0);
		this.undoButton.setMinHeight(0);
		this.undoButton.setMinWidth(0);
		this.undoButton.setOnTouchListener(this);

		// Define layout rules
		RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams scoreBarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
		RelativeLayout.LayoutParams scoreLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		scoreLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		scoreLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams recordLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		recordLabelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams tapCountLabelParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tapCountLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tapCountLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams gameViewParams = new RelativeLayout.LayoutParams(
				boardWidth, boardHeight);
		// homePadding above and below the board, matching the two paddings subtracted from
		// boardHeight.
		gameViewParams.setMargins(0, homePadding, 0, homePadding);
		gameViewParams.addRule(RelativeLayout.BELOW, this.scoreBar.getId());
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
		// The button bar sits directly under the board; the bottom ad is aligned to the parent's
		// bottom separately.
		buttonParams.addRule(RelativeLayout.BELOW, this.gameView.getId());
		RelativeLayout.LayoutParams newGameButtonParams = new RelativeLayout.LayoutParams(
				btnWidth, barHeight);
		newGameButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams undoButtonParams = new RelativeLayout.LayoutParams(
				btnWidth, barHeight);
		undoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		// Apply layout rules to views
		this.gameLayout.setLayoutParams(viewLayoutParams);
		this.scoreBar.setLayoutParams(scoreBarParams);
		scoreLabel.setLayoutParams(scoreLabelParams);
		recordLabel.setLayoutParams(recordLabelParams);
		tapCountLabel.setLayoutParams(tapCountLabelParams);
		this.gameView.setLayoutParams(gameViewParams);
		buttonLayout.setLayoutParams(buttonParams);
		this.newGameButton.setLayoutParams(newGameButtonParams);
		this.undoButton.setLayoutParams(undoButtonParams);

		// Add views
		this.scoreBar.addView(scoreLabel);
		this.scoreBar.addView(recordLabel);
		this.scoreBar.addView(tapCountLabel);
		buttonLayout.addView(this.newGameButton);
		buttonLayout.addView(this.undoButton);

		// The two branches differ only in the ad size, AdSize.SMART_BANNER on tall screens and
		// AdSize.BANNER on compact ones.
		if (this.screenAspectRatio >= this.compactAspectRatio) {
			this.bottomAdView = new AdView(this);
			this.bottomAdView.setAdUnitId("YOUR_GAME_BANNER_AD_UNIT_ID");
			this.bottomAdView.setAdSize(AdSize.SMART_BANNER);
			RelativeLayout.LayoutParams bottomAdParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bottomAdParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomAdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.bottomAdView.setLayoutParams(bottomAdParams);
		} else {
			this.bottomAdView = new AdView(this);
			this.bottomAdView.setAdUnitId("YOUR_GAME_BANNER_AD_UNIT_ID");
			this.bottomAdView.setAdSize(AdSize.BANNER);
			RelativeLayout.LayoutParams bottomAdParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bottomAdParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomAdParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.bottomAdView.setLayoutParams(bottomAdParams);
		}
		// The game banner starts loading when the layout is built, before any game is shown.
		this.bottomAdView.loadAd(new AdRequest.Builder().build());
		this.gameLayout.addView(this.bottomAdView);
		this.gameLayout.addView(this.scoreBar);
		this.gameLayout.addView(this.gameView);
		this.gameLayout.addView(buttonLayout);
		// Added after the menu, so both screens share rootLayout, and their visibility decides
		// which one is on screen.
		this.rootLayout.addView(this.gameLayout);
	}

	/**************************************
	 * ADS
	 **************************************/

	public void initInterstitialAd() {

		// Create the interstitial.
		this.interstitialAd = new InterstitialAd(this);
		// One interstitial is reused for every screen change; its listener keeps the next ad
		// loading and runs deferred steps.
		this.interstitialAd.setAdUnitId(interstitialAdUnitId);

		// Set callback
		this.interstitialAd.setAdListener(new AdListener() {

			// Loads the next ad as soon as this one opens, so one may be ready for the next screen
			// change.
			@Override
			public void onAdOpened() {
				loadInterstitialAd();
			}

			// Runs the step stored in pendingAction after adDelayMillis (100 ms), on the UI
			// thread.
			@Override
			public void onAdClosed() {
				handler.postDelayed(delayedAction, adDelayMillis);
			}

		});

		// Begin loading your interstitial.
		loadInterstitialAd();
	}

	/**
	 * Starts an asynchronous load; isLoaded() in showInterstitialAd reports whether it has
	 * finished.
	 */
	public void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequest);
	}

	/**
	 * Returns true only when an ad was shown; the caller must then leave its follow-up to
	 * delayedAction. False means nothing was shown and a new load was started, so the caller
	 * performs the step itself.
	 */
	public boolean showInterstitialAd() {
		// Show the ad if it's ready. Otherwise reload the ad.
		if (this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
			return true;
		} else {
			loadInterstitialAd();
			return false;
		}
	}

	/**
	 * Starts a classic game and colours the score bar, the game buttons and the end-game New Game
	 * button blue; switchToTapCount does the same with green.
	 */
	public void switchToClassic() {
		gameMode = 0;
		beginNewGame();
		this.scoreBar.setBackgroundColor(getResources().getColor(
				R.color.blue1));
		this.newGameButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_button_selector));
		this.undoButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_button_selector));
		// A plain colour replaces the end-game button's selector background here.
		this.endGameNewGameButton.setBackgroundColor(getResources().getColor(
				R.color.blue1));
	}

	public void switchToTapCount() {
		gameMode = 1;
		beginNewGame();
		this.scoreBar.setBackgroundColor(getResources().getColor(
				R.color.green1));
		this.newGameButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_button_selector));
		this.undoButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_button_selector));
		this.endGameNewGameButton.setBackgroundColor(getResources().getColor(
				R.color.green1));
	}
}
