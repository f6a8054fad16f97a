/*
 * Runs a screen that plays a looping high-pitched tone to clean either the phone speaker or
 * headphones, plays a test sound on demand, and afterwards prompts the user for a rating or
 * feedback. onCreateView inflates the layout once and reuses it; onResume creates the two
 * MediaPlayers and onPause releases them, so sound only works between those calls. onScreenLoad
 * looks up the views, wires the tap listeners and applies the current mode through cleaningMode.
 * startCleaning and stopCleaning swap between the idle, in-progress and finished control sets, and
 * the progress animation's end listener moves to the finished state and schedules the feedback
 * prompt. The flags cleaningInProgress and cleanHeadphone are the state all of these read and
 * write.
 */
package com.torvalin.speakercleaner;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.amplitude.api.Amplitude;
import com.configureit.citapp.BaseFragment;
import com.configureit.gesture.CITGesture;
import com.configureit.screennavigation.CITCoreActivity;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.material.textfield.TextInputLayout;
import com.hiddenbrains.lib.uicontrols.CITControl;
import com.hiddenbrains.lib.utils.common.ConfigTags;

import java.util.ArrayList;
import java.util.Locale;

public class Home extends BaseFragment {
    /**
     * mpClean plays the cleaning tone and mpTest the test sound; both are created in onResume and
     * released and set to null in onPause, so every use checks for null first.
     */
    private MediaPlayer mpClean, mpTest;
    View mainView;
    TextInputLayout editText2;
    LottieAnimationView lottieAnimationView;
    AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
    /**
     * Set when the fragment is attached; used for resources, toasts, the audio service and
     * MediaPlayer creation.
     */
    private Context mContext;
    final String TAG = this.getClass().getName();
    private TextView mDisplayDate;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private final String TAG1 = "Home";
    private LottieAnimationView lottieAnimationViewProgress;
    private TextView progressTextView;
    int yourNameTap = 0;
    int friendNameTap = 0;
    int hideFriendName = 0;
    Boolean doorClose = false;
    /**
     * True from startCleaning until the progress animation ends or stopCleaning runs; it decides
     * whether stopCleaning shows the "stopped" toast and whether onPause has to stop a run.
     */
    private Boolean cleaningInProgress = false;
    /**
     * Selects the tab: false, the default, means phone speaker mode and true means headphone mode.
     */
    private Boolean cleanHeadphone = false;

    private TextView tabPhone;
    private TextView tabHeadphone;

    private ImageView tabPhoneIcon;
    private ImageView tabHeadphoneIcon;

    /**
     * Both attach overloads route to _onAttach, so mContext is set whichever one the platform
     * calls; an Activity is itself a Context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context) {
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        // The cached view is read before super runs, so the fragment can still detach it
        // afterwards.
        mainView = getV();
        super.onDestroyView();
        if (mainView != null) {
            ViewGroup parent = (ViewGroup) mainView.getParent();
            // Emptying the parent leaves the cached view without a parent, so onCreateView can
            // hand it out again; removeAllViews drops every child of that container, not only this
            // view.
            if (parent != null)
                parent.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainView = getV();
        // The layout is inflated only on the first call and cached with setV; later calls reuse
        // the same view and its state.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.home, container, false);
            setV(mainView);
        } else {
            // A view that still has a parent cannot be added to another container, so the reused
            // view is detached from its old parent before it is returned.
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null)
                parent.removeView(mainView);
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // New players are created on every resume because onPause releases them;
        // MediaPlayer.create returns null if it fails, which the null checks elsewhere tolerate.
        mpClean = MediaPlayer.create(mContext, R.raw.high_pitch);
        mpTest = MediaPlayer.create(mContext, R.raw.test_sound2);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sounds are released before stopCleaning runs, so stopCleaning finds mpClean null and
        // skips it. If a run was active, it still resets the controls, shows the stopped toast and
        // clears the flag.
        releaseSounds();

        if (cleaningInProgress) {
            stopCleaning();
        }
    }

    /**
     * Each player is stopped only while it is playing, then released and set to null, so later
     * code sees null instead of a released player that would throw on use.
     */
    private void releaseSounds() {
        if (mpClean != null) {
            if (mpClean.isPlaying()) {
                mpClean.stop();
            }
            mpClean.release();
            mpClean = null;
        }
        if (mpTest != null) {
            if (mpTest.isPlaying()) {
                mpTest.stop();
            }
            mpTest.release();
            mpTest = null;
        }
    }

