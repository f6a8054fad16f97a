/*
 * Drives the launcher activity under Robolectric and checks what the home screen does: its two
 * tabs, a cleaning run with its looping tone, progress and finished state, the stop question, the
 * test sound, sharing, the language panel, the rating and feedback prompts, and the back key. Each
 * test gets a fresh activity from start(). The helpers send input and then advance the main
 * looper's clock by hand. Any timer, animation frame or media callback runs only when a helper or
 * test calls wait, so every timing check is exact.
 */
package com.torvalin.speakercleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.configureit.screennavigation.CITCoreActivity;
import com.hiddenbrains.lib.utils.common.ConfigTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Home home;

    @Before
    public void start() {
        // With the choreographer paused, animation frames run only when the looper clock advances,
        // so animator progress follows wait() and not real time.
        ShadowChoreographer.setPaused(true);
        for (int sound : new int[]{R.raw.high_pitch, R.raw.test_sound2}) {
            // Each raw sound is registered as lasting 1000 ms with no preparation delay, so the
            // shadow player can open players built from these resource URIs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.torvalin.speakercleaner/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // setup() takes the activity through create, start and resume, so the home screen's load
        // and appear callbacks have already run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // CITCoreActivity is a platform Activity, so screens are looked up in the platform
        // fragment manager by the tag showScreen gave them.
        home = (Home) activity.getFragmentManager().findFragmentByTag("home");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).isShown();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // Drawables are compared by the resource id they were created from, not by pixels.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void wait(int millis) {
        // Advancing the clock runs every task, delayed message and frame that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Some controls are image views driven by a CITGesture touch listener rather than a click
     * listener, so a real DOWN and UP pair is sent at (1, 1). The GestureDetector reports the
     * single tap on the UP that comes 50 ms later.
     */
    private void tap(int id) {
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        wait(16);
    }

    private void click(int id) {
        // performClick reaches the listener that BaseFragment wires to onClickEvent without
        // sending any touch events.
        view(id).performClick();
        wait(16);
    }

    private void answer(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // which runs over -1, -2 and -3, the positive, negative and neutral slots. showAlert fills
        // these from its comma list, so "Cancel,OK" puts Cancel at -2 and OK at -1. Slots with no
        // button return null.
        for (int which = -1; which >= -3; which--) {
            Button button = dialog.getButton(which);
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
            }
        }
        wait(16);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void back() {
        // The platform turns the back key's UP event into onBackPressed, so both events are
        // needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        wait(16);
    }

    private MediaPlayer player(String name) {
        // The player is read from a private field of the home screen, so renaming mpClean or
        // mpTest breaks these tests.
        return ReflectionHelpers.getField(home, name);
    }

    private void setVolume(int volume) {
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void finishRun() {
        // The test expects the run to be over once the clock passes the animation's fixed 10000 ms
        // length; the extra 100 ms lets the end callback run.
        click(R.id.BUTTON_Share);
        wait((int) LottieAnimationView.DURATION + 100);
    }

    @Test
    public void startShowsPhoneTabIdle() {
        assertEquals(R.id.MAIN_VIEW_home, home.getView().getId());
        assertTrue(view(R.id.IMAGE_VIEW_Phone).isSelected() && !view(R.id.IMAGE_VIEW_Headphone).isSelected());
        assertEquals(R.drawable.speaker, image(R.id.IMAGE_VIEW17));
        assertTrue(shown(R.id.IMAGE_VIEW17) && shown(R.id.LABEL21) && shown(R.id.BUTTON_Share));
        assertFalse(shown(R.id.BUTTON_Share2) || shown(R.id.LABEL25) || shown(R.id.Feedback));
        assertEquals("Clean speaker", text(R.id.BUTTON_Share));
        // Analytics events reach the Android log, so ShadowLog shows the screen-view event.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Home - Screen Viewed")));
        assertNotNull(home.getInputParams());
    }

    @Test
    public void tabsSwitchModeAndStopRun() {
        tap(R.id.IMAGE_VIEW_Headphone);
        assertTrue(view(R.id.IMAGE_VIEW_Headphone).isSelected() && !view(R.id.IMAGE_VIEW_Phone).isSelected());
        assertEquals(Color.parseColor("#1A68FF"), ((TextView) view(R.id.LABEL_Headphone)).getCurrentTextColor());
        assertEquals(Color.parseColor("#666666"), ((TextView) view(R.id.LABEL_Phone)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.tap_the_button_below_to_clear_your_headphone), text(R.id.LABEL21));
        assertEquals(activity.getString(R.string.connect_your_headphones), text(R.id.LABEL27));
        assertEquals(activity.getString(R.string.clean_headphone), text(R.id.BUTTON_Share));
        assertEquals(R.drawable.headphone, image(R.id.IMAGE_VIEW17));
        assertEquals(R.drawable.airpods, image(R.id.IMAGE_VIEW32));

        click(R.id.BUTTON_Share);
        // Switching tabs during a run is expected to stop the tone and bring back the idle
        // controls.
        tap(R.id.IMAGE_VIEW_Phone);
        assertFalse(player("mpClean").isPlaying());
        assertTrue(shown(R.id.BUTTON_Share) && view(R.id.IMAGE_VIEW_Phone).isSelected());
        assertEquals(R.drawable.speaker, image(R.id.IMAGE_VIEW17));
        assertEquals(R.drawable.mobile_down, image(R.id.IMAGE_VIEW32));
    }

    @Test
    public void cleanPlaysToneAndShowsProgress() {
        setVolume(0);
        MediaPlayer resumed = player("mpClean");
        // The speaker image starts a run through its gesture, so it is tapped, not clicked.
        tap(R.id.IMAGE_VIEW17);
        // The player made before the run is expected to be released and replaced, not reused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(resumed).getState());
        MediaPlayer tone = player("mpClean");
        assertTrue(tone.isPlaying() && tone.isLooping());
        assertEquals(R.raw.high_pitch, shadowOf(tone).getSourceResId());
        assertTrue(shown(R.id.BUTTON_Share2) && shown(R.id.LABEL23) && shown(R.id.animation_view2) && shown(R.id.IMAGE_VIEW32));
        assertFalse(shown(R.id.BUTTON_Share) || shown(R.id.IMAGE_VIEW17));
        // A volume of 0 is expected to give the silent warning rather than the low one.
        assertEquals(activity.getString(R.string.volume_silent), ShadowToast.getTextOfLatestToast());
        wait(4300);
        // The expected text is the elapsed share of the 10000 ms animation: 4300 / 10000 = 43%.
        assertEquals("43%", text(R.id.LABEL23));
    }

    @Test
    public void runEndsInFinishedControls() {
        finishRun();
        assertFalse(player("mpClean").isPlaying());
        assertTrue(shown(R.id.LABEL25) && shown(R.id.LABEL26) && shown(R.id.BUTTON_Share3) && shown(R.id.IMAGE_VIEW19));
        assertFalse(shown(R.id.BUTTON_Share2) || shown(R.id.animation_view2) || shown(R.id.BUTTON_Share));
        click(R.id.BUTTON_Share3);
        assertTrue(player("mpClean").isPlaying() && shown(R.id.BUTTON_Share2));
    }

    @Test
    public void stopAsksFirstAndPauseStops() {
        click(R.id.BUTTON_Share);
        click(R.id.BUTTON_Share2);
        // Stopping a run first asks for confirmation.
        assertEquals(activity.getString(R.string.stop_confirmation), alert());
        answer("Don't stop");
        assertTrue(player("mpClean").isPlaying() && shown(R.id.BUTTON_Share2));
        click(R.id.BUTTON_Share2);
        answer("Stop");
        assertFalse(player("mpClean").isPlaying());
        assertTrue(shown(R.id.BUTTON_Share) && !shown(R.id.BUTTON_Share2));
        assertEquals(activity.getString(R.string.cleaning_stopped), ShadowToast.getTextOfLatestToast());

        click(R.id.BUTTON_Share);
        // Clearing earlier toasts ensures the next assertion sees the toast caused by pausing, not
        // the one from the earlier stop.
        ShadowToast.reset();
        // Pausing the activity calls the screen's onViewWillDisAppear, which is expected to stop a
        // running clean.
        controller.pause();
        assertTrue(shown(R.id.BUTTON_Share) && !shown(R.id.BUTTON_Share2));
        assertEquals(activity.getString(R.string.cleaning_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testSoundPlaysPausesAndClearsAtEnd() {
        finishRun();
        MediaPlayer resumed = player("mpTest");
        tap(R.id.IMAGE_VIEW19);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(resumed).getState());
        MediaPlayer sound = player("mpTest");
        assertTrue(sound.isPlaying() && view(R.id.IMAGE_VIEW19).isSelected());
        assertEquals(R.raw.test_sound2, shadowOf(sound).getSourceResId());
        wait(500);
        tap(R.id.IMAGE_VIEW19);
        assertFalse(sound.isPlaying() || view(R.id.IMAGE_VIEW19).isSelected());
        tap(R.id.IMAGE_VIEW19);
        // After a pause, a second tap is expected to restart the sound from its beginning instead
        // of resuming near 500 ms.
        assertTrue(player("mpTest").getCurrentPosition() < 100);
        // 1100 ms is past the 1000 ms length registered in start(), so playback completes and the
        // control is expected to deselect.
        wait(1100);
        assertFalse(player("mpTest").isPlaying() || view(R.id.IMAGE_VIEW19).isSelected());
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        // The language is saved without keep, so it lives only in this activity's session map. The
        // share link is expected to carry it as hl=de.
        CITCoreActivity.saveSessionValue(activity, "language", "de", false);
        tap(R.id.IMAGE_VIEW62);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(activity.getString(R.string.share_app_2)));
        // %3D is the URL-encoded "=" inside the referrer value.
        assertTrue(text.endsWith("id=com.torvalin.speakercleaner&referrer=utm_source%3Dhome&hl=de"));
    }

    @Test
    public void menuOpensLanguagePanel() {
        tap(R.id.IMAGE_VIEW2);
        // The menu opens the language layout in the left side panel, which showLeftPanel makes
        // visible.
        assertTrue(activity.getFragmentManager().findFragmentByTag("language").getView().isShown());
    }

    @Test
    public void ratingPromptAfterRun() {
        finishRun();
        // finishRun leaves the clock about 100 ms past the run's end. The prompt is therefore
        // absent about 4.9 s after the end and shown by about 5.4 s.
        wait(4800);
        assertFalse(shown(R.id.Feedback));
        wait(500);
        assertTrue(shown(R.id.Feedback));
        click(R.id.BUTTON);
        assertFalse(shown(R.id.Feedback) || shown(R.id.RatingText));
        assertTrue(shown(R.id.IMAGE_VIEW64) && shown(R.id.RATING));
        wait(750);
        // The rating panel is expected to finish its move 60 dp down within 750 ms. BaseFragment
        // scales frames by density, so the check is in pixels with a half-pixel tolerance.
        assertEquals(60 * activity.getResources().getDisplayMetrics().density, view(R.id.RATING).getY(), 0.5f);
        assertTrue(shown(R.id.RatingText) && shown(R.id.GoToPlayStore) && shown(R.id.Later) && shown(R.id.animation_view5));
        click(R.id.GoToPlayStore);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.torvalin.speakercleaner", store.getDataString());
        assertFalse(shown(R.id.RATING) || shown(R.id.IMAGE_VIEW64));
    }

    @Test
    public void dislikeAsksForFeedback() {
        finishRun();
        wait(5000);
        click(R.id.BUTTON3);
        assertFalse(shown(R.id.Feedback));
        assertEquals(activity.getString(R.string.feedback), alert());
        answer("Not now");
        // "Not now" must not open the feedback web screen.
        assertNull(activity.getFragmentManager().findFragmentByTag("webview"));
        click(R.id.BUTTON3_2);
        answer("Go");
        assertTrue(activity.getFragmentManager().findFragmentByTag("webview").getView().isShown());
        // Opening the web screen is expected to leave "feedback" in the session under "webview".
        assertEquals("feedback", home.getStringValueFromType(ConfigTags.SOURCE_TYPE.SESSION, "webview"));
    }

    @Test
    public void backGoesBackThenAsksBeforeClosing() {
        click(R.id.BUTTON3);
        answer("Go");
        // The web screen was pushed over home, which was hidden but kept its view, so popping the
        // back stack shows home again.
        back();
        assertNull(activity.getFragmentManager().findFragmentByTag("webview"));
        assertTrue(home.getView().isShown());
        // Home has nothing under it, so back is expected to ask before the app closes. The
        // question uses the Cancel and OK buttons that onBack puts in showAlert.
        back();
        answer("Cancel");
        assertFalse(activity.isFinishing());
        back();
        answer("OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeWarnsOnlyUnderHalf() {
        int max = activity.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // These two volumes sit on either side of half the maximum. With a maximum of 15, 7 is
        // expected to warn and 8 not.
        setVolume((max - 1) / 2);
        click(R.id.BUTTON_Share);
        assertEquals(activity.getString(R.string.volume_low), ShadowToast.getTextOfLatestToast());
        // Switching tabs stops the first run, so the second click starts a new one.
        tap(R.id.IMAGE_VIEW_Phone);
        ShadowToast.reset();
        setVolume((max + 1) / 2);
        click(R.id.BUTTON_Share);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laterClosesRatingAndPromptStaysAway() {
        finishRun();
        wait(5000);
        click(R.id.BUTTON);
        wait(750);
        click(R.id.Later);
        assertFalse(shown(R.id.RATING) || shown(R.id.IMAGE_VIEW64));
        click(R.id.BUTTON_Share3);
        // A second full run plus 6 s more is well past the time the prompt appeared before, so its
        // absence shows "Later" kept it away.
        wait((int) LottieAnimationView.DURATION + 6000);
        assertFalse(shown(R.id.Feedback));
    }

    @Test
    public void stoppedRunDoesNotFinish() {
        click(R.id.BUTTON_Share);
        click(R.id.BUTTON_Share2);
        answer("Stop");
        // cancelAnimation gives listeners only the cancel and not the end, so a stopped run never
        // reaches its finished state.
        wait((int) LottieAnimationView.DURATION + 100);
        assertFalse(shown(R.id.LABEL25) || shown(R.id.BUTTON_Share3));
        assertTrue(shown(R.id.BUTTON_Share));
    }
}
