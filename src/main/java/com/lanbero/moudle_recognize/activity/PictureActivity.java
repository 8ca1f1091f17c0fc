/*
 * Lets the user take a photo or pick one from the gallery, then reports back to the page that
 * started it. For a photo, the camera writes straight into the output uri the caller placed in
 * this page's intent, and the result carries no data. For a gallery pick, the chosen image is
 * copied into the cache directory and its path is returned under the "filePath" extra. A cancelled
 * or failed outside activity returns early, leaving this page open with no result set.
 */
package com.lanbero.moudle_recognize.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileIOUtils;
import com.lanbero.lib_base.ARouterUtils;
import com.lanbero.moudle_recognize.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 选择拍照或从相册选取图片的页面
 */
@Route(path = ARouterUtils.Recognize_PictureActivity)
public class PictureActivity extends BasicActivity {

    /**
     * Request codes tell the two launches apart in onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_ALBUM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        //拍照，照片写入调用方传来的uri
        findViewById(R.id.btn_take_photo).setOnClickListener(v -> {
            Uri uri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without this grant the camera app could not write into a content uri owned by this
            // app.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        });
        //从相册选择图片
        findViewById(R.id.btn_album).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_ALBUM);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAMERA) {
            //照片已写入文件，不返回数据
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_CODE_ALBUM && data != null && data.getData() != null) {
            //把选中的图片复制到应用自己的文件中，返回其路径
            File file = new File(getCacheDir(), "album.jpg");
            try {
                FileIOUtils.writeFileFromIS(file, getContentResolver().openInputStream(data.getData()));
            } catch (FileNotFoundException e) {
                // If the picked uri can't be opened, the page neither sets a result nor finishes.
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("filePath", file.getPath()));
            finish();
        }
    }
}
