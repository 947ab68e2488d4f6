/*
 * Shows a single-choice list of every ISO country code, sorted by the name Locale gives it in the
 * device language, and returns the tapped one. The sorted codes and the rows are built in the same
 * order, so a row position is also the index of its code. Both the initial check and the click
 * handler rely on that.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Picks a country from Locale.getISOCountries(), listed by display name. The country given as
 * "COUNTRY_CODE" comes checked; the pick is returned as "COUNTRY_CODE" (ISO) and "COUNTRY_NAME".
 */
public class CountriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.countries_title);
        final List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        // Sorting by name rather than by code puts "DE" among the G entries, as Germany, in
        // English.
        Collections.sort(codes, (a, b) -> name(a).compareTo(name(b)));
        List<String> rows = new ArrayList<>();
        for (String code : codes) {
            rows.add(name(code) + " (" + code + ")");
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
        setContentView(list);

        String current = getIntent().getStringExtra("COUNTRY_CODE");
        // ISO codes are upper case, so a code such as "de" is raised before the lookup; a null or
        // unknown code leaves nothing checked.
        int position = current == null ? -1 : codes.indexOf(current.toUpperCase(Locale.ROOT));
        if (position >= 0) {
            list.setItemChecked(position, true);
            // Scrolls the list so the checked row is in view.
            list.setSelection(position);
        }
        list.setOnItemClickListener((parent, view, pos, id) -> {
            Intent data = new Intent();
            data.putExtra("COUNTRY_CODE", codes.get(pos));
            data.putExtra("COUNTRY_NAME", name(codes.get(pos)));
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private static String name(String code) {
        return new Locale("", code).getDisplayCountry();
    }
}
