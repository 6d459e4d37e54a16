/*
 * Shows the user passed in the fragment arguments, with avatar, username, a share button and an
 * inline form to edit username, name and surname. The edit menu item and the Cancel button switch
 * between the info and edit panels through swapViews. Save puts only the changed fields into
 * mPostFields and sends one update request on the host activity's SpiceManager. On success, each
 * field the response marks as accepted is copied from that same map into mUser and VtalkieModel.
 * Avatar picking goes through AvatarHandler, and onActivityResult shows the chosen bitmap and
 * uploads it. The fragment is registered with EventDispatcher only between onResume and onPause.
 */
package com.brabeto.vtalkie.ui.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.request.UploadImageRequest;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.response.UpdateAvatarResponse;
import com.brabeto.vtalkie.net.response.UpdateUserResponse;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.MainActivity;
import com.brabeto.vtalkie.ui.ProfileShareActivity;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.utils.ImageUtils;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.siver.font.Fonts;
import im.siver.media.AvatarHandler;

import java.util.HashMap;

public class MyProfileFragment extends Fragment {

    private static final boolean DEBUG = false;
    private static final String TAG = MyProfileFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate and updated in place after a successful profile update.
     */
    protected User mUser;

    private AvatarHandler mAvatarHandler;

    /**
     * True while an update request is in flight; blocks a second save and swaps the form buttons
     * for a progress view.
     */
    private boolean mFetchingData;
    /**
     * Changed fields of the latest save, rebuilt on each one and kept so the response can be
     * mapped back to the values that were sent.
     */
    private HashMap<String, String> mPostFields;
    private SpiceManager mSpiceManager;

    private ImageView mAvatarView;
    private TextView mUsername;
    private Button mShareButton;

    /**
     * Which panel is showing: true means the edit form.
     */
    private boolean mEditState;

    private View mProfileInfo;
    private View mProfileEdit;

    private EditText mEditUsername;
    private EditText mEditName;
    private EditText mEditSurname;

    private Button mCancel;
    private Button mSave;

    private View mFormActions;
    private View mFormProgress;

    /**
     * onCreate reads the user back from the "user" argument, so instances must carry that argument
     * as built here.
     */
    public static Fragment newInstance(User user) {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides Cancel and Save while a request runs, so the form can be neither resubmitted nor
     * closed until the listener calls back.
     */
    private void setFetching(boolean state) {
        mFetchingData = state;
        if (state) {
            mFormActions.setVisibility(View.GONE);
            mFormProgress.setVisibility(View.VISIBLE);
        } else {
            mFormActions.setVisibility(View.VISIBLE);
            mFormProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Any running animation is cancelled first, so a quick double toggle cannot leave a panel half
     * faded. The shown view starts transparent, shifted down by its own height, then slides up
     * while fading in. The hidden view fades out; at the end it gets alpha 1 back and is set GONE,
     * and its listener is removed so later animations of that view do not rerun this end action.
     */
    private void swapViews(final View viewToShow, final View viewToHide) {
        viewToShow.animate().cancel();
        viewToShow.setAlpha(0);
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.setTranslationY(viewToShow.getHeight());
        viewToShow.animate().alpha(1).translationY(0);

        viewToHide.animate().cancel();
        viewToHide.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToHide.setAlpha(1);
                viewToHide.setVisibility(View.GONE);
                viewToHide.animate().setListener(null);
            }
        });
    }

    /**
     * Flips the current panel; used by the edit menu item.
     */
    private void toggleEditForm() {
        mEditState = !mEditState;
        toggleEditForm(mEditState);

    }

    private void toggleEditForm(boolean state) {
        mEditState = state;
        if (mEditState) {
            swapViews(mProfileEdit, mProfileInfo);
        } else {
            swapViews(mProfileInfo, mProfileEdit);
        }
    }

