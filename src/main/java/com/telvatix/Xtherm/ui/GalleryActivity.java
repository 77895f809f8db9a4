/*
 * Shows the image and video paths passed in by the launching intent as a swipeable pager, opening
 * at the passed position and keeping a "current / total" counter in step as pages change. The
 * activity listens to its own pager for page selection and to the adapter for play requests, which
 * it turns into a VideoActivity launch for the path at that position. mGalleryPosition and
 * mPhotoFiles are filled from the intent before the pager is set up, and both the counter and
 * playback depend on them.
 */
package com.telvatix.Xtherm.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.adapter.GalleryAdapter;
import com.telvatix.Xtherm.tools.ShareTools;
import com.telvatix.Xtherm.tools.UVCConfig;

import java.util.Locale;

/**
 * Acts as the pager's page-change listener and the adapter's play listener, so both callbacks
 * resolve positions against the same mPhotoFiles array.
 */
public class GalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, GalleryAdapter.OnPlayListener {

    private ViewPager mGalleryView;
    private TextView mGalleryNumberView;
    /**
     * Zero-based page index, with -1 meaning the intent carried no start position.
     */
    private int mGalleryPosition = -1;
    /**
     * Paths as given by the intent extra; this stays null when the extra is absent.
     */
    private String[] mPhotoFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied and window features are requested before setContentView, so the
        // layout inflates with the chosen language and without a title bar; initView must also run
        // before initGallery, which uses the pager field.
        initLanguage();
        initWindow();

        setContentView(R.layout.activity_gallery);

        initView();
        initData();
        initGallery();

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

    private void initWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initData() {
        mGalleryPosition = getIntent().getIntExtra(UVCConfig.INTENT_KEY_POSITION, -1);
        mPhotoFiles = getIntent().getStringArrayExtra(UVCConfig.INTENT_KEY_FILES);
    }

    private void initGallery() {
        // With no paths, the pager gets no adapter and no listener, and the counter text is left
        // as the layout set it.
        if (mPhotoFiles == null || mPhotoFiles.length <= 0 ) {
            return;
        }
        mGalleryView.setAdapter(new GalleryAdapter(this, mPhotoFiles, this));
        mGalleryView.addOnPageChangeListener(this);

        // Example: with ten paths and position 3, the pager opens on the fourth page; with -1 it
        // stays on page 0.
        if (mGalleryPosition != -1) {
            mGalleryView.setCurrentItem(mGalleryPosition);
        }
        // Reading the index back from the pager keeps the counter matched to the page actually
        // shown, giving "1 / 10" when no position was passed.
        mGalleryPosition = mGalleryView.getCurrentItem();
        setGalleryNumberText();
    }

    @Override
    protected void onDestroy() {
        mGalleryView.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    private void initView() {
        mGalleryView = findViewById(R.id.gallery_view);
        mGalleryNumberView = findViewById(R.id.gallery_number);
    }

    public void onBackClick(View v) {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Called only once initGallery has registered the listener, so mPhotoFiles is non-null
        // here.
        mGalleryPosition = position;
        setGalleryNumberText();
    }

    private void setGalleryNumberText() {
        if (mGalleryNumberView != null) {
            // Adds one to the zero-based index, so position 0 of 5 shows "1 / 5".
            mGalleryNumberView.setText((mGalleryPosition + 1) + " / " + mPhotoFiles.length);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPlayVideo(int position) {
        Intent intent = new Intent(this, VideoActivity.class);
        // The adapter was built from this same array, so the page position indexes the matching
        // path.
        intent.putExtra(UVCConfig.INTENT_KEY_VIDEOPATH, mPhotoFiles[position]);
        startActivity(intent);
    }
}
