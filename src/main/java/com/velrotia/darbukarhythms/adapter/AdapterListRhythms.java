/*
 * Fills a RecyclerView of rhythms. Each entry is a rhythm index that is resolved through the
 * Player singleton to show the rhythm's name, size, note icon, purchase state and selection state.
 * The row layout depends on the "pref_countcols_int" preference. Taps on a row's container reach
 * the ItemClickCallback with the adapter position, so setItemClickCallback must be called before
 * the list can be tapped. Binding the selected row also stores that row's icon view in the Player,
 * so the Player's reference follows whichever holder last bound the current rhythm.
 */
package com.velrotia.darbukarhythms.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.velrotia.darbukarhythms.customview.IconViewRhythm;
import com.velrotia.darbukarhythms.player.Player;
import com.velrotia.darbukarhythms.player.Rhythm;

public class AdapterListRhythms extends RecyclerView.Adapter <AdapterListRhythms.ItemHolder> {

    private LayoutInflater inflater;
    /**
     * Holds rhythm indexes, not list positions: the row at position p shows rhythm
     * mArrayRhytms[p], and getItemCount is this array's length.
     */
    private int[] mArrayRhytms;
    Context context;
    private Player pl;

    private ItemClickCallback itemClickCallback;

    public interface ItemClickCallback {
        void onItemClick(View view, int p);
    }

    public void setItemClickCallback (ItemClickCallback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    /**
     * clone() stores a separate copy, so later edits to the caller's array do not show up until
     * setListData is called again.
     */
    public void setListData(int[] listData) {
        mArrayRhytms = listData.clone();
    }

    public AdapterListRhythms(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        pl = Player.getInstance();
        mArrayRhytms = Player.getInstance().getMenuRhythmsArray();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The stored column count picks one of three row layouts (1, 2 or 3 columns), with 2 used
        // when the preference was never saved.
        int countCols = pl.sharedPreferences.getInt("pref_countcols_int", 2);
        switch (countCols) {
            case 1:
                view = inflater.inflate(R.layout.item_listrhythms_recyclerview_1col, parent, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.item_listrhythms_recyclerview_2col, parent, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.item_listrhythms_recyclerview_3col, parent, false);
                break;
        }

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        Rhythm rtmp;
        try{
            // If looking up the index throws, the row falls back to the current rhythm so it still
            // has data to show. The availability and selection checks below still use
            // mArrayRhytms[position], while the alpha check uses the fallback's Index.
            rtmp = pl.getRhythm(mArrayRhytms[position]);
        } catch (Exception ex) {
            rtmp = pl.getCurrentRhythm();
        }
        holder.textViewItemName.setText(rtmp.Name);
        holder.textViewRhythmCount.setText(String.valueOf(rtmp.mSizeCount));
        holder.textViewRhythmNote.setText(String.valueOf(rtmp.mSizeNote));

        // Unavailable rhythms get a distinct background and a visible monetization icon. Both
        // branches set the background and the icon visibility, so a recycled holder never keeps
        // the previous row's state.
        if (pl.isAvailableRhythm(mArrayRhytms[position])) {
            holder.container.setBackgroundColor(
                    context.getResources().getColor(android.R.color.transparent));
            holder.imageViewMonetization.setVisibility(View.INVISIBLE);
        } else {
            holder.container.setBackgroundColor(
                    context.getResources().getColor(R.color.colorListRhythmItemBackgroundNotPurchased));
            holder.imageViewMonetization.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, so the playing flag is cleared first. Otherwise a holder that once
        // showed the selected rhythm would keep animating after being rebound to another rhythm.
        holder.riv.setIsPlaying(false);

        // A row is highlighted only when it holds the current rhythm and playback did not come
        // from a playlist. This highlight overrides the background chosen just above, and it
        // publishes this holder's icon view to the Player so the Player can update it.
        if ((mArrayRhytms[position] == pl.getCurrentRhythm().Index
                && !pl.IsFromPlaylist)) {

            Log.d("!!!!!", "Рисуем ритм " + rtmp.Name
                    + " position = " + position
                    + " pl.getCurrentRhythm().Index = " + pl.getCurrentRhythm().Index
                    + " mArrayRhytms[position] = " + mArrayRhytms[position]);

            holder.container.setBackgroundColor(
                    context.getResources().getColor(R.color.colorListRhythmItemSelectedBackground));
            pl.iconViewRhythmInListRhythms = holder.riv;
            holder.riv.setIsPlaying(true);
        }

        // The else branch clears the image and hides it so a recycled holder does not keep the
        // constructor marker.
        if (rtmp.inConstructor) {
            holder.imageInConstructor.setImageResource(R.drawable.user);
            holder.imageInConstructor.setVisibility(View.VISIBLE);
        }
        else {
            holder.imageInConstructor.setImageResource(0);
            holder.imageInConstructor.setVisibility(View.GONE);
        }

        holder.riv.setRhythm(rtmp.Name, rtmp.mSizeCount, rtmp.CountNotes, true);
        holder.riv.setNotesForIcon(-1, rtmp.getMainNotesForIcon(), Player.getInstance().getNotesMode());

        // Unavailable rhythms are dimmed to 30% opacity. This also resets recycled holders to full
        // opacity when the rhythm is available.
        if (pl.isAvailableRhythm(rtmp.Index))
            holder.container.setAlpha(1.0f);
        else
            holder.container.setAlpha(0.3f);

    }

    @Override
    public int getItemCount() {
        return mArrayRhytms.length;
    }

    class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView textViewItemName;
        private TextView textViewRhythmCount;
        private TextView textViewRhythmNote;

        private ImageView imageViewMonetization;
        private IconViewRhythm riv;
        private View container;
        private ImageView imageInConstructor;

        public ItemHolder(View itemView) {
            super(itemView);
            textViewItemName        = (TextView) itemView.findViewById(R.id.mainactivity_gridview_item_name);
            textViewRhythmCount     = (TextView) itemView.findViewById(R.id.mainactivity_gridview_item_rhythmsizecount);
            textViewRhythmNote      = (TextView) itemView.findViewById(R.id.mainactivity_gridview_item_rhythmsizenote);
            imageViewMonetization   = (ImageView) itemView.findViewById(R.id.imageViewMonetization);
            riv = (IconViewRhythm)itemView.findViewById(R.id.iconViewMainRhythm);
            container = itemView.findViewById(R.id.mainactivity_gridview_mainlinearlayout);
            container.setOnClickListener(this);

            imageInConstructor  = (ImageView) itemView.findViewById(R.id.imageInConstructor);
        }

        @Override
        public void onClick(View v) {
            // Only taps on the row container are forwarded. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the item is being removed, and that value is
            // passed on to the callback unchanged.
            if (v.getId() == R.id.mainactivity_gridview_mainlinearlayout)
                itemClickCallback.onItemClick(v, getAdapterPosition());
        }

    }
}
