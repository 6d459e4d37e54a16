/*
 * Gives the contact picker the user rows of UsersAdapter over a list of its own, which callers
 * fill with add or replace with setUsers.
 */
package com.brabeto.vtalkie.adapter;

import android.content.Context;

import com.brabeto.vtalkie.model.vo.User;

import java.util.ArrayList;

/**
 * Adapter for the contact picker: the rows of {@link UsersAdapter}, starting empty. Rows are
 * picked in a multiple choice ListView, which marks a picked row as activated; the row background
 * shows that state.
 */
public class ContactsPickAdapter extends UsersAdapter {

    public ContactsPickAdapter(Context context) {
        // A fresh ArrayList, because add and clear change the list in place.
        super(context, new ArrayList<User>());
    }
}
