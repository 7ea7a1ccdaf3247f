/*
 * Builds a legend for one note line. It takes the symbol set for the given instrument index, or
 * the main line's set for any index outside the table, and always appends a rest. Each symbol
 * becomes one inflated row holding the symbol and its explanation. In drummers' notation the
 * symbol itself is shown; in dancers' notation a word resource replaces it where one exists. The
 * name, index and notation travel in the fragment arguments, so a rebuilt dialog shows the same
 * rows.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.other.Data;

/**
 * Explains the note symbols one instrument (or the main line) uses, in the notation the user
 * chose: words for dancers, letters for drummers.
 */
public class DialogLegend extends DialogFragment {
    private static final String KEY_INSTRUMENT_NAME = "instrument_name";
    private static final String KEY_INSTRUMENT_INDEX = "instrument_index";
    private static final String KEY_NOTES_MODE = "notes_mode";

    /**
     * The symbols each line may hold, as the note editor writes them; the main line is
     * Data.LEGENDMAIN.
     */
    private static final String SYMBOLS_MAIN = "DT";
    /**
     * Indexed by instrument index, so entries must stay in the order of the indexes callers pass.
     * getExplanation compares the same index against Data.VOICE.
     */
    private static final String[] SYMBOLS_INSTRUMENTS = {
            "DTKtkBdsp",   // darbuka
            "DTKtkB",      // dohola
            "DTKtkB",      // bendir
            "DTtkBds",     // riq
            "TKtksp",      // cymbals
            "X",           // claps
            "DT",          // voice
            "i1234567890"  // instructor
    };
    /**
     * Appended to every symbol set, so each legend ends with a rest row. getExplanation matches
     * the rest by this same constant.
     */
    private static final char REST = '-';

    public static DialogLegend newInstance(String instrumentName, int instrumentIndex, int notesMode) {
        DialogLegend d = new DialogLegend();
        Bundle args = new Bundle();
        args.putString(KEY_INSTRUMENT_NAME, instrumentName);
        args.putInt(KEY_INSTRUMENT_INDEX, instrumentIndex);
        args.putInt(KEY_NOTES_MODE, notesMode);
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_legend, null);

        Bundle args = getArguments();
        String instrumentName = args.getString(KEY_INSTRUMENT_NAME);
        // These defaults apply only when a key is missing: the main line and dancers' notation.
        int instrumentIndex = args.getInt(KEY_INSTRUMENT_INDEX, Data.LEGENDMAIN);
        int notesMode = args.getInt(KEY_NOTES_MODE, Data.NOTESMODE_DANCERS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setView(view);

        ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView txtTitle = (TextView) view.findViewById(R.id.txtLegendTitle);
        txtTitle.setText(getResources().getString(R.string.dialog_legend_title, instrumentName));

        TextView txtNotesMode = (TextView) view.findViewById(R.id.txtLegendNotesMode);
        txtNotesMode.setText(notesMode == Data.NOTESMODE_DRUMMERS
                ? R.string.dialog_legend_mode_drummers : R.string.dialog_legend_mode_dancers);

        // For index 5, the claps entry, the string becomes "X-": a clap row, then a rest row.
        String symbols = getSymbols(instrumentIndex) + REST;
        LinearLayout container = (LinearLayout) view.findViewById(R.id.linearLayoutLegendItems);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < symbols.length(); i++) {
            char symbol = symbols.charAt(i);
            // Inflating with the container as parent, but without attaching, gives the row the
            // container's layout params. addView then attaches it.
            View item = inflater.inflate(R.layout.dialog_legend_item, container, false);
            TextView txtSymbol = (TextView) item.findViewById(R.id.txtLegendSymbol);
            txtSymbol.setText(notesMode == Data.NOTESMODE_DRUMMERS
                    ? String.valueOf(symbol) : getDancersWord(symbol));
            TextView txtExplanation = (TextView) item.findViewById(R.id.txtLegendExplanation);
            txtExplanation.setText(getExplanation(symbol, instrumentIndex));
            container.addView(item);
        }

        return builder.create();
    }

    /**
     * Any index outside the array, whether negative or too large, falls back to the main line's
     * symbols.
     */
    private static String getSymbols(int instrumentIndex) {
        if (instrumentIndex >= 0 && instrumentIndex < SYMBOLS_INSTRUMENTS.length)
            return SYMBOLS_INSTRUMENTS[instrumentIndex];
        return SYMBOLS_MAIN;
    }

    /**
     * Each letter, plus 'i' and '0', maps to a word resource. '0' gets a word, while the digits 1
     * to 9 do not.
     */
    private String getDancersWord(char symbol) {
        int res;
        switch (symbol) {
            case 'D': res = R.string.legend_word_dum; break;
            case 'T': res = R.string.legend_word_tek; break;
            case 'K': res = R.string.legend_word_kabig; break;
            case 't': res = R.string.legend_word_te; break;
            case 'k': res = R.string.legend_word_ka; break;
            case 'B': res = R.string.legend_word_bek; break;
            case 'd': res = R.string.legend_word_roll; break;
            case 's': res = R.string.legend_word_slap; break;
            case 'p': res = R.string.legend_word_pa; break;
            case 'X': res = R.string.legend_word_clap; break;
            case 'i': res = R.string.legend_word_and; break;
            case '0': res = R.string.legend_word_ten; break;
            default:
                // Counts 1..9 and the rest are written the same in both notations.
                return String.valueOf(symbol);
        }
        return getResources().getString(res);
    }

    private String getExplanation(char symbol, int instrumentIndex) {
        int res;
        switch (symbol) {
            case 'D':
                // Only D and T depend on the instrument: on the Data.VOICE line they get
                // voice-specific explanations.
                res = instrumentIndex == Data.VOICE ? R.string.legend_explain_voice_dum : R.string.legend_explain_dum;
                break;
            case 'T':
                res = instrumentIndex == Data.VOICE ? R.string.legend_explain_voice_tek : R.string.legend_explain_tek;
                break;
            case 'K': res = R.string.legend_explain_kabig; break;
            case 't': res = R.string.legend_explain_te; break;
            case 'k': res = R.string.legend_explain_ka; break;
            case 'B': res = R.string.legend_explain_bek; break;
            case 'd': res = R.string.legend_explain_roll; break;
            case 's': res = R.string.legend_explain_slap; break;
            case 'p': res = R.string.legend_explain_pa; break;
            case 'X': res = R.string.legend_explain_clap; break;
            case 'i': res = R.string.legend_explain_and; break;
            case '0': res = R.string.legend_explain_ten; break;
            case REST: res = R.string.legend_explain_rest; break;
            // Within these symbol tables, only the digits 1 to 9 reach this default and get the
            // general count explanation.
            default: res = R.string.legend_explain_count; break;
        }
        return getResources().getString(res);
    }
}
