/*
 * Loads the bureau's schools, shows them as a checkable list, and returns the checked ones to the
 * caller. Checked state lives in GardenAdapter's static map, keyed by position. The last confirmed
 * choice is kept as school ids in a static list, so each successful load re-checks those schools
 * by id. NEED_CLEAR empties that memory on the next onCreate. confirm does nothing until a load
 * has succeeded and built the adapter.
 */
package com.elneto.mibaby.bureau.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.R;
import com.elneto.mibaby.bureau.adapter.GardenAdapter;
import com.elneto.mibaby.bureau.api.ApiClient;
import com.elneto.mibaby.bureau.api.Result;
import com.elneto.mibaby.bureau.bean.HolderForCheckboxList;
import com.elneto.mibaby.bureau.bean.School;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 选择幼儿园
 */
public class ChooseGardenActivity extends BabyActivity {

    /** Set when the editor closes: the next chooser starts with nothing chosen. */
    public static boolean NEED_CLEAR = false;
    /** Ids of the last confirmed choice, restored while the same editor stays open. */
    private static List<String> chosenIds = new ArrayList<String>();

    private ListView gardenList;
    private TextView loading;
    private GardenAdapter adapter;
    private List<School> schools = new ArrayList<School>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_garden);
        // Checked once per creation and reset straight away, so only the first chooser after the
        // flag is set starts empty.
        if (NEED_CLEAR) {
            chosenIds.clear();
            NEED_CLEAR = false;
        }
        gardenList = (ListView) findViewById(R.id.garden_list);
        loading = (TextView) findViewById(R.id.garden_loading);
        gardenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The row's tag holds its checkbox. Toggling it and writing the new state into the
                // map by position keeps the view and the map in step.
                HolderForCheckboxList holder = (HolderForCheckboxList) view.getTag();
                holder.gardenBox.toggle();
                GardenAdapter.getIsSelected().put(position, holder.gardenBox.isChecked());
            }
        });
        new GetSchoolsTask().execute();
    }

    public void back(View v) {
        finish();
    }

    /**
     * 确定: returns the chosen schools and their number to PostPolicyActivity.
     */
    public void confirm(View v) {
        if (adapter == null)
            return;
        ArrayList<School> chosen = new ArrayList<School>();
        // Walks by position because the selection map is keyed by row index, not by school id.
        for (int i = 0; i < schools.size(); i++) {
            if (GardenAdapter.getIsSelected().get(i))
                chosen.add(schools.get(i));
        }
        // The confirmed ids replace the old memory entirely, so a school unchecked here is also
        // forgotten.
        chosenIds.clear();
        for (School s : chosen)
            chosenIds.add(s.getId());
        Intent intent = new Intent();
        // The count is sent as a string, e.g. "3" for three schools, alongside the list of School
        // objects.
        intent.putExtra("checkNum", String.valueOf(chosen.size()));
        intent.putExtra("chooseSchools", chosen);
        setResult(PostPolicyActivity.RESULT_CODE, intent);
        finish();
    }

    private class GetSchoolsTask extends AsyncTask<Void, Object, Result> {

        @Override
        protected Result doInBackground(Void... params) {
            try {
                return ApiClient.getSchooList(getApp(), getApp().getBureauId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                loading.setText(R.string.net_warn);
                return;
            }
            // Any code other than GET_NURSERY_OK, or a payload that is not a JSON array, shows the
            // server's message in the loading label instead of a list.
            if (!MibabyApplication.GET_NURSERY_OK.equals(result.getCode())
                    || !(result.entity instanceof JSONArray)) {
                loading.setText(result.getMessage());
                return;
            }
            schools.clear();
            schools.addAll(School.parse((JSONArray) result.entity));
            // Restored checks are written after the adapter is built and before it is attached, so
            // the list shows them on first display.
            adapter = new GardenAdapter(ChooseGardenActivity.this, schools);
            for (int i = 0; i < schools.size(); i++) {
                // Matching by id rather than by position keeps the old choice correct even if the
                // server returns the schools in a different order.
                if (chosenIds.contains(schools.get(i).getId()))
                    GardenAdapter.getIsSelected().put(i, true);
            }
            gardenList.setAdapter(adapter);
            loading.setVisibility(View.GONE);
        }
    }
}
