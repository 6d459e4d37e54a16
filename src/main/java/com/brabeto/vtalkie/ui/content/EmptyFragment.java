/*
 * Base fragment for screens with an empty state: a subclass's onCreateView passes its inflated
 * layout to onCreateEmptyView, which binds the empty view and its button. The button opens the
 * friend lookup screen, and toggleEmptyView then fades the empty view in or out.
 */
package com.brabeto.vtalkie.ui.content;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.ui.FriendLookupActivity;

public class EmptyFragment extends Fragment {

    private static final boolean DEBUG = false;
    private static final String TAG = EmptyFragment.class.getSimpleName();

    private View mEmptyView;
    private Button mTellFriendButton;

    protected void startSearchFriendScreen() {
        Intent intent = new Intent(getActivity(), FriendLookupActivity.class);
        startActivity(intent);
    }

    /**
     * Returns early when detached, since loading the animation needs the activity. Showing always
     * replays fade_in. Hiding animates only if the view is not already GONE, so repeated hides do
     * not replay fade_out. Needs onCreateEmptyView to have run first.
     */
    protected void toggleEmptyView(boolean state) {
        if (getActivity() == null) {
            // Fragment might not be attached
            return;
        }
        if (state) {
            mEmptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
            mEmptyView.setVisibility(View.VISIBLE);
        } else if (mEmptyView.getVisibility() != View.GONE) {
            mEmptyView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The layout must contain views with ids empty_preview and tell_friend.
     */
    protected void onCreateEmptyView(View view) {
        mEmptyView = view.findViewById(R.id.empty_preview);
        mTellFriendButton = (Button) view.findViewById(R.id.tell_friend);
        mTellFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchFriendScreen();
            }
        });
    }

}
