/*
 * Lists the sections by resolving each string resource in TITLES to text in onCreate. A tap at a
 * position reads the same index in SCREENS, so the two arrays are parallel and must keep one
 * length and order. A class entry starts that screen; the null entry instead passes this activity
 * to a new Email22423's runIntent.
 */
package com.mivorio.dev626263.app618122;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its sections and opens the one tapped. Every screen's Up leads here.
 */
public class Activity000 extends MivorioActivity {

    // The sections, by title; a null class is the email action.
    private static final int[] TITLES = {
            R.string.Custompage414009_activity_title, R.string.Custompage414010_activity_title,
            R.string.Custompage414011_activity_title, R.string.Custompage414012_activity_title,
            R.string.Custompage414022_activity_title, R.string.Custompage414024_activity_title,
            R.string.Custompage414159_activity_title,
            R.string.Audio151445_activity_title,
            R.string.Audio151458_activity_title,
            R.string.Gallery91601_activity_title,
            R.string.Email22423_activity_title };
    /**
     * SCREENS[i] belongs to TITLES[i]: eleven entries each, the last one null. A title added
     * without a matching entry here would make a tap on its row index past the end of this array.
     */
    private static final Class<?>[] SCREENS = {
            Custompage414009.class, Custompage414010.class, Custompage414011.class, Custompage414012.class,
            Custompage414022.class, Custompage414024.class, Custompage414159.class,
            Audio151445.class,
            Audio151458.class,
            Gallery91601.class,
            null };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Returns false and, with the empty array below, names no parent screen for this one.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once, at creation, so the list shows them in the locale current at
        // that moment.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        // The adapter's row order is TITLES' order, so a row's position is also its index into
        // SCREENS.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping the last row gives position 10, and SCREENS[10] is null, so
                // the email action runs instead of startActivity.
                if (SCREENS[position] == null) {
                    new Email22423().runIntent(Activity000.this);
                } else {
                    startActivity(new Intent(Activity000.this, SCREENS[position]));
                }
            }
        });
    }
}
