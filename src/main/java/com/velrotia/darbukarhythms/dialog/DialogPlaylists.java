/*
 * Shows the playlists read through the Player's database manager, with an empty-state text when
 * there are none. A tap adds the Player's current rhythm to the playlist at that list position,
 * reports the position to the listener given to newInstance, and dismisses. The tap is linked to
 * the Player and the caller by position, not by playlist ID, so the list must keep the order it
 * was read in.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Playlist;

import java.util.ArrayList;

/**
 * Lists the playlists; the chosen one gets the current rhythm, then the caller is told its
 * position.
 */
public class DialogPlaylists extends DialogFragment {

    /**
     * Receives the tapped row's list position, after the rhythm has already been passed to
     * addCurrentRhythmToPlaylist.
     */
    public interface MyDialogInterface {
        void onClickEvent(int pos);
    }

    // Held only in memory, so a dialog recreated by the system has no listener.
    private MyDialogInterface listener;
    /**
     * Loaded once in onCreateDialog and shared with the adapter. Changes made elsewhere while the
     * dialog is open are not shown.
     */
    private ArrayList<Playlist> arrayPlaylists;

    public static DialogPlaylists newInstance(MyDialogInterface listener) {
        DialogPlaylists d = new DialogPlaylists();
        d.listener = listener;
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_playlists, null);

        // Same order as Player.addCurrentRhythmToPlaylist and the caller read it, so a position
        // means the same playlist to all three.
        arrayPlaylists = Player.getInstance().getDBManager().getArrayPlaylists();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setView(view);

        ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView txtEmpty = (TextView) view.findViewById(R.id.txtPlaylistsEmpty);
        // GONE rather than INVISIBLE, so the hidden message takes no room in the layout.
        txtEmpty.setVisibility(arrayPlaylists.isEmpty() ? View.VISIBLE : View.GONE);

        ListView listView = (ListView) view.findViewById(R.id.listViewPlaylists);
        listView.setAdapter(new PlaylistsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The add runs first, so the listener is called only after
                // addCurrentRhythmToPlaylist has returned for the same position.
                Player.getInstance().addCurrentRhythmToPlaylist(position);
                if (listener != null) {
                    listener.onClickEvent(position);
                }
                getDialog().dismiss();
            }
        });

        return builder.create();
    }

    private class PlaylistsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrayPlaylists.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayPlaylists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the playlists' ID fields, while the click handler uses the position. The
            // two are not interchangeable.
            return arrayPlaylists.get(position).ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled. Only the name is set, so that is the only field refreshed per
            // position.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_playlists_item, parent, false);
            }
            TextView txtName = (TextView) view.findViewById(R.id.txtPlaylistName);
            txtName.setText(arrayPlaylists.get(position).Name);
            return view;
        }
    }
}
