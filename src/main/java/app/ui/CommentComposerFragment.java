/*
 * Adds a message composer with an optional image attachment to a feed fragment, and hands each
 * post to the task callback set by setPostCallback. An image arrives by picking through
 * PickActivity, by pasting a file path into the text, or by restoring saved state. It is held
 * either as an ImageSource in attachedImage or as a plain path in tempImagePath; a picked or
 * pasted image clears attachedImage. postComment packs the card id, the text and the image into a
 * bundle for startTask, so the callback must be set before posting.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.synera.cards.client.R;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;

import app.task.BundleTask;
import app.util.ContextUtils;
import app.util.ImageSource;

public class CommentComposerFragment extends FeedFragment {
    public EditText messageInput;
    public ImageButton sendButton;
    public ImageButton addImageButton;
    /**
     * Image held as an ImageSource; it is written to a file when posted, and its toString value is
     * what is saved across recreation.
     */
    protected ImageSource attachedImage = null;
    /**
     * Filesystem path of a picked or pasted image, posted as it is.
     */
    protected String tempImagePath = null;
    private BundleTask postCallback;
    private ProgressDialog progressDialog;
    /**
     * Thumbnail size in pixels for pasted images, 38 times the screen density; at density 2 this
     * is 76.
     */
    private int maxImageSize;
    public Uri pickedUri;

    public final void clearComposer() {
        messageInput.setText("");
        messageInput.setText("");
        addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
        attachedImage = null;
        tempImagePath = null;
    }

    /**
     * Dismisses only a showing dialog but always drops the reference, so a second call does
     * nothing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * A post is sent when there is an ImageSource, a temp path, or at least one character of text;
     * with empty text and no image nothing happens. The image argument comes from the ImageSource
     * first, then the path, else null. For example, empty text with a picked image sends msg ""
     * plus that path.
     */
    protected final void postComment() {
        Bundle arguments = new Bundle();
        String msg = messageInput.getText().toString();
        boolean send = false;
        arguments.putString("card_id", cardId);
        arguments.putString("msg", msg);
        if (attachedImage == null) {
            if (tempImagePath == null) {
                if (msg != null && msg.length() >= 1) {
                    send = true;
                }
                arguments.putString("image", null);
            } else {
                arguments.putString("image", tempImagePath);
                send = true;
            }
        } else {
            send = true;
            // The value returned by saveToFile becomes the image argument.
            arguments.putString("image", attachedImage.saveToFile());
        }
        if (send) {
            // A failure to show the dialog does not stop the post: a BadTokenException is only
            // printed and the reference kept, any other exception clears the reference, and the
            // task starts either way.
            try {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.posting_progress));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                progressDialog = null;
            }
            // Disabling the button keeps a second tap from starting another post while this one
            // runs.
            sendButton.setEnabled(false);
            startTask(arguments, postCallback);
        }
    }

    public final void resetComposer() {
        messageInput.setText("");
        addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
        attachedImage = null;
        tempImagePath = null;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected final void setPostCallback(BundleTask cb) {
        postCallback = cb;
    }

    protected final void pickImage() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        Intent intent = new Intent(activity, PickActivity.class);
        // Request code 1762 is what onActivityResult matches.
        startActivityForResult(intent, 1762);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("mymy cardhome fragment activityresult", requestCode + ";" + resultCode);
        switch (requestCode) {
            case 1762:
                // On success the picked file is shown with Glide and becomes tempImagePath,
                // replacing any ImageSource, and sending is enabled even if no URI came back. On
                // cancel or failure the path is cleared and sending depends on the text alone.
                if (resultCode == Activity.RESULT_OK) {
                    pickedUri = intent.getData();
                    if (pickedUri != null) {
                        com.bumptech.glide.Glide.with(CommentComposerFragment.this)
                                .load(new File(pickedUri.getPath()))
                                .into(addImageButton);
                        tempImagePath = pickedUri.getPath();
                        attachedImage = null;
                    }

                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled((messageInput.getText().toString().length() > 0));
                    tempImagePath = null;
                    addImageButton.setImageResource(R.drawable.ic_camera_holo_light);
                    pickedUri = null;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.d("mymy cardhome oncreateview", "oncreateview");
        View v = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        maxImageSize = (int) (38 * density);
        messageInput = (EditText) v.findViewById(R.id.msg_comment_text);
        sendButton = (ImageButton) v.findViewById(R.id.msg_send_button);
        sendButton.setEnabled((messageInput.getText().toString().length() > 0));
        addImageButton = (ImageButton) v.findViewById(R.id.msg_add_image);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = messageInput.getText().toString();
                // Text or a temp path enables sending; an ImageSource alone does not count here.
                sendButton.setEnabled((messageInput.getText() != null && text.length() > 0) || tempImagePath != null);
                // a pasted file URI is turned into an image attachment
                if (text.startsWith("file")) {
                    text = text.replace("file:///", "/");
                    File f = new File(text);
                    if (f.exists()) {
                        tempImagePath = text;
                        addImageButton.setImageBitmap(ImageSource.decodeSampled(maxImageSize, tempImagePath));
                        if (attachedImage != null) {
                            ContextUtils.deleteFile(attachedImage.getFileName());
                        }
                        attachedImage = null;
                        messageInput.setText("");
                    }
                }
            }
        });
        // Restores what onSaveInstanceState wrote, so the key strings must match it exactly. The
        // ImageSource is rebuilt from its saved string, and the temp path is reloaded with Glide;
        // both can come back together.
        if (savedInstanceState != null) {
            String currentImageUri = savedInstanceState.getString("currentImageUri");
            Log.d("mymy save cardhome uri:", String.valueOf(currentImageUri));
            if (currentImageUri != null) {
                ImageSource img = new ImageSource(activity, currentImageUri);
                addImageButton.setImageBitmap(img.loadBitmap());
                attachedImage = img;
            }
            tempImagePath = savedInstanceState.getString("currrentTempImage");
            if (tempImagePath != null) {
                com.bumptech.glide.Glide.with(CommentComposerFragment.this)
                        .load(new File(tempImagePath))
                        .into(addImageButton);
            }
        } else {
            Log.d("mymy save cardhome save", "null");
        }
        new Handler();

        return v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * currentImageUri is always written, as null when there is no ImageSource, while
     * currrentTempImage is written only when a path exists.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d("mymy cardhome onsave", "yo");
        if (attachedImage != null) {
            String savedImageUri = attachedImage.toString();
            outState.putString("currentImageUri", savedImageUri);
            Log.d("mymy cardhome onsave1", savedImageUri);
        } else {
            Log.d("mymy cardhome onsave1", "null");
            outState.putString("currentImageUri", null);
        }
        if (tempImagePath != null) {
            Log.d("mymy cardhome onsave2", tempImagePath);
            outState.putString("currrentTempImage", tempImagePath);
        } else {
            Log.d("mymy cardhome onsave2", "null");
        }
        super.onSaveInstanceState(outState);
    }
}
