/*
 * Drives MainActivity through Robolectric's lifecycle and checks what it does: the permission
 * prompts, starting audio through a bound PdService, the controls that send values to the patch,
 * the about dialog, saved settings, and stopping audio on calls, pause and exit. Setup clears the
 * static PdBase and PdAudio state and registers a real PdService binder, so each test starts with
 * no open patch and no running audio. launch grants permissions and brings the activity to
 * resumed, then awaitAudio pumps the main looper until the patch has its settings. Messages
 * reaching the patch are read back from log entries under tag "PdBase", which PdBase writes only
 * when an open patch has a matching receiver, so an absent message means either no send or no
 * receiver.
 */
package net.dalvezo.techtomfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.io.PdAudio;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One test a job of ../shared/JOBS.md, through MainActivity as Android starts it: PdService is
 * bound as the system would, and what reaches the patch is read from the stand-in PdBase's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests compare requested-permission arrays against these in the order AUDIO, PHONE.
     */
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    private Application app;
    private PdService service;
    /**
     * Kept so a test can drive pause, stop and destroy on the same activity; each launch replaces
     * it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void bindPdServiceAsAndroidWould() {
        // PdBase and PdAudio keep static state across tests in one JVM; without clearing,
        // receivers from an earlier test's patch would make sends succeed before this test opens
        // one.
        PdBase.release();
        PdAudio.stopAudio();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(PdService.class);
        // Any bindService for this component now gets this service's binder, so the activity and
        // the assertions see the same PdService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PdService.class), service.onBind(null));
    }

    private void launch(String... granted) {
        shadowOf(app).grantPermissions(granted);
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** MainActivity binds from a worker thread: idle the main looper until the patch gets its settings. */
    private void awaitAudio() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; sleeping lets the worker thread progress
        // and idling runs whatever it posted to the main thread. The check is a substring match
        // over all logged messages, so any message naming "mastvs" ends the wait.
        for (int i = 0; i < 500 && !sent().toString().contains("mastvs"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeated after the loop so a timeout fails with a message instead of passing silently.
        assertTrue("the patch got no settings", sent().toString().contains("mastvs"));
        assertTrue(service.isRunning());
    }

    private void start() throws InterruptedException {
        launch(AUDIO, PHONE);
        awaitAudio();
    }

    /**
     * ShadowLog keeps entries until ShadowLog.clear, so the list grows through a test and its last
     * element is the newest message.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PdBase")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void touch(View view, int action) {
        // Arguments are downTime, eventTime, action, x, y and metaState; idling afterwards runs
        // any work the touch handler posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The latest alert shows message; its OK is pressed. */
    private static void assertAlert(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(alert).getMessage().toString());
        // Pressing OK runs the dialog's listener; idling lets the dismissal and anything it posts
        // finish before the alert is checked as closed.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public void startShowsSpinnerThenOpensPatchAndRunsAudioInForeground() throws Exception {
        launch(AUDIO, PHONE);
        // The progress dialog is taken before awaitAudio, so the later check proves it was
        // dismissed once audio started.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        awaitAudio();
        assertFalse(spinner.isShowing());

        assertTrue(new File(activity.getFilesDir(), "synthdrum2.pd").isFile());
        // String concatenation prints the float as Float.toString, the same text sendFloat logs
        // through String.valueOf, so the exact value is compared.
        assertTrue(sent().contains("freq1s " + 1020.5062f));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tech Tom Free", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The screenshot goes under target/ for viewing only; nothing asserts on it.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void refusingBothPermissionsTwiceShowsFinalAlertThatCloses() {
        // With nothing granted, an explanation alert comes first and only its OK triggers the
        // request for both permissions.
        launch();
        assertAlert(R.string.permission_message);
        assertArrayEquals(new String[]{AUDIO, PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A first refusal shows the explanation again; a second one shows the final alert, and the
        // activity finishes only after that alert's OK is pressed.
        activity.onRequestPermissionsResult(MainActivity.MY_REQUEST_CODE, new String[]{AUDIO, PHONE}, refused);
        assertAlert(R.string.permission_message);
        activity.onRequestPermissionsResult(MainActivity.MY_REQUEST_CODE, new String[]{AUDIO, PHONE}, refused);
        assertEquals(activity.getString(R.string.permission_deny_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        assertAlert(R.string.permission_deny);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingMissingPhonePermissionStartsAudio() throws InterruptedException {
        // With only audio granted, the alert explains the phone permission and the request names
        // PHONE alone.
        launch(AUDIO);
        assertAlert(R.string.permission_phone);
        assertArrayEquals(new String[]{PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // An empty log shows nothing reached a patch before the phone permission arrives.
        assertTrue(sent().isEmpty());

        // Granted in the shadow first so the activity's own permission check agrees with the
        // callback.
        shadowOf(app).grantPermissions(PHONE);
        activity.onRequestPermissionsResult(MainActivity.MY_REQUEST_CODE, new String[]{PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitAudio();
    }

    @Test
    public void padPressBangsItsDrumAndShowsPressedImage() throws InterruptedException {
        start();
        View pad = activity.findViewById(R.id.pad_left);
        touch(pad, MotionEvent.ACTION_DOWN);
        // Only the left pad's receiver gets a bang; the right pad's must stay silent.
        assertTrue(sent().contains("touch1s bang"));
        assertFalse(sent().contains("touch2s bang"));
        assertEquals(R.drawable.touch_on, background(pad));
        touch(pad, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.touch_off, background(pad));
    }

    @Test
    public void controlsSendScaledValuesAndTuneLinkMovesBothPads() throws InterruptedException {
        start();
        ((SeekBar) activity.findViewById(R.id.pad_mix)).setProgress(300);
        // Progress 300 arrives as 0.3 on the left and 0.7 on the right, so the two mix values add
        // to 1.
        assertTrue(sent().contains("mixls 0.3"));
        assertTrue(sent().contains("mixrs 0.7"));
        ((SeekBar) activity.findViewById(R.id.bar_lfo_speed)).setProgress(1999);
        assertEquals("lfoss 4.0", sent().get(sent().size() - 1));

        ToggleButton osc = activity.findViewById(R.id.osc_wave);
        osc.setChecked(true);
        assertEquals("waves 1.0", sent().get(sent().size() - 1));
        osc.setChecked(false);
        assertEquals("waves 0.0", sent().get(sent().size() - 1));

        ((ToggleButton) activity.findViewById(R.id.pad_tunelink)).setChecked(true);
        // Cleared so the freq checks see only messages caused by this one move, not the startup
        // values.
        ShadowLog.clear();
        ((SeekBar) activity.findViewById(R.id.pad_R_freq)).setProgress(0);
        // With tune link on, moving the right pad to 0 drags the left pad to 0, and both drums get
        // the same 65.4125.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.pad_L_freq)).getProgress());
        assertTrue(sent().contains("freq1s 65.4125"));
        assertTrue(sent().contains("freq2s 65.4125"));
    }

    @Test
    public void resetButtonsBringSweepAndMixBackToCentre() throws InterruptedException {
        start();
        SeekBar sweep = activity.findViewById(R.id.bar_sweep);
        SeekBar mix = activity.findViewById(R.id.pad_mix);
        sweep.setProgress(5000);
        mix.setProgress(100);
        View sweepReset = activity.findViewById(R.id.sweep_reset);
        touch(sweepReset, MotionEvent.ACTION_DOWN);
        // Sweep reset puts progress at 3000 and the patch receives 1.0; the button image switches
        // on press and back on release.
        assertEquals(3000, sweep.getProgress());
        assertEquals("sweeps 1.0", sent().get(sent().size() - 1));
        assertEquals(R.drawable.sweep0_on, background(sweepReset));
        touch(sweepReset, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.sweep0_off, background(sweepReset));

        touch(activity.findViewById(R.id.mix0), MotionEvent.ACTION_DOWN);
        assertEquals(500, mix.getProgress());
        assertTrue(sent().contains("mixls 0.5"));
        assertEquals(R.drawable.mix0_on, background(activity.findViewById(R.id.mix0)));
    }

    @Test
    public void infoOpensAboutDialogOnReleaseAndOkClosesIt() throws InterruptedException {
        start();
        View info = activity.findViewById(R.id.info_button);
        touch(info, MotionEvent.ACTION_DOWN);
        // The about dialog must not exist after the press alone; it opens only on release.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("TAG_COPYRIGHT_DIALOG"));
        touch(info, MotionEvent.ACTION_UP);
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG_COPYRIGHT_DIALOG");
        assertTrue(about.getDialog().isShowing());
        assertEquals("Version 1.2.2",
                ((TextView) about.getDialog().findViewById(R.id.version_name)).getText().toString());
        about.getDialog().findViewById(R.id.crOK).performClick();
        assertFalse(about.getDialog().isShowing());
    }

    @Test
    public void settingsAreSavedOnExitAndRestoredIntoControlsAndPatch() throws InterruptedException {
        start();
        ((SeekBar) activity.findViewById(R.id.master_vol)).setProgress(800);
        ((ToggleButton) activity.findViewById(R.id.lfo_wave)).setChecked(true);
        // Full teardown is where settings are saved; the log is then cleared so only the second
        // launch's startup sends are checked.
        controller.pause().stop().destroy();

        ShadowLog.clear();
        start();
        assertEquals(800, ((SeekBar) activity.findViewById(R.id.master_vol)).getProgress());
        assertTrue(((ToggleButton) activity.findViewById(R.id.lfo_wave)).isChecked());
        // Restored progress 800 reaches the patch as 0.8, and the checked toggle as 1.0.
        assertTrue(sent().contains("mastvs 0.8"));
        assertTrue(sent().contains("lfows 1.0"));
    }

    @Test
    public void ringingCallStopsAudioAndIdleStartsItAgain() throws InterruptedException {
        start();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Asserted right after setCallState with no looper idle, so the call listener must act
        // during the state change itself.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isRunning());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isRunning());

        controller.pause().stop().destroy();
        // After destroy, an idle call state must not restart audio, so the listener is no longer
        // acting.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isRunning());
        // A nonzero result means no open patch has the touch1s receiver, so the patch was closed
        // or Pd released on exit.
        assertNotEquals(0, PdBase.sendBang("touch1s"));
    }

    @Test
    public void pauseStopsAudioResumeStartsItAndExitReleasesPd() throws InterruptedException {
        start();
        controller.pause();
        assertFalse(service.isRunning());
        controller.resume();
        assertTrue(service.isRunning());

        controller.pause().stop().destroy();
        assertFalse(service.isRunning());
        assertNotEquals(0, PdBase.sendBang("touch1s"));
        // An empty list shows the activity unbound from PdService when destroyed.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