    @Override
    public void onScreenLoad() {
        // Relies on mainView having been set by onCreateView; all view lookups below go through
        // it.
        super.onScreenLoad();

        tabPhone = mainView.findViewById(R.id.LABEL_Phone);
        tabHeadphone = mainView.findViewById(R.id.LABEL_Headphone);

        tabPhoneIcon = mainView.findViewById(R.id.IMAGE_VIEW_Phone);
        tabHeadphoneIcon = mainView.findViewById(R.id.IMAGE_VIEW_Headphone);

        lottieAnimationViewProgress = mainView.findViewById(R.id.animation_view2);
        progressTextView = mainView.findViewById(R.id.LABEL23);

        // The end of the progress animation marks the end of a cleaning run, since nothing else
        // ends a run except stopCleaning.
        lottieAnimationViewProgress.addAnimatorListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The tone is only stopped here, not released; the next startCleaning releases
                // this player and creates a fresh one, because a stopped player cannot be started
                // again without preparing it.
                cleaningInProgress = false;

                if (mpClean != null) {
                    mpClean.stop();
                }

                // The start controls and the in-progress controls are all hidden, then the
                // finished set (LABEL25, LABEL26, BUTTON_Share3, IMAGE_VIEW19) is shown;
                // BUTTON_Share3 starts another run, and IMAGE_VIEW19 is the test-sound play/pause
                // toggle.
                changeObjectProperty(R.id.BUTTON_Share, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW17, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.LABEL21, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");

                changeObjectProperty(R.id.BUTTON_Share2, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.LABEL23, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.LABEL22, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.LABEL27, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW30, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW32, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.LABEL24, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
            lottieAnimationViewProgress.setVisibility(View.GONE);

                changeObjectProperty(R.id.LABEL25, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                changeObjectProperty(R.id.LABEL26, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                changeObjectProperty(R.id.BUTTON_Share3, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                changeObjectProperty(R.id.IMAGE_VIEW19, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");

                showFeedbackPromptBottomSheet(); // Show after 5 seconds
            }
        });
        lottieAnimationViewProgress.addAnimatorUpdateListener(animation -> {
            // The animated fraction runs from 0 to 1 and is scaled to a whole percentage with no
            // decimals, e.g. 0.426 becomes 42.6 and is shown as "43%".
            float percent = animation.getAnimatedFraction() * 100;
            progressTextView.setText(String.format(Locale.getDefault(), "%.0f%%", percent));
        });

        // Applies the initial mode, phone unless cleanHeadphone was set; because cleaningMode
        // calls stopCleaning first, the screen starts with only the start controls visible.
        cleaningMode();

        ((View) findControlByID("IMAGE_VIEW2").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                // Opens the left side panel through the framework, then logs the tap.
                changeSidePanelProperties(ConfigTags.SidePanelProperty.LEFT_PANEL_SHOW, "language", false);
                FlurryAgent.logEvent("Home - Back");
            }
        });

        ((View) findControlByID("IMAGE_VIEW17").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                // Tapping this image starts a run exactly as BUTTON_Share does.
                startCleaning();
            }
        });

