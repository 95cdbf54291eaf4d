package com.mivorio.dev455392.app974442;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the start: lists the app's screens by their titles and opens the one tapped.
 * The screens name it in R.array.activity_000_classes, so their Up leads back here.
 */
public class Activity000 extends AppCompatActivity {

    private static final Class<?>[] SCREENS = { Audio533522.class, Audio533909.class, Custompage870955.class };

    private static final int[] TITLES = { R.string.Audio533522_activity_title,
            R.string.Audio533909_activity_title, R.string.Custompage870955_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
