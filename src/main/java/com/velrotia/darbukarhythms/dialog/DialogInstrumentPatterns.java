/*
 * Lists every pattern of one instrument in the current rhythm. On a tap it copies that pattern's
 * notes into the instrument, calls the Player's calculateOnline and dismisses. The instrument
 * number, and an optional pattern number, come from the arguments; newInstance sets neither, so
 * the caller must supply that Bundle. The marked row is found by comparing notes rather than
 * trusting the number. The inner adapter labels built-in patterns by name or number, and user
 * patterns by their own count. Dismissal is passed on to an optional outside listener from
 * onDismiss.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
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
import com.velrotia.darbukarhythms.player.Instrument;
import com.velrotia.darbukarhythms.player.Pattern;
import com.velrotia.darbukarhythms.player.Player;

import java.util.List;

/**
 * Lists the variations of one instrument of the current rhythm (built-in and the user's) and
 * makes the chosen one the instrument's notes.
 */
public class DialogInstrumentPatterns extends DialogFragment {
    private static final String KEY_INSTRUMENT_NUMBER = "instrument_number";
    private static final String KEY_CURRENT_PATTERN = "current_pattern";

    /**
     * Held only in memory, so a dialog rebuilt by the system has no listener until one is set
     * again.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    private Instrument instrument;
    private List<Pattern> patterns;
    /**
     * Index in patterns of the marked row, or -1 for none. It is set once in onCreateDialog and
     * read by the adapter for bold text and the activated state.
     */
    private int currentPattern = -1;

    public static DialogInstrumentPatterns newInstance() {
        return new DialogInstrumentPatterns();
    }

    /**
     * DialogFragment has no dismiss listener of its own; this one is fired from onDismiss.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_instrumentpatterns, null);

        Bundle args = getArguments();
        int instrumentNumber = args.getInt(KEY_INSTRUMENT_NUMBER);
        // The instrument comes from whatever rhythm the Player holds at the moment the dialog is
        // built.
        instrument = Player.getInstance().getCurrentRhythm().getInstrument(instrumentNumber);
        patterns = instrument.GetPatterns();
        // -1 is the default when no pattern number was passed; it fails the range check, so
        // findCurrentPattern goes straight to its scan.
        currentPattern = findCurrentPattern(args.getInt(KEY_CURRENT_PATTERN, -1));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setView(view);

        ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView txtTitle = (TextView) view.findViewById(R.id.txtInstrumentPatternsTitle);
        txtTitle.setText(getResources().getString(R.string.dialog_instrumentpatterns_title, instrument.GetName()));

        ListView listView = (ListView) view.findViewById(R.id.listViewInstrumentPatterns);
        listView.setAdapter(new PatternsAdapter());
        // This marks the row for the list's own choice state. The adapter separately uses
        // currentPattern for bold text and the activated state.
        if (currentPattern >= 0) {
            listView.setItemChecked(currentPattern, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectPattern(position);
            }
        });

        return builder.create();
    }

    /**
     * The instrument's notes may have been set without a pattern number, so the variation whose
     * notes are playing now is the one marked; with none, nothing is marked.
     */
    private int findCurrentPattern(int patternNumber) {
        String notes = instrument.getCurrentPatternNotes();
        // The given number wins only if it is in range and its notes still match. Example: if
        // patterns 1 and 3 hold the same notes and 3 was passed, row 3 is marked rather than row
        // 1.
        if (patternNumber >= 0 && patternNumber < patterns.size()
                && notes.equals(patterns.get(patternNumber).getNotes()))
            return patternNumber;
        // Otherwise the first pattern with equal notes is taken, so among duplicates the lowest
        // index is marked.
        for (int i = 0; i < patterns.size(); i++) {
            if (notes.equals(patterns.get(i).getNotes()))
                return i;
        }
        return -1;
    }

    private void selectPattern(int position) {
        // Only the notes are stored, not the pattern number, which is why findCurrentPattern has
        // to match by notes. calculateOnline runs after the change and before the dialog closes.
        instrument.setCurrentPatternNotes(patterns.get(position).getNotes());
        Player.getInstance().calculateOnline();
        getDialog().dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal handling runs first, then the outside listener, if one was
        // set.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private class PatternsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return patterns.size();
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled. Name, typeface, notes and activated state are all set on every
            // call, so nothing carries over from a row's earlier position.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_instrumentpatterns_item, parent, false);
            }
            Pattern pattern = patterns.get(position);

            // User variations are counted separately from the built-in ones.
            int userNumber = 0;
            // For rows [built-in, user, built-in, user], row 3 counts 2 user rows and shows user
            // item 2. Row 2 counts 1 and shows built-in item 2+1-1 = 2.
            for (int i = 0; i <= position; i++) {
                if (patterns.get(i).user_pattern)
                    userNumber++;
            }
            TextView txtName = (TextView) view.findViewById(R.id.txtInstrumentPatternName);
            if (pattern.user_pattern) {
                txtName.setText(getResources().getString(R.string.dialog_instrumentpatterns_useritem, userNumber));
            } else if (pattern.getName() != null && pattern.getName().length() > 0) {
                txtName.setText(pattern.getName());
            } else {
                txtName.setText(getResources().getString(R.string.dialog_instrumentpatterns_item, position + 1 - userNumber));
            }
            txtName.setTypeface(null, position == currentPattern ? Typeface.BOLD : Typeface.NORMAL);

            TextView txtNotes = (TextView) view.findViewById(R.id.txtInstrumentPatternNotes);
            txtNotes.setText(pattern.getNotes());
            view.setActivated(position == currentPattern);
            return view;
        }
    }
}
