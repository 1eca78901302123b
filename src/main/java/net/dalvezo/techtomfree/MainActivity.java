/*
 * Runs a two-pad synth: a Pure Data patch played by a bound PdService makes the sound, and the
 * pads, sliders and toggles send values to named Pd receivers. At start-up it checks the
 * record-audio and phone-state permissions and asks for any that are missing through dialogs. Once
 * both are held, it registers a call-state listener and binds the service; the connection callback
 * opens the patch, restores saved settings and starts audio. The shared lock guards pdService and
 * patch across those callbacks and cleanup. On destroy, control positions are saved before cleanup
 * closes the patch and releases the service.
 */
package net.dalvezo.techtomfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;

import org.puredata.android.io.AudioParameters;
import org.puredata.android.io.PdAudio;
import org.puredata.android.service.PdService;
import org.puredata.android.utils.PdUiDispatcher;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

public class MainActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "Tech Tom Free";
    /**
     * Passed to AdRequest as a test device id.
     */
    private static final String TEST_DEVICE_ID = "32D1F42D5F54554";
    /**
     * This one request code is used for every permission request. onRequestPermissionsResult does
     * not check it; it rereads the granted state instead.
     */
    public static int MY_REQUEST_CODE = 1;

    /**
     * Kept so the dialog click listeners can pass this activity to requestPermissions.
     */
    private Activity myActivity;
    private AlertDialog.Builder aboutDialog;
    /**
     * Spinner shown while the patch loads, but only when both permissions were already held at
     * start; startAudio dismisses it.
     */
    private ProgressDialog pDialog;
    /**
     * The latest permission dialog, kept so that a new one can first dismiss one that is still
     * showing.
     */
    private AlertDialog alertDialog;

    private PackageInfo pckgInfo = null;
    private AdView adView;
    private Toast toast = null;

    // 操作対象 GUI Object
    private Button padL;
    private Button padR;
    private Button buttonInfo;
    private Button sweepReset;
    private Button padMixReset;

    private ToggleButton lfoWave;
    private ToggleButton oscWave;
    private ToggleButton tuneLink;

    private SeekBar lfoDepth;
    private SeekBar lfoSpeed;
    private SeekBar sweep;

    private SeekBar tuneL;
    private SeekBar tuneR;

    private SeekBar attack;
    private SeekBar release;

    private SeekBar masterVol;
    private SeekBar padMixVol;

    /**
     * A single flag shared by all three denial cases. Once any follow-up dialog has been shown,
     * any later denial goes straight to lastAlert.
     */
    public boolean permissionAskedAgain = false;

    /**
     * PdBase handle of the open patch. 0 means no patch is open: startAudio then opens one, and
     * recallPrefSave saves nothing.
     */
    int patch = 0; // アクティビティの終了時にcloseするパッチ

    /**
     * Guards pdService and patch. Java monitors are reentrant, so startAudio and cleanup can call
     * stopAudio while they already hold this lock.
     */
    private final Object lock = new Object();

    private PdService pdService = null;
    /**
     * Registered by initSystemServices; cleanup unregisters it.
     */
    private PhoneStateListener phoneStateListener = null;
    /**
     * print is overridden to do nothing; cleanup releases this dispatcher.
     */
    private final PdUiDispatcher dispatcher = new PdUiDispatcher() {
        @Override
        public void print(String s) {
        }
    };

    /**
     * Stores the service and starts audio in one locked step, so the call listener sees either no
     * service or a service whose start has finished.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                pdService = ((PdService.PdBinder) service).getService();
                startAudio();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * アプリケーション起動時に呼び出される
     *
     * @param savedInstanceState アプリ状態保存用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myActivity = this;

        // View の初期化
        initGui();

        // ダイアログの準備
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(getResources().getString(R.string.just_a_moment));
        pDialog.setCancelable(true);

        // 必要な権限が与えられているか
        if (PermissionChecker.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED) {
            // Both permissions are held. The call listener is registered before the bind; it
            // returns early until pdService is set.
            pDialog.show();

            initSystemServices();
            initPdService();
        } else {
            // Keeps only one permission dialog on screen at a time.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder altdialog = new AlertDialog.Builder(this);

            // Record-audio is granted, so only phone-state is missing and only it is requested.
            // The answer arrives in onRequestPermissionsResult.
            if (PermissionChecker.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED) {
                altdialog.setMessage(R.string.permission_phone).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(
                                myActivity,
                                new String[]{"android.permission.READ_PHONE_STATE"},
                                MY_REQUEST_CODE);
                    }
                });
                alertDialog = altdialog.create();
                alertDialog.show();
            } else {
                // Phone-state is granted, so only record-audio is requested.
                if (PermissionChecker.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
                        == PackageManager.PERMISSION_GRANTED) {
                    altdialog.setMessage(R.string.permission_audio).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(
                                    myActivity,
                                    new String[]{"android.permission.RECORD_AUDIO"},
                                    MY_REQUEST_CODE);
                        }
                    });
                    alertDialog = altdialog.create();
                    alertDialog.show();
                } else {
                    // Neither permission is granted. OK goes through permissionCheck, which asks
                    // for both together.
                    altdialog.setMessage(R.string.permission_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            permissionCheck();
                        }
                    });
                    alertDialog = altdialog.create();
                    alertDialog.show();
                }
            }
        }

        // Google Mobile Ads SDK を初期化します
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.unit_id));

        // リクエスト準備
        adView = findViewById(R.id.adView);

        // The emulator and the listed device are registered as test devices, so they are served
        // test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(TEST_DEVICE_ID)
                .build();

        // The ad loads whether or not permissions were granted, since this runs after every branch
        // above.
        adView.loadAd(adRequest);
    }

    /**
     * Inflates the layout and makes this activity the single listener for every pad, button,
     * toggle and slider; the callbacks tell controls apart by view id. It must run before
     * initPatchParam and recallPrefSave, which use these fields.
     */
    private void initGui() {
        // View の定義をロード
        setContentView(R.layout.activity_main);

        // Pad ボタン
        padL = findViewById(R.id.pad_left);
        padR = findViewById(R.id.pad_right);

        // Reset ボタン
        sweepReset = findViewById(R.id.sweep_reset);
        // Touch listeners are used rather than click listeners, so that press and release can swap
        // the background images.
        padMixReset = findViewById(R.id.mix0);

        // Info ボタン
        buttonInfo = findViewById(R.id.info_button);

        // リスナ登録
        padL.setOnTouchListener(this);
        padR.setOnTouchListener(this);
        sweepReset.setOnTouchListener(this);
        padMixReset.setOnTouchListener(this);
        buttonInfo.setOnTouchListener(this);

        // トグルボタン
        lfoWave = findViewById(R.id.lfo_wave);
        oscWave = findViewById(R.id.osc_wave);
        tuneLink = findViewById(R.id.pad_tunelink);

        // リスナ登録
        lfoWave.setOnCheckedChangeListener(this);
        oscWave.setOnCheckedChangeListener(this);
        tuneLink.setOnCheckedChangeListener(this);

        // SeekBar
        lfoDepth = findViewById(R.id.bar_lfo_depth);
        lfoSpeed = findViewById(R.id.bar_lfo_speed);
        sweep = findViewById(R.id.bar_sweep);

        tuneL = findViewById(R.id.pad_L_freq);
        tuneR = findViewById(R.id.pad_R_freq);

        attack = findViewById(R.id.bar_attack);
        release = findViewById(R.id.bar_release);

        masterVol = findViewById(R.id.master_vol);
        padMixVol = findViewById(R.id.pad_mix);

        // リスナ登録
        lfoDepth.setOnSeekBarChangeListener(this);
        lfoSpeed.setOnSeekBarChangeListener(this);
        sweep.setOnSeekBarChangeListener(this);

        tuneL.setOnSeekBarChangeListener(this);
        tuneR.setOnSeekBarChangeListener(this);

        attack.setOnSeekBarChangeListener(this);
        release.setOnSeekBarChangeListener(this);

        masterVol.setOnSeekBarChangeListener(this);
        padMixVol.setOnSeekBarChangeListener(this);
    }

    /**
     * Binds PdService from a new thread with BIND_AUTO_CREATE, which creates the service if it is
     * not running. Audio does not start here; it waits for onServiceConnected.
     */
    private void initPdService() {
        new Thread() {
            @Override
            public void run() {
                bindService(new Intent(MainActivity.this, PdService.class), serviceConnection, BIND_AUTO_CREATE);
            }
        }.start();
    }

    /**
     * PureData処理開始
     */
    private void startAudio() {
        // Called from onServiceConnected and again from the call listener when a call ends. The
        // patch is opened only on the first call, while every call restarts service audio.
        synchronized (lock) {
            // Before the service is connected there is nothing to start.
            if (pdService == null) return;
            // Tries stereo in and out first, then one input, then output only, and keeps the first
            // that succeeds. If all three fail, a toast is shown and the activity finishes without
            // opening a patch.
            if (!initAudio(2, 2)) {            // 入出力2ch がNGなら
                if (!initAudio(1, 2)) {      // 入力1ch出力2chを試す
                    if (!initAudio(0, 2)) {    // 出力のみ2chで試す
                        showToast("Sorry, Unable to initialize audio interface");
                        finish();
                        return;
                    }
                    Log.w("PdTag", "No audio input available"); // ログに記録しておく
                }
            }

            if (patch == 0) { // 初回起動時のみパッチをopenする
                File dir = getFilesDir();
                try {
                    // Unpacks the zipped raw resource into the app's files directory, overwriting
                    // earlier copies, then opens the extracted synthdrum2.pd. If this fails, the
                    // error is logged and the activity finishes with patch still 0.
                    IoUtils.extractZipResource(getResources().openRawResource(R.raw.synthdrum2), dir, true);
                    File patchFile = new File(dir, "synthdrum2.pd");
                    // A nonzero handle also marks the patch as open, so later calls skip this
                    // block.
                    patch = PdBase.openPatch(patchFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.w("PdTag", e.toString()); // パッチが読み込めないときもログに
                    finish();
                    return;
                }

                // パッチのopenに時間がかかるので1秒間ポーズ
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // 全slider値の初期化(synth asigned)
                initPatchParam();

                // Dismissed only after the parameters have been sent, so the spinner covers the
                // whole patch load.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

            // Starts processing with a notification that carries the app name and an intent back
            // to this activity.
            pdService.startAudio(
                    new Intent(this, MainActivity.class), R.drawable.ic_launcher,
                    getResources().getString(R.string.app_name),
                    String.format("Return to %s", getResources().getString(R.string.app_name)));
        }
    }

    /**
     * PureDataオーディオI/O起動
     *
     * @param nIn  入力ポートNumber 0/1/2
     * @param nOut 出力ポートNumber 0/1/2
     * @return true/false
     */
    private boolean initAudio(int nIn, int nOut) {
        // Uses the sample rate the platform suggests and reports whether the service accepted the
        // channel counts. Every call site passes 2 for nOut.
        int sampleRate = AudioParameters.suggestSampleRate();
        try {
            pdService.initAudio(sampleRate, nIn, nOut, -1); // 失敗するとIOExceptionを投げる
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * PureData処理停止
     */
    private void stopAudio() {
        // Does nothing before the service is connected.
        synchronized (lock) {
            if (pdService != null) {
                pdService.stopAudio();
            }
        }
    }

    /**
     * audio入出力, holding service, openしているpatchをclose, dispatcher破棄
     */
    private void cleanup() {
        // The call listener is removed first, so no call-state callback reaches the service once
        // teardown has begun.
        synchronized (lock) {
            if (phoneStateListener != null) {
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                        .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            stopAudio();
            // Resetting patch to 0 after closing also makes any later recallPrefSave call save
            // nothing.
            if (patch != 0) {
                PdBase.closePatch(patch);
                patch = 0;
            }
            dispatcher.release();
            PdBase.release();
            // unbindService throws IllegalArgumentException when the service was never bound, for
            // example after permissions were denied; pdService is then cleared.
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                pdService = null;
            }
        }
    }

    private void initSystemServices() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Audio stops while a call rings or is active and starts again at idle. Nothing happens
        // until the service is connected, and nothing after cleanup.
        telephonyManager.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                synchronized (lock) {
                    if (pdService == null) return;
                    // IDLE restarts audio only when it is stopped, and ringing or off-hook stops
                    // it only when it is running, so repeated events of one kind have no further
                    // effect.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (!pdService.isRunning()) {
                            startAudio();
                        }
                    } else {
                        if (pdService.isRunning()) {
                            stopAudio();
                        }
                    }
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * アプリケーションが前面に呼び出されたとき呼び出される
     */
    @Override
    public void onResume() {
        super.onResume();
        // The ad view and PdAudio follow the activity into and out of the foreground.
        adView.resume();

        PdAudio.startAudio(this);
    }

    /**
     * アプリケーションが背面に呼び出されたとき呼び出される
     */
    @Override
    public void onPause() {
        adView.pause();
        super.onPause();

        PdAudio.stopAudio();
    }

    /**
     * アプリケーション終了
     */
    @Override
    public void onDestroy() {
        // recallPrefSave has to run before cleanup: cleanup resets patch to 0, and recallPrefSave
        // saves nothing when patch is 0.
        adView.destroy();
        recallPrefSave();
        // A dialog left showing while the activity is destroyed would leak its window.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        cleanup();
        super.onDestroy();
    }

    /**
     * Requests both permissions in one call; the answer comes back through
     * onRequestPermissionsResult.
     */
    public void permissionCheck() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.RECORD_AUDIO")) {
            // ※※※※ ここで OK, NG の判定をする（省略 ※※※※
        }
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"},
                MY_REQUEST_CODE);
    }


    /**
     * リクエストパーミッションの結果取得
     *
     * @param requestCode  識別コード
     * @param permissions  権限
     * @param grantResults 許可結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rereads the real granted state instead of grantResults, so single and combined requests
        // are judged the same way. With both permissions held, the same setup as in onCreate runs,
        // without the spinner.
        if (PermissionChecker.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED) {
            initSystemServices();
            initPdService();
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            if (PermissionChecker.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED) {
                // Example: phone-state is denied twice. The first pass sets permissionAskedAgain
                // and asks again; the second pass finds it set and shows lastAlert.
                if (!permissionAskedAgain) {
                    permissionAskedAgain = true;
                    AlertDialog.Builder altdialog = new AlertDialog.Builder(this);
                    altdialog.setMessage(R.string.permission_phone).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(
                                    myActivity,
                                    new String[]{"android.permission.READ_PHONE_STATE"},
                                    MY_REQUEST_CODE);
                        }
                    });
                    alertDialog = altdialog.create();
                    alertDialog.show();
                } else {
                    lastAlert();
                }
            } else if (PermissionChecker.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
                    == PackageManager.PERMISSION_GRANTED) {
                // Same handling as above, with record-audio as the missing permission.
                if (!permissionAskedAgain) {
                    permissionAskedAgain = true;
                    AlertDialog.Builder altdialog = new AlertDialog.Builder(this);
                    altdialog.setMessage(R.string.permission_audio).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(
                                    myActivity,
                                    new String[]{"android.permission.RECORD_AUDIO"},
                                    MY_REQUEST_CODE);
                        }
                    });
                    alertDialog = altdialog.create();
                    alertDialog.show();
                } else {
                    lastAlert();
                }
            } else {
                // Both are still missing. The first time, OK asks for both again through
                // permissionCheck.
                if (!permissionAskedAgain) {
                    permissionAskedAgain = true;
                    AlertDialog.Builder altdialog = new AlertDialog.Builder(this);
                    altdialog.setMessage(R.string.permission_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            permissionCheck();
                        }
                    });
                    alertDialog = altdialog.create();
                    alertDialog.show();
                } else {
                    // permission_deny Alert
                    lastAlert();
                }
            }
        }
    }

    /**
     * Final dialog after repeated denial; pressing OK closes the activity.
     */
    public void lastAlert() {
        AlertDialog.Builder altdialog = new AlertDialog.Builder(this);
        altdialog.setTitle(R.string.permission_deny_title)
                .setMessage(R.string.permission_deny)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog = altdialog.create();
        alertDialog.show();
    }


    /**
     * Pd値の初期化
     */
    private void initPatchParam() {
        // Restores control positions from the recallParamsPrefs store, falling back to built-in
        // defaults on first run. setProgress and setChecked fire the listeners when a value
        // changes, which sends it to the patch, so this runs only after the patch is open.
        SharedPreferences settings = getSharedPreferences("recallParamsPrefs", MODE_PRIVATE);

        // Seekbar/Toggleボタンの状態を読み出して記憶する
        masterVol.setProgress(settings.getInt("mastervol", 450));
        padMixVol.setProgress(settings.getInt("padmixvol", 500));

        tuneL.setProgress(settings.getInt("tunel", 9550937));
        tuneR.setProgress(settings.getInt("tuner", 9550937));

        attack.setProgress(settings.getInt("attack", 0));
        release.setProgress(settings.getInt("release", 500));

        lfoDepth.setProgress(settings.getInt("lfodepth", 0));
        lfoSpeed.setProgress(settings.getInt("lfospeed", 0));
        sweep.setProgress(settings.getInt("sweep", 3000));

        tuneLink.setChecked(settings.getBoolean("tunelink", false));
        oscWave.setChecked(settings.getBoolean("oscwave", false));
        lfoWave.setChecked(settings.getBoolean("lfowave", false));
    }

    /**
     * Keys must match those read in initPatchParam. commit writes synchronously. Nothing is saved
     * when no patch was opened, as the controls then never got the stored settings.
     */
    private void recallPrefSave() {
        if (patch == 0) return;
        SharedPreferences settings = getSharedPreferences("recallParamsPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("tunelink", tuneLink.isChecked());
        editor.putBoolean("oscwave", oscWave.isChecked());
        editor.putBoolean("lfowave", lfoWave.isChecked());

        editor.putInt("mastervol", masterVol.getProgress());
        editor.putInt("padmixvol", padMixVol.getProgress());

        editor.putInt("tunel", tuneL.getProgress());
        editor.putInt("tuner", tuneR.getProgress());

        editor.putInt("attack", attack.getProgress());
        editor.putInt("release", release.getProgress());

        editor.putInt("lfodepth", lfoDepth.getProgress());
        editor.putInt("lfospeed", lfoSpeed.getProgress());

        editor.putInt("sweep", sweep.getProgress());

        editor.commit(); // 値保存完了
    }

    /**
     * View(Button) のタッチ処理
     * パッド音のオン・オフ, CC送信
     *
     * @param v     押した対象の View ID
     * @param event アクション
     * @return 実行結果(true)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FragmentManager fm = getFragmentManager();
        int id = v.getId();

        // The pads sound on ACTION_DOWN only. Every other action, moves and release included, just
        // restores the off image, so holding a finger on a pad does not retrigger it.
        if (id == R.id.pad_left) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PdBase.sendBang("touch1s");
                padL.setBackgroundResource(R.drawable.touch_on);
            } else {
                padL.setBackgroundResource(R.drawable.touch_off);
            }
        } else if (id == R.id.pad_right) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PdBase.sendBang("touch2s");
                padR.setBackgroundResource(R.drawable.touch_on);
            } else {
                padR.setBackgroundResource(R.drawable.touch_off);
            }
        } else if (id == R.id.sweep_reset) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // When the value changes, 3000 reaches onProgressChanged and sends 0.0625 * 2^(3 +
                // 1) = 1.0 to sweeps.
                sweep.setProgress(3000);
                sweepReset.setBackgroundResource(R.drawable.sweep0_on);
            } else {
                sweepReset.setBackgroundResource(R.drawable.sweep0_off);
            }
        } else if (id == R.id.mix0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // When the value changes, 500 sends 0.5 to each side through onProgressChanged.
                padMixVol.setProgress(500);
                padMixReset.setBackgroundResource(R.drawable.mix0_on);
            } else {
                padMixReset.setBackgroundResource(R.drawable.mix0_off);
            }
        } else if (id == R.id.info_button) {
            // The info dialog opens on release, not on press.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // ボタンのリリースでDialog
                CopyrightDialog copyrightDialog = new CopyrightDialog();
                copyrightDialog.show(fm, "TAG_COPYRIGHT_DIALOG");
            }
        }

        return true;  // return true is CONSUME THE EVENT.
    }

    /**
     * View(ToggleButton) のオン・オフ処理
     * ...波形の切り替え
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each wave toggle sends 1 when checked and 0 when not. tuneLink also lands here but sends
        // nothing, because onProgressChanged reads its state directly.
        int id = buttonView.getId();

        if (id == R.id.osc_wave) {
            if (isChecked) {
                PdBase.sendFloat("waves", 1);
            } else {
                PdBase.sendFloat("waves", 0);
            }
        } else if (id == R.id.lfo_wave) {
            if (isChecked) {
                PdBase.sendFloat("lfows", 1);
            } else {
                PdBase.sendFloat("lfows", 0);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Turns each slider's integer progress into the value its Pd receiver takes. fromUser is
        // ignored, so setProgress calls from initPatchParam, the reset buttons and tune linking
        // also send values.
        int id = seekBar.getId();

        if (id == R.id.bar_lfo_depth) {
            // Depth, master volume and pad mix all use progress / 1000; for example, 450 gives
            // 0.45.
            float ld = (float) (progress / 1000.0);
            PdBase.sendFloat("lfods", ld);
        } else if (id == R.id.bar_lfo_speed) {
            // progress / 1000 is integer division, so the speed moves in powers of two: 0 to 999
            // sends 2, 1000 to 1999 sends 4, and 2500 sends 8.
            float ls = (float) Math.pow(2, (progress / 1000 + 1));
            PdBase.sendFloat("lfoss", ls);
        } else if (id == R.id.bar_sweep) {
            // The same stepped doubling, scaled by 0.0625: 3000 gives 0.0625 * 16 = 1.0.
            float swp = (float) (0.0625 * Math.pow(2, (progress / 1000 + 1)));
            PdBase.sendFloat("sweeps", swp);
        } else if (id == R.id.pad_L_freq) {
            // Example: progress 0 sends (654125 + 0) / 10000 = 65.4125.
            float pl = (float) ((654125 + progress) / 10000.0);
            PdBase.sendFloat("freq1s", pl);
            // With tuneLink on, the other pad gets the same value and its slider follows. That
            // setProgress re-enters this method for the other bar, which sets this bar to the
            // value it already has; an unchanged value fires no further callback, so the exchange
            // stops there.
            if (tuneLink.isChecked()) {
                PdBase.sendFloat("freq2s", pl);
                tuneR.setProgress(progress);
            }
        } else if (id == R.id.pad_R_freq) {
            float pr = (float) ((654125 + progress) / 10000.0);
            PdBase.sendFloat("freq2s", pr);
            if (tuneLink.isChecked()) {
                PdBase.sendFloat("freq1s", pr);
                tuneL.setProgress(progress);
            }
        } else if (id == R.id.bar_attack) {
            // Attack is offset by 2, so progress 0 sends 2.
            float atk = (float) (progress + 2.0);
            PdBase.sendFloat("attas", atk);
        } else if (id == R.id.bar_release) {
            // Release is offset by 50 and goes to susts; the default of 500 sends 550.
            float rls = (float) (progress + 50.0);
            PdBase.sendFloat("susts", rls);
        } else if (id == R.id.master_vol) {
            float vol = (float) (progress / 1000.0);
            PdBase.sendFloat("mastvs", vol);
        } else if (id == R.id.pad_mix) {
            float pml = (float) (progress / 1000.0);
            // The two pad levels sum to 1: progress 300 sends 0.3 to the left and 0.7 to the
            // right.
            float pmr = 1 - pml;
            PdBase.sendFloat("mixls", pml);
            PdBase.sendFloat("mixrs", pmr);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * トーストメッセージ作成
     * 前のトーストが表示中であれば上書き再生成
     *
     * @param msg トースト表示するメッセージ文字列
     */
    private void showToast(final String msg) {
        // Posts to the UI thread so it can be called from any thread. A single Toast is created on
        // first use, and each call replaces its text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
                }

                toast.setText(msg);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();             // TASK: Toastが表示中なら上書き（テキスト変更のみ）してほしい
            }
        });
    }
}
