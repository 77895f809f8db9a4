/*
 * Plays one video file whose path comes from the launching intent, using the JZ standard player in
 * a full-screen window that keeps the screen on. An empty path or a file that does not exist shows
 * a warning tip and finishes the activity before the player is set up. The activity registers
 * itself as the player class's static user-action listener and only logs the auto-complete event.
 * Back presses go to the player first, all players are released on pause, and the static listener
 * is cleared on destroy.
 */
package com.telvatix.Xtherm.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.JZUserAction;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.LanguageUtil;
import com.telvatix.Xtherm.tools.ShareTools;
import com.telvatix.Xtherm.tools.UVCConfig;
import com.telvatix.Xtherm.tools.XTools;
import com.kongzue.dialog.v3.TipDialog;

import java.io.File;
import java.util.Locale;

public  class VideoActivity extends AppCompatActivity implements JZUserAction {

    /**
     * Bound in initView, which must run before initVideo uses it.
     */
    private JZVideoPlayerStandard mJZVideoPlayerStandard;
    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLanguage();
        initWindow();

        setContentView(R.layout.activity_video);

        initView();
        initVideo();

    }

    private void initLanguage() {
        HomeActivity.LanguageType language = ShareTools.getLanguageType(this);

        Resources resources = getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(language == HomeActivity.LanguageType.CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);//API 17 及以上
        } else {
            config.locale = language == HomeActivity.LanguageType.CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;//API 小于17
        }
        resources.updateConfiguration(config, dm);//语言更换生效的代码!
    }

    private void initVideo() {
        // TextUtils.isEmpty catches both a missing extra (null) and an empty string.
        mVideoPath = getIntent().getStringExtra(UVCConfig.INTENT_KEY_VIDEOPATH);
        if (TextUtils.isEmpty(mVideoPath)) {
            TipDialog.show(this, LanguageUtil.getStringByLocale(this, R.string.video_path_error), TipDialog.TYPE.WARNING);
            // Returning after finish keeps setUp and startVideo from running with an unusable
            // path.
            finish();
            return;
        }
        File videoFile = new File(mVideoPath);

        if (!videoFile.exists()) {
            TipDialog.show(this, LanguageUtil.getStringByLocale(this, R.string.video_notfound_error), TipDialog.TYPE.WARNING);
            finish();
            return;
        }

        // The file name, without its directory, is passed as the player's title argument.
        mJZVideoPlayerStandard.setUp(mVideoPath, JZVideoPlayerStandard.SCREEN_WINDOW_NORMAL, videoFile.getName());

        // Playback starts at once instead of waiting for the user to press play.
        mJZVideoPlayerStandard.startVideo();

    }

    private void initView() {
        mJZVideoPlayerStandard = findViewById(R.id.video_view);
        // This is a static setting, so it applies to every JZ player in the process, not just this
        // view.
        JZVideoPlayerStandard.setVideoImageDisplayType(0);
        // Registered through a static setter; onDestroy clears it.
        JZVideoPlayerStandard.setJzUserAction(this);
    }

    private void initWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called from onCreate before setContentView, as window features must be requested before
        // content is set; the fullscreen flag hides the status bar during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

    }

    @Override
    public void onEvent(int type, Object url, int screenType, Object... objects) {
        // Every other action type reaches this method too and is ignored.
        if (type == JZUserAction.ON_AUTO_COMPLETE) {
            XTools.say("视频文件播放结束");
        }
    }

    @Override
    public void onBackPressed() {
        // When the player handles the press itself, the activity stays open; otherwise normal back
        // handling finishes it.
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases playback when the activity leaves the foreground; nothing restarts it
        // on return, because startVideo is only called from onCreate.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player class keeps the listener in a static field, so it is let go with the activity.
        JZVideoPlayerStandard.setJzUserAction(null);
    }
}
