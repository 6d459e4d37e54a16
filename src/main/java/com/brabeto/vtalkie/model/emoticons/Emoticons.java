/*
 * Builds fixed emoticon tables once, when the class is first initialized. LOOKUP maps a text code
 * to an Emoticon that carries only the full-size drawable, while CATS, DOGS and BIRDS are ordered
 * lists whose items also carry an id, the code and a preview drawable. Every code used in the
 * three lists is also a LOOKUP key that maps to the same full drawable, so an item picked from a
 * list can be resolved later from its code alone. LOOKUP also holds a fourth group that has no
 * list here.
 */
package com.brabeto.vtalkie.model.emoticons;

import com.brabeto.vtalkie.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Emoticons {

    /**
     * Keys are the exact, case-sensitive codes, so "cat smile" misses "Cat smile" and get returns
     * null. Values come from the one-argument constructor, so their getCode() returns "Empty" and
     * getId() returns 0; the map key, not the stored object, holds the code. Each of the 65 keys
     * is distinct, so no put replaces an earlier entry.
     */
    public static final HashMap<String, Emoticon> LOOKUP = new HashMap<>();

    static {
        // The 17 cat codes here are the same set as the codes in CATS, and each maps to the same
        // em_cat drawable that the list item uses as its view id.
        LOOKUP.put("Cat angry", new Emoticon(R.drawable.em_cat_angry));
        LOOKUP.put("Cat blink", new Emoticon(R.drawable.em_cat_blink));
        LOOKUP.put("Cat bye", new Emoticon(R.drawable.em_cat_bye));
        LOOKUP.put("Cat cool", new Emoticon(R.drawable.em_cat_cool));
        LOOKUP.put("Cat cry", new Emoticon(R.drawable.em_cat_cry));
        LOOKUP.put("Cat embrace", new Emoticon(R.drawable.em_cat_embrace));
        LOOKUP.put("Cat hello", new Emoticon(R.drawable.em_cat_hello));
        LOOKUP.put("Cat ill", new Emoticon(R.drawable.em_cat_ill));
        LOOKUP.put("Cat kiss", new Emoticon(R.drawable.em_cat_kiss));
        LOOKUP.put("Cat lol", new Emoticon(R.drawable.em_cat_lol));
        LOOKUP.put("Cat love", new Emoticon(R.drawable.em_cat_love));
        LOOKUP.put("Cat sad", new Emoticon(R.drawable.em_cat_sad));
        LOOKUP.put("Cat shy", new Emoticon(R.drawable.em_cat_shy));
        LOOKUP.put("Cat sleep", new Emoticon(R.drawable.em_cat_sleep));
        LOOKUP.put("Cat smile", new Emoticon(R.drawable.em_cat_smile));
        LOOKUP.put("Cat surprised", new Emoticon(R.drawable.em_cat_surprised));
        LOOKUP.put("Cat teaser", new Emoticon(R.drawable.em_cat_teaser));

        // The 16 dog codes match the DOGS list one to one; "Dog like" exists only in this group
        // and "Cat teaser" and "Cat embrace" only in the cat group.
        LOOKUP.put("Dog angry", new Emoticon(R.drawable.em_dog_angry));
        LOOKUP.put("Dog blink", new Emoticon(R.drawable.em_dog_blink));
        LOOKUP.put("Dog bye", new Emoticon(R.drawable.em_dog_bye));
        LOOKUP.put("Dog cool", new Emoticon(R.drawable.em_dog_cool));
        LOOKUP.put("Dog cry", new Emoticon(R.drawable.em_dog_cry));
        LOOKUP.put("Dog hello", new Emoticon(R.drawable.em_dog_hello));
        LOOKUP.put("Dog ill", new Emoticon(R.drawable.em_dog_ill));
        LOOKUP.put("Dog kiss", new Emoticon(R.drawable.em_dog_kiss));
        LOOKUP.put("Dog like", new Emoticon(R.drawable.em_dog_like));
        LOOKUP.put("Dog lol", new Emoticon(R.drawable.em_dog_lol));
        LOOKUP.put("Dog love", new Emoticon(R.drawable.em_dog_love));
        LOOKUP.put("Dog sad", new Emoticon(R.drawable.em_dog_sad));
        LOOKUP.put("Dog shy", new Emoticon(R.drawable.em_dog_shy));
        LOOKUP.put("Dog sleep", new Emoticon(R.drawable.em_dog_sleep));
        LOOKUP.put("Dog smile", new Emoticon(R.drawable.em_dog_smile));
        LOOKUP.put("Dog surprised", new Emoticon(R.drawable.em_dog_surprised));

        // These 16 codes point at em_premium drawables and appear in none of the three lists, so
        // no Emoticon with an id or preview exists for them here; they can only be resolved by
        // code through this map.
        LOOKUP.put("Broken heart", new Emoticon(R.drawable.em_premium_broken_heart));
        LOOKUP.put("Clouds", new Emoticon(R.drawable.em_premium_clouds));
        LOOKUP.put("Coffee", new Emoticon(R.drawable.em_premium_coffee));
        LOOKUP.put("Diamond", new Emoticon(R.drawable.em_premium_diamond));
        LOOKUP.put("Heart", new Emoticon(R.drawable.em_premium_heart));
        LOOKUP.put("Ice cream", new Emoticon(R.drawable.em_premium_icecream));
        LOOKUP.put("Mail", new Emoticon(R.drawable.em_premium_mail));
        LOOKUP.put("Martini", new Emoticon(R.drawable.em_premium_martini));
        LOOKUP.put("Money", new Emoticon(R.drawable.em_premium_money));
        LOOKUP.put("Party", new Emoticon(R.drawable.em_premium_party));
        LOOKUP.put("Photo", new Emoticon(R.drawable.em_premium_photo));
        LOOKUP.put("Present", new Emoticon(R.drawable.em_premium_present));
        LOOKUP.put("Rainbow", new Emoticon(R.drawable.em_premium_rainbow));
        LOOKUP.put("Ring", new Emoticon(R.drawable.em_premium_ring));
        LOOKUP.put("Star", new Emoticon(R.drawable.em_premium_star));
        LOOKUP.put("Sun", new Emoticon(R.drawable.em_premium_sun));

        // The 16 bird codes match BIRDS exactly.
        LOOKUP.put("Bird angel", new Emoticon(R.drawable.em_bird_angel));
        LOOKUP.put("Bird bicycle", new Emoticon(R.drawable.em_bird_bicycle));
        LOOKUP.put("Bird computer", new Emoticon(R.drawable.em_bird_computer));
        LOOKUP.put("Bird cry", new Emoticon(R.drawable.em_bird_cry));
        // A code does not always repeat its drawable name: "Bird with dog" maps to em_bird_embrace
        // and "Bird happy" to em_bird_happy_birthday, so a lookup must use the code string, not a
        // name taken from the resource.
        LOOKUP.put("Bird with dog", new Emoticon(R.drawable.em_bird_embrace));
        LOOKUP.put("Bird happy", new Emoticon(R.drawable.em_bird_happy_birthday));
        LOOKUP.put("Bird love", new Emoticon(R.drawable.em_bird_love));
        LOOKUP.put("Bird martiny", new Emoticon(R.drawable.em_bird_martiny));
        LOOKUP.put("Bird music", new Emoticon(R.drawable.em_bird_music));
        LOOKUP.put("Bird potato", new Emoticon(R.drawable.em_bird_potato));
        LOOKUP.put("Bird reading", new Emoticon(R.drawable.em_bird_reading));
        LOOKUP.put("Bird sad", new Emoticon(R.drawable.em_bird_sad));
        LOOKUP.put("Bird sea", new Emoticon(R.drawable.em_bird_sea));
        LOOKUP.put("Bird shy", new Emoticon(R.drawable.em_bird_shy));
        LOOKUP.put("Bird sun", new Emoticon(R.drawable.em_bird_sun));
        LOOKUP.put("Bird surprised", new Emoticon(R.drawable.em_bird_surprised));
    }

    /**
     * The field is final but assigned in the static block below, which Java allows once; the list
     * object itself stays modifiable.
     */
    public static final ArrayList<Emoticon> CATS;

    static {
        CATS = new ArrayList<>();
        // List order is not id order: position 0 holds id 15. Ids 1 to 17 follow the alphabetical
        // order of the codes (angry is 1, blink 2, teaser 17), so an id cannot be used as an index
        // without searching the list.
        CATS.add(new Emoticon(15, "Cat smile", R.drawable.ic_em_preview_cat_smile, R.drawable.em_cat_smile));
        CATS.add(new Emoticon(2, "Cat blink", R.drawable.ic_em_preview_cat_blink, R.drawable.em_cat_blink));
        CATS.add(new Emoticon(1, "Cat angry", R.drawable.ic_em_preview_cat_angry, R.drawable.em_cat_angry));
        CATS.add(new Emoticon(4, "Cat cool", R.drawable.ic_em_preview_cat_cool, R.drawable.em_cat_cool));
        CATS.add(new Emoticon(5, "Cat cry", R.drawable.ic_em_preview_cat_cry, R.drawable.em_cat_cry));
        CATS.add(new Emoticon(8, "Cat ill", R.drawable.ic_em_preview_cat_ill, R.drawable.em_cat_ill));
        CATS.add(new Emoticon(12, "Cat sad", R.drawable.ic_em_preview_cat_sad, R.drawable.em_cat_sad));
        CATS.add(new Emoticon(13, "Cat shy", R.drawable.ic_em_preview_cat_shy, R.drawable.em_cat_shy));
        CATS.add(new Emoticon(16, "Cat surprised", R.drawable.ic_em_preview_cat_surprised, R.drawable.em_cat_surprised));
        CATS.add(new Emoticon(17, "Cat teaser", R.drawable.ic_em_preview_cat_teaser, R.drawable.em_cat_teaser));
        CATS.add(new Emoticon(9, "Cat kiss", R.drawable.ic_em_preview_cat_kiss, R.drawable.em_cat_kiss));
        CATS.add(new Emoticon(11, "Cat love", R.drawable.ic_em_preview_cat_love, R.drawable.em_cat_love));
        CATS.add(new Emoticon(7, "Cat hello", R.drawable.ic_em_preview_cat_hello, R.drawable.em_cat_hello));
        CATS.add(new Emoticon(3, "Cat bye", R.drawable.ic_em_preview_cat_bye, R.drawable.em_cat_bye));
        CATS.add(new Emoticon(14, "Cat sleep", R.drawable.ic_em_preview_cat_sleep, R.drawable.em_cat_sleep));
        CATS.add(new Emoticon(6, "Cat embrace", R.drawable.ic_em_preview_cat_embrace, R.drawable.em_cat_embrace));
        CATS.add(new Emoticon(10, "Cat lol", R.drawable.ic_em_preview_cat_lol, R.drawable.em_cat_lol));
    }

    /**
     * Ids repeat across lists, with id 1 being Cat angry, Dog angry and Bird angel, so an id only
     * identifies an emoticon together with its list.
     */
    public static final ArrayList<Emoticon> DOGS;

    static {
        DOGS = new ArrayList<>();
        // Dog ids 1 to 16 also follow alphabetical code order while the list order differs, so
        // DOGS.get(0) is id 15, Dog smile.
        DOGS.add(new Emoticon(15, "Dog smile", R.drawable.ic_em_preview_dog_smile, R.drawable.em_dog_smile));
        DOGS.add(new Emoticon(2, "Dog blink", R.drawable.ic_em_preview_dog_blink, R.drawable.em_dog_blink));
        DOGS.add(new Emoticon(16, "Dog surprised", R.drawable.ic_em_preview_dog_surprised, R.drawable.em_dog_surprised));
        DOGS.add(new Emoticon(4, "Dog cool", R.drawable.ic_em_preview_dog_cool, R.drawable.em_dog_cool));
        DOGS.add(new Emoticon(5, "Dog cry", R.drawable.ic_em_preview_dog_cry, R.drawable.em_dog_cry));
        DOGS.add(new Emoticon(10, "Dog lol", R.drawable.ic_em_preview_dog_lol, R.drawable.em_dog_lol));
        DOGS.add(new Emoticon(12, "Dog sad", R.drawable.ic_em_preview_dog_sad, R.drawable.em_dog_sad));
        DOGS.add(new Emoticon(13, "Dog shy", R.drawable.ic_em_preview_dog_shy, R.drawable.em_dog_shy));
        DOGS.add(new Emoticon(8, "Dog kiss", R.drawable.ic_em_preview_dog_kiss, R.drawable.em_dog_kiss));
        DOGS.add(new Emoticon(9, "Dog like", R.drawable.ic_em_preview_dog_like, R.drawable.em_dog_like));
        DOGS.add(new Emoticon(11, "Dog love", R.drawable.ic_em_preview_dog_love, R.drawable.em_dog_love));
        DOGS.add(new Emoticon(1, "Dog angry", R.drawable.ic_em_preview_dog_angry, R.drawable.em_dog_angry));
        DOGS.add(new Emoticon(7, "Dog ill", R.drawable.ic_em_preview_dog_ill, R.drawable.em_dog_ill));
        DOGS.add(new Emoticon(14, "Dog sleep", R.drawable.ic_em_preview_dog_sleep, R.drawable.em_dog_sleep));
        DOGS.add(new Emoticon(6, "Dog hello", R.drawable.ic_em_preview_dog_hello, R.drawable.em_dog_hello));
        DOGS.add(new Emoticon(3, "Dog bye", R.drawable.ic_em_preview_dog_bye, R.drawable.em_dog_bye));
    }

    /**
     * Unlike CATS and DOGS, this list is already in id order, so item n has id n + 1.
     */
    public static final ArrayList<Emoticon> BIRDS;

    static {
        BIRDS = new ArrayList<>();
        BIRDS.add(new Emoticon(1, "Bird angel", R.drawable.ic_em_preview_bird_angel, R.drawable.em_bird_angel));
        BIRDS.add(new Emoticon(2, "Bird bicycle", R.drawable.ic_em_preview_bird_bicycle, R.drawable.em_bird_bicycle));
        BIRDS.add(new Emoticon(3, "Bird computer", R.drawable.ic_em_preview_bird_computer, R.drawable.em_bird_computer));
        BIRDS.add(new Emoticon(4, "Bird cry", R.drawable.ic_em_preview_bird_cry, R.drawable.em_bird_cry));
        // As in LOOKUP, this code names an embrace drawable, and the preview and view resources
        // share that drawable name.
        BIRDS.add(new Emoticon(5, "Bird with dog", R.drawable.ic_em_preview_bird_embrace, R.drawable.em_bird_embrace));
        BIRDS.add(new Emoticon(6, "Bird happy", R.drawable.ic_em_preview_bird_happy_birthday, R.drawable.em_bird_happy_birthday));
        BIRDS.add(new Emoticon(7, "Bird love", R.drawable.ic_em_preview_bird_love, R.drawable.em_bird_love));
        BIRDS.add(new Emoticon(8, "Bird martiny", R.drawable.ic_em_preview_bird_martiny, R.drawable.em_bird_martiny));
        BIRDS.add(new Emoticon(9, "Bird music", R.drawable.ic_em_preview_bird_music, R.drawable.em_bird_music));
        BIRDS.add(new Emoticon(10, "Bird potato", R.drawable.ic_em_preview_bird_potato, R.drawable.em_bird_potato));
        BIRDS.add(new Emoticon(11, "Bird reading", R.drawable.ic_em_preview_bird_reading, R.drawable.em_bird_reading));
        BIRDS.add(new Emoticon(12, "Bird sad", R.drawable.ic_em_preview_bird_sad, R.drawable.em_bird_sad));
        BIRDS.add(new Emoticon(13, "Bird sea", R.drawable.ic_em_preview_bird_sea, R.drawable.em_bird_sea));
        BIRDS.add(new Emoticon(14, "Bird shy", R.drawable.ic_em_preview_bird_shy, R.drawable.em_bird_shy));
        BIRDS.add(new Emoticon(15, "Bird sun", R.drawable.ic_em_preview_bird_sun, R.drawable.em_bird_sun));
        BIRDS.add(new Emoticon(16, "Bird surprised", R.drawable.ic_em_preview_bird_surprised, R.drawable.em_bird_surprised));
    }
}
