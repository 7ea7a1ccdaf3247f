/*
 * Lists the current rhythm's patterns in a single-choice list whose rows are read from the Player
 * singleton each time the list draws. Tapping a row makes that pattern current and closes the
 * dialog. A row's delete icon removes that preset and redraws the list while the dialog stays
 * open. The marked row starts from the current_pattern argument, and after a deletion it follows
 * the rhythm's current pattern number. Any close, whether by a pick, the close icon or the system,
 * reaches the listener given to setOnDismissListener through onDismiss.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.velrotia.darbukarhythms.player.Preset;
import com.velrotia.darbukarhythms.player.Rhythm;

import java.util.ArrayList;

/**
 * Lists the patterns of the current rhythm (built-in variations and saved presets), marks the
 * current one, selects a pattern or deletes a saved preset.
 */
public class DialogRhythmPatterns extends DialogFragment {
    /**
     * Argument key for the position of the row to mark; when the key is missing, currentPattern
     * stays -1 and no row is marked.
     */
    private static final String KEY_CURRENT_PATTERN = "current_pattern";

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Position of the marked, bold row. A value of -1, or any value outside the list, marks no row
     * (see refreshList).
     */
    private int currentPattern = -1;
    private ListView listView;
    private TextView txtEmpty;
    private PatternsAdapter adapter;

    public static DialogRhythmPatterns newInstance() {
        return new DialogRhythmPatterns();
    }

    /**
     * DialogFragment has no dismiss listener of its own; this one is fired from onDismiss.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rhythmpatterns, null);

        currentPattern = getArguments().getInt(KEY_CURRENT_PATTERN, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setView(view);

        ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The title is the fixed caption plus ": " and the name of the rhythm the Player holds
        // now.
        TextView txtTitle = (TextView) view.findViewById(R.id.txtRhythmPatternsTitle);
        txtTitle.setText(getActivity().getString(R.string.dialog_rhythmpatterns_title)
                + ": " + Player.getInstance().getCurrentRhythm().Name);

        txtEmpty = (TextView) view.findViewById(R.id.txtRhythmPatternsEmpty);
        listView = (ListView) view.findViewById(R.id.listViewRhythmPatterns);
        adapter = new PatternsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectPattern(position);
            }
        });
        // This runs after the adapter and the click listener are set. Besides filling the list, it
        // marks the current row and shows the empty text when the rhythm has no patterns.
        refreshList();

        return builder.create();
    }

    private void selectPattern(int position) {
        Player pl = Player.getInstance();
        // The flag is true only for the length of this one call and is false again right after it.
        pl.IsFromDialogRhythmPatterns = true;
        pl.setCurrentRhythmPatternNumber(position);
        pl.IsFromDialogRhythmPatterns = false;
        // A pattern is chosen now, so a playlist entry made from this rhythm keeps its number
        // again and the rhythm screen refreshes on dismiss.
        pl.mIsDeletedRhythmPatternForPlaylist = false;
        dismiss();
    }

    /**
     * Only rows that are not default patterns show the delete icon that leads here. The marked
     * position is read back from the rhythm after the deletion instead of being kept, because the
     * preset list has changed under it.
     */
    private void deletePreset(int position) {
        Player pl = Player.getInstance();
        Rhythm rhythm = pl.getCurrentRhythm();
        // In a playlist the entry keeps its own notes and name once its pattern is gone.
        if (pl.IsFromPlaylist && position == rhythm.getCurrentPatternNumber()) {
            pl.mIsDeletedRhythmPatternForPlaylist = true;
        }
        pl.deletePreset(position);
        currentPattern = rhythm.getCurrentPatternNumber();
        refreshList();
    }

    /**
     * The adapter holds no copy, so notifyDataSetChanged is enough to show the changed list. The
     * bounds check keeps setItemChecked within the rows that exist: with currentPattern 3 and only
     * three rows left, the choices are cleared instead.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        if (currentPattern >= 0 && currentPattern < adapter.getCount()) {
            listView.setItemChecked(currentPattern, true);
        } else {
            listView.clearChoices();
        }
        txtEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismiss handling runs first, and then the caller's listener is called
        // if one was set.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Every call reads the pattern list of whatever rhythm the Player holds at that moment, so the
     * rows always reflect its current list.
     */
    private class PatternsAdapter extends BaseAdapter {

        private ArrayList<Preset> getPatterns() {
            return Player.getInstance().getCurrentRhythm().getArrayRhythmPatterns();
        }

        @Override
        public int getCount() {
            return getPatterns().size();
        }

        @Override
        public Object getItem(int position) {
            return getPatterns().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are the positions, which are the same numbers that selectPattern and
            // deletePreset pass to the Player.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so every field and listener below is set on each call and none is
            // left from a row drawn earlier.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_rhythmpatterns_item, parent, false);
            }
            Rhythm rhythm = Player.getInstance().getCurrentRhythm();
            Preset preset = getPatterns().get(position);

            TextView txtName = (TextView) view.findViewById(R.id.txtRhythmPatternName);
            txtName.setText(preset.Name);
            // Bold text and the activated state both mark the same row, the one at currentPattern.
            txtName.setTypeface(null, position == currentPattern ? Typeface.BOLD : Typeface.NORMAL);
            view.setActivated(position == currentPattern);

            ImageView imageViewDelete = (ImageView) view.findViewById(R.id.imageViewDeletePreset);
            // Built-in patterns and a constructor rhythm's base preset cannot be deleted.
            if (!rhythm.isDefaultPattern(position)) {
                imageViewDelete.setVisibility(View.VISIBLE);
                // The final position is captured, so the icon deletes the row this view shows now.
                imageViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePreset(position);
                    }
                });
            } else {
                imageViewDelete.setVisibility(View.GONE);
                // The listener is cleared so that a recycled view from a deletable row cannot
                // still delete through a hidden icon.
                imageViewDelete.setOnClickListener(null);
            }
            return view;
        }
    }
}
