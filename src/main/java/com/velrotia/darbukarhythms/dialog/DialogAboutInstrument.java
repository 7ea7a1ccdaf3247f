/*
 * Shows an AlertDialog describing one instrument of the current rhythm. The instrument is chosen
 * by the number newInstance stores in the fragment arguments. onCreateDialog fills in the names,
 * wraps the HTML description in MyLeadingMarginSpan2 so it flows beside the instrument image, and
 * opens DialogFullScreenImage when that image is tapped. currentInstrument is assigned in
 * onCreateDialog and then read by getInstrumentDescriptionString and the image click handler, so
 * both depend on onCreateDialog having run first.
 */
package com.velrotia.darbukarhythms.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.MyLeadingMarginSpan2;
import com.velrotia.darbukarhythms.other.Data;
import com.velrotia.darbukarhythms.player.Instrument;
import com.velrotia.darbukarhythms.player.Player;

public class DialogAboutInstrument extends DialogFragment {
    private static final String TAG_INSTRUMENTNUMBER = "TAG_INSTRUMENTNUMBER";
    
    Instrument currentInstrument;
    
	/**
	 * Keeping the number in the arguments Bundle, rather than a field, keeps it available when the
	 * framework recreates the fragment.
	 */
	public static DialogAboutInstrument newInstance(int instrumentNumber) {
		DialogAboutInstrument d = new DialogAboutInstrument();
        Bundle args = new Bundle();
        args.putInt(TAG_INSTRUMENTNUMBER, instrumentNumber);
        d.setArguments(args);
        return d;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_aboutinstrument_sfx, null);

		int instrumentNumber = getArguments().getInt(TAG_INSTRUMENTNUMBER);
		currentInstrument = Player.getInstance().getCurrentRhythm().getInstrument(instrumentNumber);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		builder.setView(view);

		ImageView imageViewClose = (ImageView) view.findViewById(R.id.imageViewClose);
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		TextView txtInstrumentName = (TextView)view.findViewById(R.id.txtInstrumentName);
		txtInstrumentName.setText(currentInstrument.GetName());

		TextView txtInstrumentSecondName = (TextView)view.findViewById(R.id.txtInstrumentSecondNames);
		txtInstrumentSecondName.setText(getResources()
				.getString(currentInstrument.ResIDSecondNames));

		Spanned s = Html.fromHtml(getInstrumentDescriptionString());
		
		DisplayMetrics dm = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
	    // The margin is 125 dp converted to pixels plus 10 px of padding. For example, a density
	    // of 2.0 gives 250 + 10 = 260 px.
	    int iconDimension = (int)(dm.density * 125);
	    int pad = 10;
	    iconDimension += pad;
	    
	    ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setImageResource(currentInstrument.ForInstrumentActivityImage);
	    SpannableString ss = new SpannableString(s);

			// The span covers the whole text with flags 0 and indents the first 8 lines by
			// iconDimension, so the text runs beside the icon's column.
			ss.setSpan(
					new MyLeadingMarginSpan2(
							8,//numberOfLinesToIndent,
							iconDimension ),//marginInPixels),
					0, ss.length(), 0);

	    TextView mtv = (TextView)view.findViewById(R.id.message_view);

        mtv.setText(ss);
        mtv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		icon.setOnClickListener(new View.OnClickListener() {

		// запуск диалогового окна с большой картинкой и легендой
			@Override
			public void onClick(View view) {
				DialogFullScreenImage d = DialogFullScreenImage.newInstance(
						currentInstrument.FullImage, currentInstrument.GetName());
				d.show(getActivity().getFragmentManager(),
						"dialogfullscreenimage");
			}
		});

		return builder.create();

	}
	
	private String getInstrumentDescriptionString() {
		// The description resource is placed between Data.HTMLPARTSTART and Data.HTMLPARTEND
		// before Html.fromHtml parses it in onCreateDialog.
		return Data.HTMLPARTSTART + getResources().getString(currentInstrument.ResIDDescription) + Data.HTMLPARTEND;
	}
}
