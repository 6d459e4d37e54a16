/*
 * Lets the user pick a new avatar from a gallery or take one with the camera, then turns the
 * result into a square bitmap. changeAvatar starts one chooser that offers both sources. Before it
 * does, it creates an empty temporary file and records its path for the camera to write to. The
 * host Activity or Fragment must pass its result to onActivityResult. That method resolves the
 * chosen image to a file path and hands it to setAvatar, which decodes the image, rotates it and
 * crops it. The result is then read with getAvatarBitmap.
 */
package im.siver.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brabeto.vtalkie.model.RequestCode;
import com.brabeto.vtalkie.utils.BaseUtils;
import com.brabeto.vtalkie.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AvatarHandler {
    private static final String TAG = AvatarHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Activity mActivity;
    private Fragment mFragment;
    private String mCaptureImagePath;
    private Bitmap mAvatarBitmap;

    public AvatarHandler(Activity activity) {
        mActivity = activity;
    }

    public AvatarHandler(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * The file name is "vt" followed by a second-resolution timestamp, and createTempFile adds a
     * unique part. The path is stored so onActivityResult can find the camera's output later.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "vt" + timeStamp;
        String suffix = ".jpg";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                suffix,         /* suffix */
                getStorageDir()      /* directory */
        );

        mCaptureImagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * The gallery picker is the chooser's main intent, and the camera capture is added as an extra
     * initial option that writes to the file made by createImageFile.
     */
    public void changeAvatar(String chooseGalleryPrompt) throws ActivityNotFoundException {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(pickIntent, chooseGalleryPrompt);

        try {
            File photoFile = createImageFile();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        } catch (final IOException ex) {
            // The finally block still runs after this return, so a failure to create the file
            // still starts the chooser, offering only the gallery pick.
            return;
        } finally {
            startActivityForResult(chooserIntent, RequestCode.PICK_AVATAR);
        }
    }

    public Bitmap getAvatarBitmap() {
        return mAvatarBitmap;
    }

    public static class AvatarException extends Exception {
        public AvatarException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Uses the Activity if this handler was built with one; otherwise it asks the Fragment for its
     * host Activity.
     */
    private Context getContext() {
        return mActivity != null ? mActivity : mFragment.getActivity();
    }

    private File getStorageDir() {
        return getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * An IOException leaves mAvatarBitmap as it was and is reported as an AvatarException.
     */
    protected void setAvatar(final String imagePath) throws AvatarException {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            Bitmap sampledChosenImage = ImageUtils.decodeSampledBitmapFromPath(imagePath, 256, 256);
            // Orientation defaults to ORIENTATION_NORMAL when the EXIF tag is absent. It is applied
            // before the crop to 256.
            mAvatarBitmap = ImageUtils.resizeAndCropCenter(ImageUtils
                    .align(sampledChosenImage, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL), true), 256, true);
        } catch (IOException e) {
            throw new AvatarException("Can't read the image " + imagePath);
        }
    }

    /**
     * Results come back to whichever of the two owners started the request, so the owner must
     * forward them here.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        if (mActivity != null)
            mActivity.startActivityForResult(intent, requestCode);
        else if (mFragment != null)
            mFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Request codes other than PICK_AVATAR and results other than RESULT_OK are ignored, and the
     * current bitmap is left unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) throws AvatarException {
        switch (requestCode) {
            case RequestCode.PICK_AVATAR: {
                if (resultCode == Activity.RESULT_OK) {

                    // A null Intent is taken as the camera case, so the image is read from the
                    // path stored by createImageFile during changeAvatar.
                    if (data == null) {
                        setAvatar(mCaptureImagePath);
                    } else {
                        Uri selectedImageUri = data.getData();
                        // A non-null Intent with no data URI is ignored without an error; a URI
                        // that cannot be resolved to a file path throws AvatarException.
                        if (selectedImageUri != null) {
                            String imgPath = BaseUtils.getImageFilePathFromUri(getContext(), data.getData());
                            if (imgPath == null)
                                throw new AvatarException("Can't get path to the image from gallery");
                            setAvatar(imgPath);
                        }
                    }
                }
                break;
            }
        }
    }

}
