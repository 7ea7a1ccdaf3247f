/*
 * Lists the playlists from the database by name, keeping playlists and names in the same order so
 * a row position indexes both. A tap opens PlaylistActivity with that playlist's id, a long tap
 * asks before deleting it, and the button asks for a name and inserts a new playlist. Each change
 * and each onResume reloads both lists through refresh.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Playlist;

import java.util.ArrayList;

/**
 * MainActivity's playlists: the list from the database (tap opens PlaylistActivity, long tap
 * offers to delete), and a button that creates a playlist by name.
 */
public class PlaylistsFragment extends Fragment {

    private Player pl;
    /**
     * Replaced by the database result on each refresh, while names is cleared and refilled because
     * the adapter holds that list object.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlists, container, false);
        pl = Player.getInstance();

        ListView listView = (ListView) view.findViewById(R.id.listViewPlaylistsMain);
        listView.setEmptyView(view.findViewById(R.id.textViewPlaylistsEmpty));
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), PlaylistActivity.class);
                // Uses the row position as an index into playlists, which refresh keeps aligned
                // with names.
                intent.putExtra(PlaylistActivity.EXTRA_PLAYLIST_ID, playlists.get(position).ID);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Nothing is deleted until the dialog's delete button is pressed.
                askDelete(playlists.get(position));
                return true;
            }
        });

        view.findViewById(R.id.btnNewPlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askName();
            }
        });
        // Fills the list when the view is created; onResume reloads it again.
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A playlist may have been added from RhythmFragment's dialog meanwhile.
        refresh();
    }

    private void refresh() {
        // Reloads from the database and rebuilds names in the same order, then tells the adapter
        // so the rows match.
        playlists = pl.getDBManager().getArrayPlaylists();
        names.clear();
        for (Playlist playlist : playlists)
            names.add(playlist.Name);
        adapter.notifyDataSetChanged();
    }

    private void askName() {
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.playlists_name_hint);
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setTitle(R.string.playlists_new)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are dropped, and a blank name such as "  " becomes
                        // empty and closes the dialog without inserting.
                        String name = editText.getText().toString().trim();
                        if (name.isEmpty())
                            return;
                        // Inserts by name only, then refresh picks up the new row and its id from
                        // the database.
                        pl.getDBManager().insertPlaylist(name);
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void askDelete(final Playlist playlist) {
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .setMessage(getString(R.string.playlists_delete_question, playlist.Name))
                .setPositiveButton(R.string.playlists_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by id, then refresh reloads the list so the removed row
                        // disappears.
                        pl.getDBManager().deletePlaylist(playlist.ID);
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
