/*
 * Lists the files in the recording workspace directory in a grid, in the order
 * XTools.getFilesByModified returns, and shows a not-found layout when the directory is missing or
 * empty. The grid adapter tracks which items are marked for deletion and reports the marked count
 * back through onDeleteNumberChange, which updates a counter. Deleting first asks for
 * confirmation, then removes the marked files by position, shows a success or error tip, and
 * reloads the list from disk. Tapping an item opens GalleryActivity with every path and the tapped
 * position. All of these rely on mPhotos: grid positions, deletion keys and the gallery position
 * all index into it, so it must only change together with a new adapter.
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
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.adapter.PhotoViewAdapter;
import com.telvatix.Xtherm.tools.LanguageUtil;
import com.telvatix.Xtherm.tools.ShareTools;
import com.telvatix.Xtherm.tools.UVCConfig;
import com.telvatix.Xtherm.tools.XTools;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.v3.MessageDialog;
import com.kongzue.dialog.v3.TipDialog;
import com.serenegiant.encoder.MediaMuxerWrapper;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class MediaActivity extends AppCompatActivity implements PhotoViewAdapter.OnGalleryListener {

    private PhotoViewAdapter mPhotoViewAdapter;
    private TextView mTitleView;
    private TextView mSelectNumberView;
    private GridView mPhotoView;
    private View mNotFoundLayout;
    /**
     * Backing array for the grid; adapter positions, the keys of the deletion map and the position
     * passed to the gallery all index into it.
     */
    private File[] mPhotos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLanguage();
        initWindow();

        setContentView(R.layout.activity_media);

        initView();
        initFiles();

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

    private void initView() {
        mTitleView = findViewById(R.id.title_view);
        mPhotoView = findViewById(R.id.media_view);
        mSelectNumberView = findViewById(R.id.media_delete_number);
        mNotFoundLayout = findViewById(R.id.media_notfound_layout);
    }

    private void initFiles() {
        // Both fields are cleared first, so a reload that finds nothing leaves no stale array or
        // adapter behind, and onDeleteClick then returns early.
        mPhotos = null;
        mPhotoViewAdapter = null;
        // A null or absent workspace directory is treated the same as an empty one: only the
        // not-found layout is shown.
        File cacheDir = MediaMuxerWrapper.getRootWorkSpace();
        if (cacheDir != null && cacheDir.exists()) {
            mPhotos = XTools.getFilesByModified(cacheDir);
            showFiles("文件列表");
            // An existing but empty directory also falls through to the not-found layout.
            if (mPhotos != null && mPhotos.length > 0) {
                mNotFoundLayout.setVisibility(View.GONE);
                mPhotoView.setVisibility(View.VISIBLE);
                mPhotoViewAdapter = new PhotoViewAdapter(this, mPhotos, this);
                mPhotoView.setAdapter(mPhotoViewAdapter);
            } else {
                mNotFoundLayout.setVisibility(View.VISIBLE);
                mPhotoView.setVisibility(View.GONE);
            }
        } else {
            mNotFoundLayout.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes each listed path to the log prefixed with the tag, and does nothing when the list is
     * empty.
     */
    private void showFiles(String tag) {
        if (mPhotos != null && mPhotos.length > 0) {
            for (int i = 0, size = mPhotos.length; i < size; i++ ) {
                XTools.say(tag + " - " + mPhotos[i]);
            }
        }
    }

    public void onBackClick(View v) {
        finish();
    }
    /**
     * Does nothing without an adapter or with no marked files; otherwise the files are deleted
     * only when the confirm button of the dialog is pressed, and cancelling leaves the selection
     * as it was.
     */
    public void onDeleteClick(View v) {
        if (mPhotoViewAdapter == null) return;
        // The keys are positions in mPhotos; deletion uses only the keys and looks each file up in
        // the array.
        final Map<Integer, String> deleteFiles = mPhotoViewAdapter.getDeleteFiles();
        if (deleteFiles == null || deleteFiles.size() <= 0) {
            return;
        }

        MessageDialog.build(this)
                .setStyle(DialogSettings.STYLE.STYLE_IOS)
                .setTheme(DialogSettings.THEME.DARK)
                .setTitle(LanguageUtil.getStringByLocale(this, R.string.media_delete_tip_title))
                .setMessage(LanguageUtil.getStringByLocale(this, R.string.media_delete_tip_message))
                .setCancelButton(LanguageUtil.getStringByLocale(this, R.string.message_dialog_cancel))
                .setOkButton(LanguageUtil.getStringByLocale(this, R.string.message_dialog_confirm))
                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        deleteFiles();
                        return false;
                    }
                })
                .show();
    }

    /**
     * Fetches the map again instead of reusing the one from onDeleteClick, so it reflects the
     * adapter's selection at the moment the deletion is confirmed.
     */
    private void deleteFiles() {
        if (mPhotoViewAdapter == null) return;
        Map<Integer, String> deleteFiles = mPhotoViewAdapter.getDeleteFiles();

        // Starts true and is ANDed with "file is gone" for each key. Example: with three marked
        // files of which one survives, the result is false and the error tip is shown.
        boolean deleted = true;
        for (Integer index : deleteFiles.keySet()) {
            try {
                // Files that are gone are skipped. A file that is not writable, fails to delete or
                // throws is still there afterwards, so the error tip is shown instead of the success
                // tip.
                if (mPhotos[index].exists() && mPhotos[index].canWrite()) {
                    mPhotos[index].delete();
                    XTools.say("删除：" + mPhotos[index]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleted &= !mPhotos[index].exists();
        }
        if (deleted) {
            TipDialog.show(this, LanguageUtil.getStringByLocale(this, R.string.media_delete_tip_succness), TipDialog.TYPE.SUCCESS);
        } else {
            TipDialog.show(this, LanguageUtil.getStringByLocale(this, R.string.media_delete_tip_error), TipDialog.TYPE.ERROR);
        }
        // Reloading from disk drops the deleted files and starts a fresh adapter with no
        // selection, so the marked count is cleared too.
        initFiles();
        onDeleteNumberChange(0);
    }

    /**
     * Example: 3 marked files show "(3)", and 0 clears the text.
     */
    @Override
    public void onDeleteNumberChange(int number) {
        if (mSelectNumberView != null) {
            String text = number > 0 ? "(" + number + ")" : "";
            mSelectNumberView.setText(text);
        }
    }

    /**
     * Converts the array to path strings in the same order so it can travel as a string-array
     * extra, keeping grid positions valid as gallery indexes; returns null when no list was
     * loaded.
     */
    private String[] getFiles() {
        if (mPhotos != null) {
            String[] files = new String[mPhotos.length];
            for (int i = 0; i < mPhotos.length; i++) {
                files[i] = mPhotos[i].toString();
            }
            return files;
        }
        return null;
    }

    /**
     * The grid position is used directly as the start page, which matches because getFiles keeps
     * the order of mPhotos.
     */
    @Override
    public void onSelect(int position) {

        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(UVCConfig.INTENT_KEY_POSITION, position);
        intent.putExtra(UVCConfig.INTENT_KEY_FILES, getFiles());

        startActivity(intent);
    }
}
