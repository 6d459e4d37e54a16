/*
 * Shows a paged list of contacts: fetchContacts requests one page from the friends-list URL
 * through SimpleRequest on the host activity's SpiceManager, and updateList appends the returned
 * users to a ContactsAdapter. mFetchingData keeps requests from overlapping, and mOffset counts
 * users received so far, which is both the next page's offset and the test for "first page".
 * onResume starts the first load, or a full reload when the contacts tag is flagged invalid.
 * onScrollStateChanged asks for the next page when the list stops at its last row, and tapping a
 * user row opens that user's profile.
 */
package com.brabeto.vtalkie.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.ContactsAdapter;
import com.brabeto.vtalkie.cache.CacheListener;
import com.brabeto.vtalkie.model.Invalidation;
import com.brabeto.vtalkie.model.Tag;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.FriendsListResponse;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.MainActivity;
import com.brabeto.vtalkie.ui.UserProfileActivity;

import java.util.List;

public class ContactsFragment extends EmptyFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private static final boolean DEBUG = false;
    private static final String TAG = ContactsFragment.class.getSimpleName();

    private ContactsAdapter mAdapter;
    /**
     * True from the start of a request until the listener's onFinish; while set, no fetch path
     * starts another request.
     */
    private boolean mFetchingData;
    /**
     * Set when a later page comes back with no list; stops scroll paging until onResume resets it
     * on a reload.
     */
    private boolean mEndOfRecords;
    private SpiceManager mSpiceManager;

    /**
     * Number of users appended so far, sent as the next page's offset; 0 also makes setFetching
     * drive the progress bar and empty view.
     */
    private int mOffset;

    private ProgressBar mProgressBar;
    private ListView mListView;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    /**
     * Does nothing while a request is running. With fromCache true a stored response up to seven
     * days old may serve the page; otherwise -1 is passed as the maximum age, as onResume does
     * after an invalidation.
     */
    private void fetchContacts(int offset, boolean fromCache) {
        if (!mFetchingData) {
            setFetching(true);
            String url = UrlComposer.friends().list(offset);
            // Seven days is 7 × 86,400,000 = 604,800,000 ms.
            long maxAgeInMillis = fromCache ? DateUtils.DAY_IN_MILLIS * 7 : -1L;
            SimpleRequest.execute(getActivity(), getSpiceManager(), url, FriendsListResponse.class,
                    new CacheListener<FriendsListResponse>(getActivity()) {
                        @Override
                        protected void onFinish() {
                            // Clearing the guard here lets later scroll or resume calls fetch
                            // again.
                            setFetching(false);
                        }

                        @Override
                        protected void onSuccess(FriendsListResponse result) {
                            updateList(result.data);
                        }
                    }, maxAgeInMillis);
        }
    }

    public ContactsAdapter getAdapter() {
        return mAdapter;
    }

    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    /**
     * Progress and empty-view changes apply only to the first page (mOffset 0). Later pages load
     * without any visible indicator.
     */
    private void setFetching(boolean state) {
        mFetchingData = state;
        if (mOffset == 0) {
            if (state) {
                mProgressBar.setVisibility(View.VISIBLE);
                toggleEmptyView(false);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-null list advances the offset by its size, even when empty: offset 20 plus 20 users
     * gives 40. A null list on the first page shows the empty view, and on a later page it marks
     * the end so scrolling stops requesting.
     */
    private void updateList(List<User> users) {
        if (users != null) {
            mOffset += users.size();
            mAdapter.addAndIndex(users);
        } else if (mOffset == 0) {
            toggleEmptyView(true);
        } else {
            mEndOfRecords = true;
        }
    }

    /**
     * Runs after onCreateView has bound mListView and after onCreate has built mAdapter, so both
     * exist here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter belongs to the fragment instance, so rows loaded earlier remain; onResume
        // checks isEmpty to avoid reloading them.
        mAdapter = new ContactsAdapter(getActivity());
        mOffset = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        mListView = (ListView) view.findViewById(R.id.contacts_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        onCreateEmptyView(view);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ContactsAdapter.ContactItem contactItem = (ContactsAdapter.ContactItem) adapterView.getItemAtPosition(position);
        // Only user items (SIMPLE_ITEM) open a profile. Other item types ignore the tap.
        if (contactItem.getType() == ContactsAdapter.SIMPLE_ITEM) {
            User user = contactItem.getUser();
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            // The whole User goes along as the "user" extra.
            intent.putExtra("user", user);
            startActivity(intent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.find_contacts:
                startSearchFriendScreen();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // By default a resume may use cached data.
        boolean cache = true;
        // When the contacts tag is flagged invalid, invalidate is called on that tag and this
        // resume fetches with cache disabled.
        if (Invalidation.getInstance().isInvalid(Tag.Invalidate.CONTACTS)) {
            Invalidation.getInstance().invalidate(Tag.Invalidate.CONTACTS);
            cache = false;
        }
        // First resume, or nothing loaded yet: fetch from the current offset, which is 0 unless
        // rows were cleared.
        if (getAdapter().isEmpty()) {
            fetchContacts(mOffset, cache);
        } else if (!cache) {
            // Contacts were invalidated, reload them from the start
            mOffset = 0;
            mEndOfRecords = false;
            // Clearing before fetching, with mOffset back at 0, makes setFetching show the
            // progress bar for the fresh first page.
            getAdapter().clear();
            fetchContacts(mOffset, cache);
        }
    }


    /**
     * Required by OnScrollListener; paging is decided only when scrolling stops.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            int lastItem = view.getLastVisiblePosition();
            // The last row is visible when its position reaches count − 1. With 20 rows and last
            // visible position 19, 19 ≥ 19 holds, so the page at offset 20 is requested.
            if (lastItem >= view.getCount() - 1 && !mEndOfRecords && !mFetchingData) {
                fetchContacts(mOffset, true);
            }
        }
    }

}