        ((View) findControlByID("IMAGE_VIEW62").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                // The shared text is the share string resource followed by the store listing link,
                // with its language parameter taken from the session "language" value.
                openShareActivity(R.id.IMAGE_VIEW62, getResources().getString(R.string.share_app_2) + "\n\n",
                        "https://play.google.com/store/apps/details?id=com.torvalin.speakercleaner&referrer=utm_source%3Dhome&hl=" + getStringValueFromType(ConfigTags.SOURCE_TYPE.SESSION, "language")
                        , "");

                FlurryAgent.logEvent("Home - Share App");
                Amplitude.getInstance().logEvent("Home - Share App");
            }
        });

        ((View) findControlByID("IMAGE_VIEW_Phone").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                // Switching tabs goes through cleaningMode, which stops any running cleaning
                // before it updates the texts.
                cleanHeadphone = false;
                cleaningMode();
            }
        });
        ((View) findControlByID("IMAGE_VIEW_Headphone").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                cleanHeadphone = true;
                cleaningMode();
            }
        });
        // The selected state of this image doubles as the play/pause toggle state: selected means
        // the test sound is playing.
        ImageView imageViewPlayPause = mainView.findViewById(R.id.IMAGE_VIEW19);
        ((View) findControlByID("IMAGE_VIEW19").getControlAsObject()).setOnTouchListener(new CITGesture(getCitCoreActivity()) {
            @Override
            public void singleFingerTap(View v) {
                Log.d("mp_test", "4");
                // A selected image means the sound is playing, so this tap pauses it and clears
                // the selection.
                if (imageViewPlayPause.isSelected()) {
                    imageViewPlayPause.setSelected(false);
                    Log.d("MP_Test", "3");
                    if (mpTest != null) {
                        mpTest.pause();
                    }
                } else {
                    imageViewPlayPause.setSelected(true);
                    if (mpTest != null) {
                        // Playback always restarts from the beginning: the old player is released
                        // and a new one created rather than resuming from the pause point.
                        mpTest.release();
                        mpTest = MediaPlayer.create(mContext, R.raw.test_sound2);
                        mpTest.start();
                        mpTest.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // When the sound finishes on its own, the icon returns to its
                                // unselected state so the next tap plays again.
                                imageViewPlayPause.setSelected(false);
                            }
                        });
                        Log.d("MP_Test", "1");
                    } else {
                        Log.d("MP_Test", "2");
                    }
                }
            }
        });

    }

    /**
     * Warns about low playback volume on the music stream, the stream MediaPlayer uses by default.
     */
    private void checkVolumeAndNotify() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The cast to float comes before the division, because int division would give 0 for any
        // volume below the maximum. With max 15: current 6 gives 40% and the low-volume toast,
        // current 0 gives the silent toast, and current 8 gives 53.3% and no toast.
        float volumePercentage = ((float) currentVolume / maxVolume) * 100;

        if (currentVolume == 0) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.volume_silent), Toast.LENGTH_LONG).show();
        } else if (volumePercentage < 50) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.volume_low), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any run is stopped first, then the tab highlight, icon and text colours, the VALUE of
     * IMAGE_VIEW17 and IMAGE_VIEW32, and the three texts are switched to match cleanHeadphone.
     */
    private void cleaningMode() {
        stopCleaning();

        if (cleanHeadphone) {
            tabPhoneIcon.setSelected(false);
            tabHeadphoneIcon.setSelected(true);

            tabPhone.setTextColor(Color.parseColor("#666666"));
            tabHeadphone.setTextColor(Color.parseColor("#1A68FF"));

            changeObjectProperty(R.id.IMAGE_VIEW17, ConfigTags.PROPERTY_TYPE.VALUE, "headphone");
            changeObjectProperty(R.id.IMAGE_VIEW32, ConfigTags.PROPERTY_TYPE.VALUE, "airpods");

            changeObjectProperty(R.id.LABEL21, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.tap_the_button_below_to_clear_your_headphone));
            changeObjectProperty(R.id.LABEL27, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.connect_your_headphones));
            changeObjectProperty(R.id.BUTTON_Share, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.clean_headphone));

        } else {
            tabPhoneIcon.setSelected(true);
            tabHeadphoneIcon.setSelected(false);

            tabPhone.setTextColor(Color.parseColor("#1A68FF"));
            tabHeadphone.setTextColor(Color.parseColor("#666666"));

            changeObjectProperty(R.id.IMAGE_VIEW17, ConfigTags.PROPERTY_TYPE.VALUE, "speaker");
            changeObjectProperty(R.id.IMAGE_VIEW32, ConfigTags.PROPERTY_TYPE.VALUE, "mobile_down");

            changeObjectProperty(R.id.LABEL21, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.tap_the_button_below_to_clear_your_phone_speaker));
            changeObjectProperty(R.id.LABEL27, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.keep_phone_with_screen_facing_down));
            changeObjectProperty(R.id.BUTTON_Share, ConfigTags.PROPERTY_TYPE.VALUE, mContext.getResources().getString(R.string.clean_speaker));
        }
    }



    @Override
    public void onViewWillAppear() {
        super.onViewWillAppear();
        // Logged each time the screen is about to appear, not only on first load.
        FlurryAgent.logEvent("Home - Screen Viewed");
    }

    @Override
    public void onViewDidAppear() {
        super.onViewDidAppear();
    }

    @Override
    public void onViewWillDisAppear() {
        super.onViewWillDisAppear();
    }

    @Override
    public boolean onDeviceBack() {
        // Returns true to report the back press as handled once onBack has run with these flags.
        onBack("", false, true);
        FlurryAgent.logEvent("Home - Device Back");
        return true;
    }

    @Override
    public void onLoad(String controlName, int containerId, ArrayList<Object> params) {
        // Parameters are stored only when the control is visible, and only the MAIN_VIEW_home
        // container goes on to handleMainViewLoadevent.
        super.onLoad(controlName, containerId, params);
        View view = (View) findControlByID(controlName).getControlAsObject();
        if (view.getVisibility() == View.VISIBLE) {
            setInputParams(params);
            if (containerId == R.id.MAIN_VIEW_home) {
                handleMainViewLoadevent();
            }
        }
    }

    /**
     * Has no body; onLoad calls it for the MAIN_VIEW_home container.
     */
    public void handleMainViewLoadevent() {
    }

    @Override
    public void onClickEvent(CITControl citControl, int containerId, View view, ArrayList<Object> params) {
        // Inputs are stored before dispatch so getInputParams, used by the animations below, sees
        // this click's parameters.
        setInputParams(params);
        hideSoftKeyboard(view);

        switch (containerId) {

            case R.id.BUTTON_Share:
                startCleaning();
                break;
            case R.id.BUTTON_Share2:
                // Asks for confirmation before stopping; the answer comes back to
                // alertButtonClicked under the name "BUTTON_Share2".
                showAlert(R.id.BUTTON_Share2, "", mContext.getResources().getString(R.string.stop_confirmation), mContext.getResources().getString(R.string.stop_dont_stop));
                break;
            case R.id.BUTTON_Share3:
                startCleaning();
                break;
            // "Later" hides the rating panel and stores "apprating" as "1", which stops
            // showFeedbackPromptBottomSheet from showing the prompt again.
            case R.id.Later:
                FlurryAgent.logEvent("Home - Later");
                changeObjectProperty(R.id.RATING, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", true);
                break;
            case R.id.BUTTON:
                // The old "apprating" value is removed before "1" is saved, so the prompt is not
                // shown again after a positive answer.
                removeSession("apprating");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", true);
                changeObjectProperty(R.id.Feedback, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                // Besides the framework's hidden property, the view is also set to GONE directly,
                // because showFeedbackPromptBottomSheet made it VISIBLE directly.
                mainView.findViewById(R.id.Feedback).setVisibility(View.GONE); // Hide view after update
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                changeObjectProperty(R.id.RATING, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                FlurryAgent.logEvent("Home - LikeTheApp");
                // Animates the rating panel's height using the framework's animation call; the two
                // position strings are passed through unchanged.
                onAddAnimation(R.id.BUTTON, "0.1", "RATING", "height", "40,420,240,300", "40,60,240,300", "", "top", "", getInputParams());
                // After 750 ms, once the panel animation has had time to run, the thank-you image
                // is swapped for the rating text, the store button and "Later", and the Lottie
                // animation plays.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeObjectProperty(R.id.ThankYouImage, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                        changeObjectProperty(R.id.RatingText, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        changeObjectProperty(R.id.GoToPlayStore, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        changeObjectProperty(R.id.Later, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        mainView.findViewById(R.id.animation_view5).setVisibility(View.VISIBLE);
                        lottieAnimationView = mainView.findViewById(R.id.animation_view5);
                        lottieAnimationView.playAnimation();
                    }
                }, 750);
                break;
            case R.id.BUTTON3:
                // Negative answer: the prompt and IMAGE_VIEW64 are hidden, and a feedback alert is
                // shown whose answer is handled under "BUTTON3" in alertButtonClicked.
                removeSession("apprating");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", false);
                changeObjectProperty(R.id.Feedback, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                mainView.findViewById(R.id.Feedback).setVisibility(View.GONE); // Hide view after update
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                FlurryAgent.logEvent("Home - DoesNotLikeTheApp");
                showAlert(R.id.BUTTON3, "", mContext.getResources().getString(R.string.feedback), mContext.getResources().getString(R.string.Not_Now_Go));
                break;
            // Same flow as BUTTON for the second prompt view Feedback_2, hidden only through the
            // framework property.
            case R.id.BUTTON_2:
                removeSession("apprating");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", true);
                changeObjectProperty(R.id.Feedback_2, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                changeObjectProperty(R.id.RATING, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                FlurryAgent.logEvent("Home - LikeTheApp");
                onAddAnimation(R.id.BUTTON_2, "0.1", "RATING", "height", "40,420,240,300", "40,60,240,300", "", "top", "", getInputParams());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeObjectProperty(R.id.ThankYouImage, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                        changeObjectProperty(R.id.RatingText, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        changeObjectProperty(R.id.GoToPlayStore, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        changeObjectProperty(R.id.Later, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
                        mainView.findViewById(R.id.animation_view5).setVisibility(View.VISIBLE);
                        lottieAnimationView = mainView.findViewById(R.id.animation_view5);
                        lottieAnimationView.playAnimation();
                    }
                }, 750);
                break;
            // Same flow as BUTTON3 for Feedback_2; the alert answer is handled under "BUTTON3_2".
            case R.id.BUTTON3_2:
                removeSession("apprating");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", false);
                changeObjectProperty(R.id.Feedback_2, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                FlurryAgent.logEvent("Home - DoesNotLikeTheApp");
                showAlert(R.id.BUTTON3_2, "", mContext.getResources().getString(R.string.feedback), mContext.getResources().getString(R.string.Not_Now_Go));
                break;
            case R.id.GoToPlayStore:
                // Opens the store listing outside the app after storing the rating state and
                // hiding the rating panel.
                removeSession("apprating");
                CITCoreActivity.saveSessionValue(getCitCoreActivity(), "apprating", "1", false);
                changeObjectProperty(R.id.RATING, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                FlurryAgent.logEvent("Home - Go To Play Store");
                openURL("https://play.google.com/store/apps/details?id=com.torvalin.speakercleaner", "EXTERNAL");
                break;
        }
    }

    private void showFeedbackPromptBottomSheet() {
        // Any stored value other than "1", compared case-insensitively, lets the prompt show, so
        // it appears after every finished run until one of the rating choices stores "1".
        String session = getStringValueFromType(ConfigTags.SOURCE_TYPE.SESSION, "apprating");
        if(!session.equalsIgnoreCase("1")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View feedbackView = mainView.findViewById(R.id.Feedback);
                    feedbackView.setVisibility(View.VISIBLE);
                    // The panel slides up from below the screen: it starts offset by the screen
                    // height plus its own height, e.g. 1800 + 400 = 2200 px, and moves to 0 over
                    // 300 ms.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(feedbackView, "translationY", mainView.getHeight() + feedbackView.getHeight(), 0);
                    animator.setDuration(300);
                    animator.start();
                }
            }, 5000); // Delay of 5 seconds
        }
    }

    private void startCleaning() {
        // Set before anything else so that a stopCleaning during this run, from onPause, a tab
        // switch or the stop alert, shows the stopped toast.
        cleaningInProgress = true;

        if (mpTest != null) {
            mpTest.pause();
        }

        // The tone is only started between onResume and onPause, when mpClean exists. The old
        // player is released and a new looping one created, because a player stopped by the
        // animation end or by stopCleaning cannot simply be started again.
        if (mpClean != null) {
            mpClean.release();
            mpClean = MediaPlayer.create(mContext, R.raw.high_pitch);
            mpClean.setLooping(true);
            mpClean.start();
            Log.d("Clean", "1");
        } else {
            Log.d("Clean", "2");
        }

        // Volume is checked after the tone starts, so the toast appears while the sound is already
        // playing.
        checkVolumeAndNotify();

        // Start controls are hidden and the in-progress set is shown; the finished set is hidden
        // in case this run was started from BUTTON_Share3.
        changeObjectProperty(R.id.BUTTON_Share, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.IMAGE_VIEW17, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL21, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.BUTTON_Share2, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.LABEL23, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.LABEL22, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.LABEL27, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.IMAGE_VIEW30, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.IMAGE_VIEW32, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.LABEL24, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");

        lottieAnimationViewProgress.setVisibility(View.VISIBLE);
        // playAnimation runs from the start, and its end listener in onScreenLoad finishes the
        // run.
        lottieAnimationViewProgress.playAnimation();

        changeObjectProperty(R.id.LABEL25, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL26, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.BUTTON_Share3, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.IMAGE_VIEW19, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");

    }

    /**
     * Returns the screen to the idle state: start controls visible, in-progress and finished sets
     * hidden, progress animation cancelled, test sound paused.
     */
    private void stopCleaning() {
        if (mpTest != null) {
            mpTest.pause();
        }
        changeObjectProperty(R.id.BUTTON_Share, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.IMAGE_VIEW17, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.LABEL21, ConfigTags.PROPERTY_TYPE.HIDDEN, "0");
        changeObjectProperty(R.id.BUTTON_Share2, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL23, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL22, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL27, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.IMAGE_VIEW30, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.IMAGE_VIEW32, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL24, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");

        lottieAnimationViewProgress.setVisibility(View.GONE);
        // Cancelling is what keeps the end listener's finished state and feedback prompt from
        // following a stopped run.
        lottieAnimationViewProgress.cancelAnimation();

        changeObjectProperty(R.id.LABEL25, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.LABEL26, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.BUTTON_Share3, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
        changeObjectProperty(R.id.IMAGE_VIEW19, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");

        // The toast shows only if a run was active, so calling this while idle, as cleaningMode
        // does on load and on tab switches, stays silent.
        if (cleaningInProgress) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.cleaning_stopped), Toast.LENGTH_SHORT).show();
            cleaningInProgress = false;
        }

        // The tone is stopped but not released; startCleaning releases and recreates it, and
        // onPause releases it.
        if (mpClean != null && mpClean.isPlaying()) {
            mpClean.stop();
        }
    }

    @Override
    public void alertButtonClicked(CITControl citControl, String name, String tag, int containerId, ArrayList<Object> params) {
        setInputParams(params);
        switch (name) {
            case "MAIN_VIEW_home":
                if (getStringValueFromType(ConfigTags.SOURCE_TYPE.RESPONSE, "selectedButtonIndex").equalsIgnoreCase("1")) {
                    CITCoreActivity.saveSessionValue(getCitCoreActivity(), "bankselectionexit", "0", true);
                    // Index "1" on the main-view alert stores "bankselectionexit" as "0" and
                    // finishes every activity in the task, which closes the app.
                    getActivity().finishAffinity();
                    FlurryAgent.logEvent("Home - App Closed");
                    FlurryAgent.logEvent("Home - App Closed - Prompt");
                }
                if (getStringValueFromType(ConfigTags.SOURCE_TYPE.RESPONSE, "selectedButtonIndex").equalsIgnoreCase("0")) {
                    FlurryAgent.logEvent("Home - Dont Close");
                    CITCoreActivity.saveSessionValue(getCitCoreActivity(), "bankselectionexit", "0", true);
                }
                break;

            case "BUTTON3":
                // Index "1" stores "feedback" under the session key "webview" before pushing the
                // webview screen, so that screen can read which content to show.
                if (getStringValueFromType(ConfigTags.SOURCE_TYPE.RESPONSE, "selectedButtonIndex").equalsIgnoreCase("1")) {

                    CITCoreActivity.saveSessionValue(getCitCoreActivity(), "webview", "feedback", true);
                    redirect("webview", getCitCoreActivity().getFragmentFromLayout("webview"), "push", true, false, false, false);
                    FlurryAgent.logEvent("Home - Feedback");

                }
                break;
            case "BUTTON_Share2":
                // Only index "0" stops the run; any other answer leaves cleaning running.
                if (getStringValueFromType(ConfigTags.SOURCE_TYPE.RESPONSE, "selectedButtonIndex").equalsIgnoreCase("0")) {
                    stopCleaning();
                }
                break;
            case "BUTTON3_2":
                if (getStringValueFromType(ConfigTags.SOURCE_TYPE.RESPONSE, "selectedButtonIndex").equalsIgnoreCase("1")) {

                    CITCoreActivity.saveSessionValue(getCitCoreActivity(), "webview", "feedback", true);
                    redirect("webview", getCitCoreActivity().getFragmentFromLayout("webview"), "push", true, false, false, false);
                    FlurryAgent.logEvent("Home - Feedback");

                } else {
                    // Declining the second feedback alert also hides IMAGE_VIEW64, which BUTTON3_2
                    // already hid.
                    changeObjectProperty(R.id.IMAGE_VIEW64, ConfigTags.PROPERTY_TYPE.HIDDEN, "1");
                    FlurryAgent.logEvent("Home - No Feedback");
                }
                break;
        }
    }

    @Override
    public boolean isControlLoadEventConfigured(String containerName) {
        // Load events are reported as configured only for MAIN_VIEW_home, compared
        // case-insensitively; that is the container onLoad sends on to handleMainViewLoadevent.
        return "MAIN_VIEW_home".equalsIgnoreCase(containerName);
    }
}
