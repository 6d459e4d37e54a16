/*
 * Emoticon page for the cat set. It returns the static Emoticons.CATS list itself, so all
 * instances share that list.
 */
package com.brabeto.vtalkie.ui.emoticon;

import com.brabeto.vtalkie.model.emoticons.Emoticon;
import com.brabeto.vtalkie.model.emoticons.Emoticons;

import java.util.ArrayList;

public class CatEmoticonFragment extends BaseEmoticonFragment {

    public static CatEmoticonFragment newInstance() {
        return new CatEmoticonFragment();
    }

    @Override
    protected ArrayList<Emoticon> getEmoticons() {
        return Emoticons.CATS;
    }
}
