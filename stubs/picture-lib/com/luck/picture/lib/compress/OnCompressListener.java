/*
 * Stand-in for PictureSelector's OnCompressListener, a library that no registry reached here
 * serves. Luban calls it on the main thread.
 */
package com.luck.picture.lib.compress;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public interface OnCompressListener {
    void onStart();

    void onSuccess(List<LocalMedia> list);

    void onError(Throwable e);
}
