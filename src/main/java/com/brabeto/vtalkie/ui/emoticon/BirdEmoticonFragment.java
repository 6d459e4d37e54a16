/*
 * Emoticon page for the bird set. It returns the static Emoticons.BIRDS list itself, so every
 * instance shares that one list.
 */
package com.brabeto.vtalkie.ui.emoticon;

import com.brabeto.vtalkie.model.emoticons.Emoticon;
import com.brabeto.vtalkie.model.emoticons.Emoticons;

import java.util.ArrayList;

public class BirdEmoticonFragment extends BaseEmoticonFragment {

    public static BirdEmoticonFragment newInstance() {
        return new BirdEmoticonFragment();
    }

    @Override
    protected ArrayList<Emoticon> getEmoticons() {
        return Emoticons.BIRDS;
    }
}
