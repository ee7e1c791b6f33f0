// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): the share dialog
// shows the text, the link and the attached images, and reports send or cancel to its listener;
// nothing is posted to a server.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {
    private static int lastPostId = 0;

    private VKUploadImage[] mAttachmentImages;
    private CharSequence mText;
    private String mLinkTitle;
    private String mLink;
    private VKShareDialogListener mListener;

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        mAttachmentImages = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        mText = text;
        return this;
    }

    public VKShareDialog setAttachmentLink(String linkTitle, String linkUrl) {
        mLinkTitle = linkTitle;
        mLink = linkUrl;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getActivity());
        text.setText(mText);
        content.addView(text);
        if (mAttachmentImages != null) {
            for (VKUploadImage image : mAttachmentImages) {
                ImageView view = new ImageView(getActivity());
                view.setImageBitmap(image.mImageData);
                content.addView(view);
            }
        }
        TextView link = new TextView(getActivity());
        link.setText(mLinkTitle + "\n" + mLink);
        content.addView(link);
        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onVkShareComplete(++lastPostId);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onVkShareCancel();
                        }
                    }
                })
                .create();
    }
}