    /**
     * Every field must be non-empty, or an info message is shown and nothing is sent. Only values
     * that differ from mUser are posted. For example, with name "Ann" and surname "Lee", changing
     * only the surname to "Li" posts just {surname: "Li"}. When nothing changed, the form simply
     * closes.
     */
    private void updateProfile() {

        String username = mEditUsername.getText().toString();
        String name = mEditName.getText().toString();
        String surname = mEditSurname.getText().toString();

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(name) || TextUtils.isEmpty(surname)) {
            Crouton.showText(getActivity(), R.string.error_empty_field, Style.INFO);

        } else {

            mPostFields = new HashMap<String, String>();

            if (!username.equals(mUser.username)) {
                mPostFields.put(ProfileField.USERNAME, username);
            }

            if (!name.equals(mUser.name)) {
                mPostFields.put(ProfileField.NAME, name);
            }

            if (!surname.equals(mUser.surname)) {
                mPostFields.put(ProfileField.SURNAME, surname);
            }

            if (mPostFields.size() == 0) {
                // Nothing has changed, no need to go further
                toggleEditForm(false);
            } else {
                // Taps that arrive while a request is running are ignored.
                if (!mFetchingData) {
                    FlurryAgent.logEvent("Profile edit");
                    setFetching(true);
                    // The update URL is built from the changed fields alone.
                    SimpleRequest request = new SimpleRequest(UrlComposer.account().update(
                            mPostFields), UpdateUserResponse.class);
                    mSpiceManager.execute(request, new UpdateProfileListener());
                }
            }
        }

    }

    /**
     * Null data means no update took effect; an error message naming the rejected value is shown
     * only when a username change was sent. Otherwise each true flag copies that field from
     * mPostFields. If name and surname were sent and only name comes back true, only mUser.name
     * changes. The result is pushed to VtalkieModel, and only the username header is refreshed,
     * since it is the one field shown there.
     */
    private void updateProfile(UpdateUserResponse response) {
        if (response.data == null) {
            if (mPostFields.containsKey(ProfileField.USERNAME)) {
                Crouton.showText(getActivity(), String.format(
                        getString(R.string.error_username_update), mPostFields.get(ProfileField.USERNAME)),
                        Style.ALERT);
            }
        } else {
            if (response.data.name) {
                mUser.name = mPostFields.get(ProfileField.NAME);
            }
            if (response.data.surname) {
                mUser.surname = mPostFields.get(ProfileField.SURNAME);
            }
            if (response.data.username) {
                mUser.username = mPostFields.get(ProfileField.USERNAME);
            }

            VtalkieModel.getInstance().updateUser(mUser);
            mUsername.setText(mUser.username);
        }
    }

    /**
     * Fills the views from mUser; by now onCreate has read the user and onCreateView has bound
     * every view. The avatar is loaded through Picasso with a circular crop.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Picasso.with(getActivity()).load(mUser.avatarUrl).
                transform(new CircleTransformation()).into(mAvatarView);
        mUsername.setText(mUser.username);
        mEditUsername.setText(mUser.username);
        mEditName.setText(mUser.name);
        mEditSurname.setText(mUser.surname);
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mAvatarHandler.changeAvatar(getActivity().getString(R.string.pick_an_action));
                } catch (ActivityNotFoundException e) {
                    Crouton.showText(getActivity(), R.string.error_no_image_application,
                            Style.ALERT);
                }
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Profile share preview");
                startActivity(new Intent(getActivity(), ProfileShareActivity.class));
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditForm(false);
            }
        });

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }

    /**
     * Takes the SpiceManager from a MainActivity host. For any other host the cast exception is
     * ignored and mSpiceManager stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mSpiceManager = mainActivity.getSpiceManager();
        } catch (Exception ignored) {
        }
    }

    /**
     * Every result is handed to AvatarHandler first. When it yields a bitmap, a circular copy is
     * shown at once and the bitmap is uploaded. An AvatarException produces an alert and no
     * upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            mAvatarHandler.onActivityResult(requestCode, resultCode, data);
            Bitmap avatar = mAvatarHandler.getAvatarBitmap();
            if (avatar != null) {
                mAvatarView.setImageBitmap(ImageUtils.createCircle(avatar, false));
                // Upload to the server
                SpiceRequest<UpdateAvatarResponse> uploadAvatar =
                        new UploadImageRequest(UrlComposer.account().updateAvatar(),
                                UpdateAvatarResponse.class, mAvatarHandler.getAvatarBitmap());
                mSpiceManager.execute(uploadAvatar, new UpdateAvatarListener());
            }

        } catch (AvatarHandler.AvatarException e) {
            Crouton.showText(getActivity(), R.string.error_set_avatar, Style.ALERT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mUser = getArguments().getParcelable("user");
        mAvatarHandler = new AvatarHandler(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.host_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_profile, container, false);
        mShareButton = (Button) view.findViewById(R.id.action_share_profile);
        mAvatarView = (ImageView) view.findViewById(R.id.avatar);
        mUsername = (TextView) view.findViewById(R.id.username);
        mUsername.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
        mProfileInfo = view.findViewById(R.id.profile_view);
        mProfileEdit = view.findViewById(R.id.profile_edit);
        mEditUsername = (EditText) view.findViewById(R.id.edit_username);
        mEditName = (EditText) view.findViewById(R.id.edit_name);
        mEditSurname = (EditText) view.findViewById(R.id.edit_surname);
        mCancel = (Button) view.findViewById(R.id.button_cancel);
        mSave = (Button) view.findViewById(R.id.button_save);
        mFormActions = view.findViewById(R.id.form_actions);
        mFormProgress = view.findViewById(R.id.form_progress);
        return view;
    }

    /**
     * The edit item switches between the info panel and the edit form.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.edit_host_profile:
                toggleEditForm();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Unregistering here matches the registration in onResume, so events reach the fragment only
     * while it is resumed.
     */
    @Override
    public void onPause() {
        EventDispatcher.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventDispatcher.getInstance().register(this);
    }

    /**
     * On success, the new avatar URL is stored in VtalkieModel only when readResponse accepts the
     * result. A failed request or an ApiException shows its message as an alert.
     */
    private class UpdateAvatarListener implements RequestListener<UpdateAvatarResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(UpdateAvatarResponse result) {
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), result)) {
                    VtalkieModel.getInstance().updateUserAvatarUrl(result.data.url, true);
                }
            } catch (ApiException e) {
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }

        }
    }

    /**
     * Both callbacks clear the fetching state first, so the form buttons return even after an
     * error. The form closes only when readResponse accepts the result; otherwise the edits stay
     * in place.
     */
    private class UpdateProfileListener implements RequestListener<UpdateUserResponse> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            setFetching(false);
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(UpdateUserResponse result) {
            setFetching(false);
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), result)) {
                    updateProfile(result);
                    toggleEditForm(false);
                }
            } catch (ApiException e) {
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }

    }

    /**
     * Field names used as the keys of mPostFields, from which the update URL is built and by which
     * accepted values are read back.
     */
    private static class ProfileField {
        private static final String USERNAME = "username";
        private static final String NAME = "name";
        private static final String SURNAME = "surname";
    }

}
