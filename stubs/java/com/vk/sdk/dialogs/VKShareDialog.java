// Stand-in for the VK SDK (a sign-in and share service, not rebuilt): the share dialog shows the
// text, the link and the attached pictures; Post and Cancel answer the listener.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    private VKUploadImage[] images = new VKUploadImage[0];
    private CharSequence text = "";
    private String linkTitle = "";
    private String linkUrl = "";
    private VKShareDialogListener listener;
    private static int lastPostId = 0;

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialog setAttachmentLink(String title, String url) {
        linkTitle = title;
        linkUrl = url;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout pictures = new LinearLayout(getActivity());
        for (VKUploadImage image : images) {
            ImageView view = new ImageView(getActivity());
            view.setImageBitmap(image.mImageData);
            pictures.addView(view);
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(text + "\n" + linkTitle + ": " + linkUrl)
                .setView(pictures)
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Post here only calls the listener with a counted id; the VK SDK's dialog
                        // uploads the attached pictures and posts to the user's wall before
                        // reporting that post's id.
                        if (listener != null) listener.onVkShareComplete(++lastPostId);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onVkShareCancel();
                    }
                })
                .create();
    }

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }
}
