/*
 * Shows the subscriptions passed in as a list and handles a press of each row's buy button. Each
 * ViewHolder attaches its listener once, when it is created, and the listener calls back into the
 * adapter. The adapter tests for a logged-in user by reading "user_id" from the default
 * preferences. To send the user to login, it looks for an open purchase dialog in the activity's
 * fragment manager.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotia.darbukarhythms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter of Purch_dialog: one row per subscription (title, price) with a buy button.
 * With nobody logged in the button turns the dialog to its login screen. With a user logged in it
 * says that the purchase service is unavailable: the billing service here offers no buy intent.
 */
public class Data_Adapter_Purch extends RecyclerView.Adapter<Data_Adapter_Purch.ViewHolder> {
    /**
     * Used as given: positions and the item count come straight from this list, so any change to
     * it has to be followed by a notify call.
     */
    private final ArrayList<Subscription> subscriptions;
    /**
     * Provides the preferences, the toasts and the fragment manager that findPurchDialog searches.
     */
    private final FragmentActivity activity;

    public Data_Adapter_Purch(ArrayList<Subscription> subscriptions, Context context, FragmentActivity activity) {
        this.subscriptions = subscriptions;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purch, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Subscription subscription = subscriptions.get(position);
        holder.title.setText(subscription.getTitle());
        holder.price.setText(subscription.getPrice());
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    private void onBuyClick() {
        // An empty string, which is also the default when the key is missing, means that nobody is
        // logged in.
        String userId = PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", "");
        if (userId.equals("")) {
            Purch_dialog purchDialog = findPurchDialog();
            // Without an open dialog to switch to the login screen, a toast with the auth_info
            // text appears instead.
            if (purchDialog != null) {
                purchDialog.setWindow("log");
            } else {
                Toast.makeText(activity, R.string.auth_info, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.purchase_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /** The shown Purch_dialog of the activity that holds this list, or null. */
    private Purch_dialog findPurchDialog() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Searches from the end, so the most recently added matching fragment wins. A null entry
        // fails instanceof and is skipped, and a dialog fragment whose getDialog() is null does
        // not count.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof Purch_dialog && ((Purch_dialog) f).getDialog() != null) {
                return (Purch_dialog) f;
            }
        }
        return null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.purch_title);
            price = (TextView) view.findViewById(R.id.purch_price);
            // Set once per holder rather than in onBindViewHolder; the action does not depend on
            // the row, so rebinding needs no new listener.
            view.findViewById(R.id.purch_buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyClick();
                }
            });
        }
    }
}
