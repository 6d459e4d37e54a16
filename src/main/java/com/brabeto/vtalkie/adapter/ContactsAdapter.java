package com.brabeto.vtalkie.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.display.CircleTransformation;
import com.brabeto.vtalkie.ui.widget.PinnedSectionListView;
import com.squareup.picasso.Picasso;

import im.siver.font.Fonts;

import java.util.List;

/**
 * An implementation of <code>{@link android.widget.ArrayAdapter}</code> and
 * <code>{@link PinnedSectionListView.PinnedSectionListAdapter}</code> for showing
 * list of contacts in the <code>{@link com.brabeto.vtalkie.ui.widget.PinnedSectionListView}</code>
 */
public class ContactsAdapter extends ArrayAdapter<ContactsAdapter.ContactItem> implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * View types must stay in 0..VIEW_TYPES-1, because getItemViewType returns them and the list
     * sizes its recycling pools by getViewTypeCount.
     */
    public static final int SECTION = 0;
    public static final int SIMPLE_ITEM = 1;

    public static final int VIEW_TYPES = 2;

    private static final String TAG = ContactsAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Indexer mIndexer = new Indexer();
    private LayoutInflater mInflater;

    /**
     * Creates a new instance of <code>{@link ContactsAdapter}</code>
     *
     * @param context the context to create the adapter
     */
    public ContactsAdapter(Context context) {
        // No layout resource is given because getView inflates its own layouts per type.
        super(context, 0);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds the items and create an index by first letter of display name parameter
     *
     * @param contacts the list of items
     */
    public void addAndIndex(List<User> contacts) {
        // Contacts must already be sorted by display name. A header is added only when the first
        // letter differs from the previous user's, so "Anna", "Bob", "Alex" gives headers A, B, A.
        // Every display name must be non-null and non-empty.
        for (User user : contacts) {
            ContactItem section = this.mIndexer.getSection(user);
            if (section != null) {
                add(section);
            }
            add(new ContactItem(SIMPLE_ITEM).setUser(user));
        }
    }

    @Override
    public void clear() {
        // mIndexer is set by a field initializer, which runs after the superclass constructor, so
        // it is still null if clear() is reached during construction.
        if (this.mIndexer != null) {
            this.mIndexer.clear();
        }
        super.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ContactItem item = getItem(position);

        switch (item.getType()) {
            case SECTION:
                view = getViewSection(item, position, convertView, parent);
                break;
            case SIMPLE_ITEM:
                view = getViewSimpleItem(item, position, convertView, parent);
                break;
            default:
                // Any type other than SECTION or SIMPLE_ITEM is rejected rather than drawn as a
                // blank row.
                throw new IllegalArgumentException(String.format("Type: %d isn't supported", item.getType()));
        }
        return view;
    }

    /**
     * Creates the section header view
     *
     * @param item the actual contact item
     * @param position the item position
     * @param convertView the item view
     * @param parent the parent view group
     * @return the section view
     */
    private View getViewSection(ContactItem item, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_item_contact_section, parent, false);
        }
        ((TextView) convertView).setText(item.getLabel());
        return convertView;
    }

    /**
     * Creates item view for the specific contact item
     *
     * @param item the actual contact item
     * @param position the item position
     * @param convertView the item view
     * @param parent the parent view group
     * @return the item view
     */
    private View getViewSimpleItem(ContactItem item, int position, View convertView, ViewGroup parent) {
        final User user = item.getUser();
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.mInflater.inflate(R.layout.list_item_contact, parent, false);
            convertView.setTag(viewHolder);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.label = (TextView) convertView.findViewById(R.id.name);
            viewHolder.label.setTypeface(Fonts.getTypeface(Fonts.FontName.ROBOTO_LIGHT));
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.label.setText(user.displayName);
        // No placeholder is set, so a recycled row may keep its old avatar until the new one
        // loads.
        Picasso.with(getContext()).load(user.avatarUrl).transform(new CircleTransformation()).into(viewHolder.avatar);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
      return VIEW_TYPES;
    }

    @Override
    public boolean isEnabled(int position) {
        ContactItem item = getItem(position);
        // Section headers can't be clicked or selected.
        return item.getType() != SECTION && super.isEnabled(position);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers stay pinned at the top while scrolling.
        return viewType == SECTION;
    }

    /**
     * The holder of views for the item view to prevent lagging during recycling views
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView label;
    }

    /**
     * Creates an index of the items by the first letter of the specific display name
     */
    public class Indexer {

        /**
         * Keys are the count of users passed to getSection, not adapter positions, because headers
         * are not counted.
         */
        private SparseArray<Character> mSections = new SparseArray<Character>();
        private char mCurrentChar = 0;

        private int mIndex;

        /**
         * Clears all indexed data
         */
        public void clear() {
            mSections.clear();
            mCurrentChar = 0;
        }

        /**
         * Creates an section for the specific item by the first letter of the display name
         *
         * @param user the item to create the section
         * @return the section for the specific item
         */
        public ContactItem getSection(User user) {
            ContactItem section = null;
            // Upper-casing puts "anna" and "Alex" under the same "A" section.
            char firstChar = Character.toUpperCase(user.displayName.charAt(0));

            // mCurrentChar starts at 0 and is reset to 0 by clear(), so the first user after
            // creation or clear always opens a section.
            if (firstChar != mCurrentChar) {
                section = new ContactItem(SECTION).setLabel(Character.toString(firstChar));
                mSections.put(mIndex, firstChar);
            }
            mCurrentChar = firstChar;
            mIndex++;
            return section;
        }
    }

    /**
     * The item object that holds information about actual item or section
     */
    public static class ContactItem {
        private String mLabel;
        private int mType;
        private User mUser;

        public ContactItem(int type) {
            this.mType = type;
        }

        public String getLabel() {
            return this.mLabel;
        }

        public int getType() {
            return this.mType;
        }

        public User getUser() {
            return this.mUser;
        }

        public ContactItem setLabel(String label) {
            this.mLabel = label;
            return this;
        }

        public ContactItem setUser(User user) {
            this.mUser = user;
            return this;
        }
    }
}
