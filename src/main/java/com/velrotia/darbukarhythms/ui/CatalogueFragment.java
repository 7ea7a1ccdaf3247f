/*
 * Shows the server's catalogue as a list of cards, either all categories or only those of one
 * teacher. onCreateView builds the RecyclerView and starts a background GET of Catalogs. When the
 * result comes back, and only if the fragment is still attached, the JSON array is turned into
 * Category objects with their Subscription lists. A failed request returns an empty body, which
 * then fails to parse and shows the conn_err toast. Tapping a card looks up that card's view
 * holder and opens Purch_dialog in buy mode with the category's subscriptions.
 */
package com.velrotia.darbukarhythms.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.OnTaskComplete;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The catalogue part of MainActivity: the categories from the server (GET Catalogs), all of them or
 * those of one teacher, as cards of Data_Adapter_Cat_List. A tap on a card opens Purch_dialog with
 * the category's subscriptions.
 */
public class CatalogueFragment extends Fragment {
    private static final String KEY_TEACHER_ID = "teacher_id";
    /** The teacher id that stands for all categories. */
    public static final int ALL_TEACHERS = -1;

    private RecyclerView recyclerView;

    /**
     * The teacher id travels in the fragment's arguments, so it is still there when the system
     * recreates the fragment.
     */
    public static CatalogueFragment newInstance(int teacherID) {
        CatalogueFragment fragment = new CatalogueFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEACHER_ID, teacherID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Arguments are only set by newInstance, so the fragment has to be created through that
        // method.
        final int teacherID = getArguments().getInt(KEY_TEACHER_ID);
        new ReceiveCatalogue(new OnTaskComplete() {
            @Override
            public void onTaskCompleted(String result) {
                // The request can finish after the fragment has been detached; in that case the
                // result is dropped instead of building views without an activity.
                if (getActivity() != null)
                    showCategories(result, teacherID);
            }
        }).execute();
        return recyclerView;
    }

    private void showCategories(String result, int teacherID) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            // An empty result from a failed request is not a JSON array and throws here. A missing
            // Id or SubscriptionId also throws, and the whole list is then dropped.
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                // Categories of other teachers are skipped; a category with no TeacherId reads as
                // 0 through optInt.
                if (teacherID != ALL_TEACHERS && c.optInt("TeacherId") != teacherID)
                    continue;
                ArrayList<Subscription> subscriptions = new ArrayList<>();
                JSONArray subs = c.optJSONArray("Subscriptions");
                // A category without Subscriptions gets an empty list.
                for (int j = 0; subs != null && j < subs.length(); j++) {
                    JSONObject s = subs.getJSONObject(j);
                    subscriptions.add(new Subscription(s.getString("SubscriptionId"), s.optString("Title"), s.optString("Price")));
                }
                categories.add(new Category(c.getInt("Id"), c.optString("Name"), c.optString("Teacher"), c.optInt("TeacherId"),
                        c.optString("Description"), c.optBoolean("Bought"), subscriptions));
            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), R.string.conn_err, Toast.LENGTH_LONG).show();
            return;
        }
        final Data_Adapter_Cat_List adapter = new Data_Adapter_Cat_List(getActivity(), categories,
                getResources().getDisplayMetrics());
        // Every new card opens the purchase dialog with the subscriptions of the category it shows.
        adapter.setOnPreparedListener(new Data_Adapter_Cat_List.OnPreparedListener() {
            @Override
            public void onPrepare() {
                adapter.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is looked up from the tapped view at click time, so the
                        // subscriptions are those of the category the card shows at that moment.
                        Data_Adapter_Cat_List.ViewHolder holder = (Data_Adapter_Cat_List.ViewHolder) recyclerView.getChildViewHolder(v);
                        openPurchase(holder.subscriptions);
                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void openPurchase(ArrayList<Subscription> subscriptions) {
        Purch_dialog dialog = new Purch_dialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("subs", subscriptions);
        // Purch_dialog reads these three keys: the subscription list, the status "buy" and the
        // video flag.
        args.putString("status", "buy");
        args.putBoolean("video_dialog", true);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "purchase");
    }

    /** GET Catalogs: the body on HTTP 200, else "". */
    private static class ReceiveCatalogue extends AsyncTask<Void, Void, String> {
        private final OnTaskComplete mCallBack;

        ReceiveCatalogue(OnTaskComplete c) {
            mCallBack = c;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // api_str ends in '/', so the request goes to the base address followed by
                // Catalogs.
                HttpURLConnection conn = (HttpURLConnection) new URL(API_String.api_str + "Catalogs").openConnection();
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops the line breaks; the JSON is joined back into one string, which
                // still parses.
                while ((line = reader.readLine()) != null)
                    sb.append(line);
                reader.close();
                return sb.toString();
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the callback can touch the views.
            mCallBack.onTaskCompleted(result);
        }
    }
}
