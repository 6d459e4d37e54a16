/*
 * Emoticon page for the dog set. It returns the static Emoticons.DOGS list itself, so all
 * instances share that list.
 */
package com.brabeto.vtalkie.ui.emoticon;

import com.brabeto.vtalkie.model.emoticons.Emoticon;
import com.brabeto.vtalkie.model.emoticons.Emoticons;

import java.util.ArrayList;

public class DogEmoticonFragment extends BaseEmoticonFragment {

    public static DogEmoticonFragment newInstance() {
        return new DogEmoticonFragment();
    }

    @Override
    protected ArrayList<Emoticon> getEmoticons() {
        return Emoticons.DOGS;
    }
}
