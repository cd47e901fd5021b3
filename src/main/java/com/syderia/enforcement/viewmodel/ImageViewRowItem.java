/*
 * Row with an empty label that only carries the ImageView bound to it.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.ImageView;

public class ImageViewRowItem  extends RowItem {

    private ImageView _imageView;

    public ImageViewRowItem() {

        super("");
    }

    public ImageView getImageView() {

        return _imageView;
    }

    public void setImageView(ImageView imageView) {

        _imageView = imageView;
    }
}
