/*
 * Group chat settings screen for the Chat passed in the "chat" intent extra. It lists the other
 * members under two fixed headers and opens a member's profile on tap. From the options menu the
 * user can rename the chat, add members through ContactPickFragment, or leave through
 * LeaveChatDialogFragment. Renames and additions update mChat and the list locally, dispatch an
 * event, and then send a request whose listener only reports errors with a Crouton. Leaving waits
 * for the server response before returning to MainActivity.
 */
package com.brabeto.vtalkie.ui;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.UsersAdapter;
import com.brabeto.vtalkie.events.ChatTitleUpdateEvent;
import com.brabeto.vtalkie.events.ChatUsersUpdateEvent;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.Invalidation;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.Chat;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.GeneralResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.content.ContactPickFragment;
import com.brabeto.vtalkie.ui.content.LeaveChatDialogFragment;
import com.brabeto.vtalkie.utils.BaseUtils;
import com.brabeto.vtalkie.utils.ImageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ChatEditActivity extends SimpleBackActivity implements ContactPickFragment.OnPickListener
{
    private static final boolean DEBUG = false;
    private static final String TAG = ChatEditActivity.class.getSimpleName();

    private LayoutInflater mInflater;

    private ListView mListView;

    private UsersAdapter mAdapter;

    /**
     * The chat being edited, changed in place: title edits replace its title and member additions
     * append to mChat.users.
     */
    private Chat mChat;

    /**
     * Created by leaveChatNow before the leave request is sent, and dismissed by LeaveListener on
     * both failure and success.
     */
    private ProgressDialog mLeaveProgressDialog;

    private void editGroupTitle()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        // The EditText is wrapped in a LinearLayout so the margins below can be applied around it
        // inside the dialog view.
        final LinearLayout linearLayout = new LinearLayout(this);
        // Full width, height of the text.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margins = getResources().getDimensionPixelSize(R.dimen.rhythm_8);
        params.setMargins(margins, margins, margins, margins);
        editText.setText(mChat.title);
        linearLayout.addView(editText, params);
        builder.setTitle(getString(R.string.edit_chat_title));
        builder.setView(linearLayout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                final String title = editText.getText().toString();
                // Blank titles and case-only changes are dropped: renaming "Team" to "team" sends
                // nothing, because equalsIgnoreCase treats the two as equal.
                if ((!title.isEmpty()) && (!title.equalsIgnoreCase(mChat.title)))
                {
                    // The local title, the screen title and the ChatTitleUpdateEvent all change
                    // before the request, so the new title is in place while the server call is
                    // still pending.
                    mChat.title = title;
                    setTitle(title);
                    EventDispatcher.dispatch(new ChatTitleUpdateEvent());
                    getSpiceManager().execute(new SimpleRequest(UrlComposer.chats().title(mChat.id, title),
                                    GeneralResponse.class), new TitleUpdateListener());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void addMembers()
    {
        // maxMembers is the group size limit. For example, a limit of 10 with
        // 4 users leaves maxAdded = 6. A chat at or above the limit yields 0 or a negative value,
        // which is passed on unchanged.
        final int maxMembers = getResources().getInteger(R.integer.max_group_chat_members);
        final int members = mChat.users.size();
        final int maxAdded = maxMembers - members;
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The current members go to the picker along with the remaining slot count; onPickUsers,
        // this activity's OnPickListener method, adds whatever set is reported to it.
        final ContactPickFragment fragment = ContactPickFragment.newInstance(mChat.users, maxAdded);
        fragment.show(transaction, "pick_contacts");
    }

    private void leaveChat()
    {
        // This only shows a confirmation dialog; the actual leave happens in the public
        // leaveChatNow.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final LeaveChatDialogFragment fragment = LeaveChatDialogFragment.newInstance();
        fragment.show(transaction, "leave_chat");
    }

    private View createHeader(final LayoutInflater inflater)
    {
        // Inflated without a parent, so the layout's root parameters are ignored and the ListView
        // supplies its own when the view is added as a header.
        final View view = inflater.inflate(R.layout.component_user_header, null);
        final ImageView imageView = (ImageView)view.findViewById(R.id.avatar);
        // The bundled default group avatar is decoded and turned into a circular bitmap by
        // ImageUtils.createCircle.
        imageView.setImageBitmap(ImageUtils.createCircle(BitmapFactory.
                decodeResource(getResources(), R.drawable.default_group_chat_avatar), true));
        return view;
    }

    private View createTopControls(final LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.list_item_group_chat_header, null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_edit);
        // The "chat" extra is required, because mChat is used right below for its users and title.
        mChat = getIntent().getParcelableExtra("chat");
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = (ListView)findViewById(R.id.group_chat_information);
        // The list shows every member except the current user.
        mAdapter = new UsersAdapter(this, composeChatParticipants(mChat.users, VtalkieModel.getInstance().getCurrentUser()));
        setTitle(mChat.title);
        // Both headers are added before setAdapter, which older Android versions require. They are
        // marked not selectable, so taps on them produce no item click.
        mListView.addHeaderView(createHeader(mInflater), null, false);
        mListView.addHeaderView(createTopControls(mInflater), null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // getItemAtPosition goes through the header-aware adapter, so the position counts
                // the two headers: position 2 is the first listed user.
                final User user = (User)parent.getItemAtPosition(position);
                final Intent intent = new Intent(ChatEditActivity.this, UserProfileActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.edit_group_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handled menu items report true; unknown items go to the superclass, and its answer is
        // returned.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.group_add_members:
            {
                addMembers();
                break;
            }
            case R.id.group_edit_title:
            {
                editGroupTitle();
                break;
            }
            case R.id.group_leave:
            {
                leaveChat();
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Returns a new list without any user whose id matches the given user's, e.g. ids [3, 7, 9]
     * with current user 7 gives [3, 9]. This list is separate from mChat.users, which is why
     * addMembers updates both.
     */
    private List<User> composeChatParticipants(final List<User> users, final User user)
    {
        final List<User> participants = new ArrayList<User>();
        for (final User chatUser : users)
        {
            if (chatUser.id != user.id)
            {
                participants.add(chatUser);
            }
        }
        return participants;
    }

    @Override
    public void onPickUsers(final SparseArray<User> users)
    {
        addMembers(users);
    }

    public void onSelectNewMembers(SparseArray<User> selected)
    {
    }

    private void addMembers(final SparseArray<User> contacts)
    {
        // An empty selection sends no request and dispatches no event.
        if (contacts.size() != 0)
        {
            final int size = contacts.size();
            final Integer[] ids = new Integer[size];
            // SparseArray indices run in ascending key order. Each user is appended to mChat.users
            // and to the adapter, and its id goes into the same slot of ids, so picking two users
            // gives a two-element ids array.
            for (int i = 0; i < size; i++)
            {
                final User user = contacts.valueAt(i);
                ids[i] = user.id;
                mChat.users.add(user);
                mAdapter.add(user);
            }
            // The local lists and the event are updated first, and the addUsers request follows
            // with the new ids.
            EventDispatcher.dispatch(new ChatUsersUpdateEvent());
            mAdapter.notifyDataSetChanged();
            getSpiceManager().execute(new SimpleRequest(UrlComposer.chats().addUsers(mChat.id, ids), GeneralResponse.class), new AddUsersListener());
        }
    }

    private class AddUsersListener implements RequestListener<GeneralResponse>
    {
        @Override
        public void onRequestFailure(final SpiceException exception)
        {
            Crouton.showText(ChatEditActivity.this, exception.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(final GeneralResponse response)
        {
            try
            {
                // The boolean from readResponse is ignored here; only an ApiException is shown to
                // the user.
                ResponseHandler.getInstance().readResponse(ChatEditActivity.this, response);
            }
            catch (ApiException e)
            {
                Crouton.showText(ChatEditActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }

    public void leaveChatNow()
    {
        mLeaveProgressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled by the user, so it stays until LeaveListener dismisses
        // it.
        mLeaveProgressDialog.setCancelable(false);
        mLeaveProgressDialog.setTitle(R.string.group_chat_leaving);
        mLeaveProgressDialog.setMessage(getString(R.string.please_wait));
        mLeaveProgressDialog.show();
        // The bitwise OR marks the group chat list, chat title and member data as invalid in one
        // call, before the leave request is sent.
        Invalidation.getInstance().invalidate(Invalidation.GROUP_CHATS | Invalidation.GROUP_CHAT_TITLE | Invalidation.GROUP_CHAT_MEMBERS);
        getSpiceManager().execute(new SimpleRequest(UrlComposer.chats().leave(mChat.id), GeneralResponse.class), new LeaveListener());
    }

    private void returnToMainScreen()
    {
        // Starts MainActivity with the intent built by BaseUtils.createNewTaskIntent.
        startActivity(BaseUtils.createNewTaskIntent(this, MainActivity.class));
    }

    private class LeaveListener implements RequestListener<GeneralResponse>
    {
        @Override
        public void onRequestFailure(final SpiceException exception)
        {
            Crouton.showText(ChatEditActivity.this, exception.getMessage(), Style.ALERT);
            mLeaveProgressDialog.dismiss();
        }

        @Override
        public void onRequestSuccess(final GeneralResponse response)
        {
            // Dismissed before the response is read, so the dialog also closes when readResponse
            // throws.
            mLeaveProgressDialog.dismiss();
            try
            {
                // Only a response that readResponse accepts leads back to the main screen;
                // otherwise the user stays on this screen.
                if (ResponseHandler.getInstance().readResponse(ChatEditActivity.this, response))
                {
                    returnToMainScreen();
                }
            }
            catch (ApiException e)
            {
                Crouton.showText(ChatEditActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }

    private class TitleUpdateListener implements RequestListener<GeneralResponse>
    {
        @Override
        public void onRequestFailure(final SpiceException exception)
        {
            Crouton.showText(ChatEditActivity.this, exception.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(final GeneralResponse response)
        {
            try
            {
                // Handled like AddUsersListener: the result of readResponse is ignored, and only
                // errors are shown.
                ResponseHandler.getInstance().readResponse(ChatEditActivity.this, response);
            }
            catch (ApiException e)
            {
                Crouton.showText(ChatEditActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }
}
