/*
 * Binds a list of Category objects to catalogue cards in a RecyclerView. Each card shows the name,
 * an optional teacher line and a preview image fetched with Glide, sized from the display metrics
 * passed in. Each newly created view holder fires the OnPreparedListener, and each bind copies the
 * category's id, subscriptions, description, teacher id and position into the holder. Tapping the
 * teacher name forwards to the hosting MainActivity.
 */
package com.velrotia.darbukarhythms.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotia.darbukarhythms.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class Data_Adapter_Cat_List extends RecyclerView.Adapter<Data_Adapter_Cat_List.ViewHolder> {
    private final ArrayList<Category> categories;
    /**
     * Must be set through setOnPreparedListener before the RecyclerView creates its first holder,
     * since onCreateViewHolder calls it with no null check.
     */
    OnPreparedListener listener;
    private DisplayMetrics displayMetrics;
    /**
     * Holds the most recently inflated item view and is replaced on every onCreateViewHolder;
     * getView returns it.
     */
    View view;
    /**
     * Cast to MainActivity on teacher taps, so the adapter must be built with that activity.
     */
    Context context;


    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.listener = onPreparedListener;
    }

    // Created the Interface:
    public interface OnPreparedListener {
        void onPrepare();
    }


    /**
     * Keeps the caller's list by reference, so changes to it are seen on the next bind once the
     * adapter is notified.
     */
    public Data_Adapter_Cat_List(Context context, ArrayList<Category> categories, DisplayMetrics displayMetrics) {
        this.context = context;
        this.categories = categories;
        this.displayMetrics=displayMetrics;
    }

    public View getView(){
        return view;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        // Fires once per created holder, not per bind, so recycled holders do not trigger it
        // again.
        listener.onPrepare();

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The description is hidden on every bind, including recycled cards.
        holder.cat_descr.setVisibility(View.GONE);
        Category category = categories.get(position);
        holder.bought = category.isBought();
        holder.nameView.setText(category.getName());
        // getTeacher() must not return null here, or equals throws. An empty string hides the
        // teacher view, which a recycled holder may have shown.
        if (!category.getTeacher().equals("")) {
            holder.teacher.setVisibility(View.VISIBLE);
            holder.teacher.setText(category.getTeacher());
        } else
            holder.teacher.setVisibility(View.GONE);
        holder.cat_name=category.getName();


        // Image width is the screen width minus 30 px, and height is that width divided by 1.77.
        // Example: 1080 px gives 1050 x 593, since 1050 / 1.77 = 593.2 and intValue truncates it.
        int desiredWidth = displayMetrics.widthPixels-30;
        Double desiredWidthDouble=Double.valueOf(desiredWidth);
        desiredWidthDouble=desiredWidthDouble/1.77;
        int desiredHeight = desiredWidthDouble.intValue();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(desiredWidth, desiredHeight);
        holder.catalog_im.setLayoutParams(layoutParams);
        // Used only if the main request fails, so a missing preview falls back to the placeholder
        // drawable.
        RequestBuilder errorRequest = Glide.with(context).load(R.drawable.placeholder);

        // Disk caching is turned off, so Glide keeps no disk copy of previews; the placeholder
        // shows while loading.
        RequestOptions rq=new RequestOptions();
        rq
                .fitCenter()

                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));


        Glide.with(context)
                .load(API_String.api_str + "Catalogs/preview/" +category.getId())
                .error(errorRequest)
                .apply(rq.placeholder(R.drawable.placeholder))
                .into(holder.catalog_im);

        // The holder fields are overwritten on each bind, so a recycled holder carries only the
        // current category's data.
        holder.id = category.getId();

        holder.subscriptions = category.getSubscriptions();
        holder.description = category.getDescription();
        holder.teacherID = category.getTeacherID();


        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView teacher;
        final ImageView catalog_im;
         final TextView cat_descr;





        ArrayList<Subscription> subscriptions;
        String description;
        boolean bought;
        int position;
        int id;
        int teacherID;
        String cat_name;


        ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            teacher = (TextView) view.findViewById(R.id.teacher);
            // teacherID is read at click time, so the tap sends the id of whichever category was
            // bound last.
            teacher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)context).onTextClick(teacherID,teacher.getText(),context);
                }
            });
            catalog_im=view.findViewById(R.id.image);
            cat_descr=view.findViewById(R.id.cat_description);



        }

    }
}
