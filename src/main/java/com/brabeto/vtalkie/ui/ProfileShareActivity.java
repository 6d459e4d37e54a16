/*
 * A screen showing the signed-in user's name and round avatar, with a button that shares a picture
 * of that card. On click, the share_holder view's drawing cache is taken on the UI thread. A
 * background task then writes that bitmap as a PNG into the cache directory, and on completion
 * opens a share chooser with the file's Uri. The button stays disabled from the click until the
 * next onResume, and onPause cancels a pending task so that no chooser appears afterwards.
 */
package com.brabeto.vtalkie.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.SessionException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.utils.BaseUtils;
import com.squareup.picasso.Picasso;

import im.siver.font.Fonts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileShareActivity extends SimpleBackActivity {

    private static final String TAG = ProfileShareActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    private Button mSendButton;
    private AsyncTask<Void, Void, Uri> mShareTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a missing session. On failure it opens sign-in and returns, so no view below is
        // set up; onResume checks for that case.
        if (VtalkieModel.getInstance().getCurrentUser() == null) {
            try {
                VtalkieModel.getInstance().setSession();
            } catch (SessionException e) {
                startActivity(BaseUtils.createNewTaskIntent(this, AuthActivity.class));
                return;
            }
        }

        setContentView(R.layout.activity_profile_share);

        User user = VtalkieModel.getInstance().getCurrentUser();

        TextView logo = (TextView)findViewById(R.id.logo);
        logo.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));

        ((TextView)findViewById(R.id.username)).setText(user.username);
        // Picasso loads the avatar asynchronously and crops it to a circle before putting it into
        // the ImageView.
        Picasso.with(this)
                .load(user.avatarUrl)
                .transform(new CircleTransformation())
                .into((ImageView)findViewById(R.id.avatar));

        mSendButton = (Button)findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        FlurryAgent.logEvent("Profile share");
        // Disabled so that repeated taps cannot start several share tasks; onResume enables it
        // again.
        mSendButton.setEnabled(false);
        // The view is drawn here, on the UI thread; the task only writes the picture.
        View view = findViewById(R.id.share_holder);
        view.setDrawingCacheEnabled(true);
        // The cache is enabled just before reading it, so that getDrawingCache builds the bitmap
        // from the view as it is drawn now.
        final Bitmap screen = view.getDrawingCache();
        mShareTask = new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {

                Uri uri = null;
                File file;
                try {
                    // Each share overwrites the same cache file, so only the latest picture is
                    // kept.
                    file = new File(getCacheDir(), "screen.png");
                    file.createNewFile();
                    // Made readable by all users, not just the owner, because the receiving app
                    // opens the file through a plain file Uri.
                    file.setReadable(true, false);
                    FileOutputStream fos =  new FileOutputStream(file);

                    try {
                        // PNG is lossless, so the quality argument of 0 has no effect on the
                        // output.
                        screen.compress(Bitmap.CompressFormat.PNG, 0, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    return uri;
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                    return uri;
                }

                uri = Uri.fromFile(file);

                return uri;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (uri != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.pick_an_action)));
                }
            }
        };
        mShareTask.execute(null, null, null);
    }

    @Override
    protected void onPause() {
        if (mShareTask != null) {
            // A cancelled AsyncTask does not call onPostExecute, so no share chooser opens over a
            // paused screen.
            mShareTask.cancel(true);
            mShareTask = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is missing when onCreate left early for sign-in.
        if (mSendButton != null) {
            mSendButton.setEnabled(true);
        }
    }
}
