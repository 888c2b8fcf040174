/*
 * Builds the start screen's list from the class names in R.array.station_screens. Each entry is
 * labelled with its activity's label from the PackageManager, or with the raw class name when the
 * activity is not found. Titles are added one per screen in array order, so a list position is
 * also the index into screens when a row is clicked.
 */
package quavonix.arabic.ws;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start screen: lists the station screens by title and opens the one chosen. */
public class StationListActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        final String[] screens = getResources().getStringArray(R.array.station_screens);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (String screen : screens) {
            try {
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, screen), 0)
                        .loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // A missing activity still gets a row, keeping positions and array indices
                // aligned.
                titles.add(screen);
            }
        }
        ListView list = new ListView(this);
        // A fixed id lets code outside this method find the list, as AppStart does with
        // findViewById.
        list.setId(R.id.station_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts the screen by class name within this package. The screens array is final
                // so the listener can read it.
                startActivity(new Intent().setClassName(StationListActivity.this, screens[position]));
            }
        });
        setContentView(list);
    }
}
