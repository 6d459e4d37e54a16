/*
 * Tests the main screen's profile tab: editing fields, refusing bad input, picking and uploading
 * an avatar, and sharing a picture of the profile card. setUp signs in a new account, opens the
 * main screen on tab 2 and takes the fragment by its pager tag. serverUser signs in anew to read
 * the user as the server stores it, independent of the app's model. MediaStoreProvider is
 * registered under the media store authority and answers the app's queries for picked pictures in
 * the avatar test.
 */
package com.brabeto.vtalkie.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.ui.MainActivity;
import com.brabeto.vtalkie.ui.ProfileShareActivity;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {

    private JsonNode mAccount;
    private MainActivity mMain;
    private MyProfileFragment mProfile;

    @Before
    public void setUp() {
        Host.start();
        mAccount = Host.newAccount("Pam", "secret1");
        mMain = Host.mainOn(mAccount, 2).get();
        mProfile = (MyProfileFragment) mMain.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
    }

    @Test
    public void editSendsOnlyTheChangedFields() {
        assertEquals(mAccount.get("user").get("username").asText(), text(R.id.username));
        // meanwhile the username changes on another device: sending it again would undo that
        Host.call(mAccount, "account/update", "username", "pam_elsewhere");

        shadowOf(mMain).clickMenuItem(R.id.edit_host_profile);
        edit(R.id.edit_name).setText("Pamela");
        mProfile.getView().findViewById(R.id.button_save).performClick();

        // Polled until the model holds the new name, which it gets once the save's answer is back.
        Host.waitUntil("saved", () -> "Pamela".equals(VtalkieModel.getInstance().getCurrentUser().name));
        JsonNode onServer = serverUser();
        assertEquals("Pamela", onServer.get("name").asText());
        // The username set elsewhere survives, so the save carried the name without the username.
        assertEquals("pam_elsewhere", onServer.get("username").asText());
    }

    @Test
    public void refusesAnEmptyFieldAndATakenUsername() {
        String taken = Host.newAccount("Pat", "secret2").get("user").get("username").asText();
        shadowOf(mMain).clickMenuItem(R.id.edit_host_profile);

        // An emptied surname must be refused before any request is made.
        edit(R.id.edit_surname).setText("");
        mProfile.getView().findViewById(R.id.button_save).performClick();
        Host.waitUntil("empty field", () -> Host.shown(mMain).contains(mMain.getString(R.string.error_empty_field)));
        // Ten seconds of main-looper time let the notice go before the next one is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        edit(R.id.edit_surname).setText("Tester");
        edit(R.id.edit_username).setText(taken);
        mProfile.getView().findViewById(R.id.button_save).performClick();
        // The refusal message is formatted with the username that was asked for.
        Host.waitUntil("taken", () -> Host.shown(mMain).contains(mMain.getString(R.string.error_username_update, taken)));
        // Neither the server nor the local model took the refused username.
        assertEquals(mAccount.get("user").get("username").asText(), serverUser().get("username").asText());
        assertEquals(mAccount.get("user").get("username").asText(), VtalkieModel.getInstance().getCurrentUser().username);
    }

    @Test
    public void uploadsAndShowsThePickedAvatar() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's queries for media uris reach this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ImageView avatar = (ImageView) mProfile.getView().findViewById(R.id.avatar);

        // a picture the media store has no file for
        avatar.performClick();
        // The avatar click starts a chooser for a result, and receiveResult answers it as a
        // gallery would.
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // This uri has no entry in mFiles, so query returns an empty cursor and the app reports
        // error_set_avatar.
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/404")));
        Host.waitUntil("error", () -> Host.shown(mMain).contains(mMain.getString(R.string.error_set_avatar)));

        // the gallery answers with a 400 x 300 picture
        File picture = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // mFiles maps the picked uri to the temp file's path, which query then returns as the
        // row's only value.
        media.mFiles.put(picked, picture.getPath());
        avatar.performClick();
        pick = shadowOf(mMain).getNextStartedActivityForResult();
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Read right after the result without waiting, so the 400 x 300 pick is already shown at
        // 256 x 256 before the upload ends.
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(256, shown.getWidth());
        assertEquals(256, shown.getHeight());
        // The model getting an avatarUrl marks the upload as done.
        Host.waitUntil("uploaded", () -> VtalkieModel.getInstance().getCurrentUser().avatarUrl != null);
        String url = VtalkieModel.getInstance().getCurrentUser().avatarUrl;
        assertEquals(url, serverUser().get("avatarUrl").asText());
        // The picture fetched from that URL is also 256 x 256, so the scaled image is what was
        // uploaded.
        BufferedImage uploaded = ImageIO.read(new URL(url));
        assertEquals(256, uploaded.getWidth());
        assertEquals(256, uploaded.getHeight());
    }

    @Test
    public void sharesAPictureOfTheProfileCard() throws Exception {
        mProfile.getView().findViewById(R.id.action_share_profile).performClick();
        ProfileShareActivity share = Host.next(mMain, ProfileShareActivity.class);
        assertTrue(Host.shown(share).contains(mAccount.get("user").get("username").asText()));

        share.findViewById(R.id.button_send).performClick();
        // The chooser is only started once the card picture has been written, so it is waited for.
        Host.waitUntil("chooser", () -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The first four bytes must be the PNG signature; ISO-8859-1 turns each byte into exactly
        // one char.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, StandardCharsets.ISO_8859_1));
        BufferedImage card = ImageIO.read(png);
        View holder = share.findViewById(R.id.share_holder);
        // The picture has the size of the share_holder view, so it is that view as drawn.
        assertEquals(holder.getWidth(), card.getWidth());
        assertEquals(holder.getHeight(), card.getHeight());
    }

    /** The user as the server has it now, from a new sign-in. */
    private JsonNode serverUser() {
        // A fresh sign-in answers with a "data" node holding the user as the server stores it now.
        return Host.api("auth/email", "email", mAccount.get("login").asText(), "password", "secret1")
                .get("data").get("user");
    }

    private EditText edit(int id) {
        return (EditText) mProfile.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) mProfile.getView().findViewById(id)).getText().toString();
    }

    /** The device's media store, as far as a pick needs it: the file of each picture, and file scans. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each known picture's uri to its file path; the test fills it and query reads it.
         */
        private final Map<Uri, String> mFiles = new HashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call answers the same media uri under EXTRA_STREAM, whatever method is asked
            // for.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, with one row for a known
            // uri and none otherwise. The path is the only value given, so it fills the first
            // column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (mFiles.containsKey(uri)) {
                cursor.addRow(new Object[]{mFiles.get(uri)});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports as PNG, matching the pictures the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
