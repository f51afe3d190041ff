/*
 * Binds venue rows for a list screen and handles taps on them. Ordinary venues show name, optional
 * address, distance in kilometres and people and like counts, while the three fixed venue ids get
 * an icon and fixed localized text instead of stats. Rows reuse inflated views through a
 * ViewHolder stored in the view tag. A tap stores the venue as the selected one in user
 * preferences, starts a message reload when the messages fragment exists, refreshes the pager
 * adapter, and then switches the pager to page 3.
 */
package com.dradaro.android.nearchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradaro.android.nearchat.MessagesVenueFragment;
import com.dradaro.android.nearchat.PagerActivity;
import com.dradaro.android.nearchat.R;
import com.dradaro.android.nearchat.bean.FoursquareVenue;
import com.dradaro.android.nearchat.bean.HardcodedVenue;
import com.dradaro.android.nearchat.bean.UserPreferences;
import com.dradaro.android.nearchat.task.GetMessagesVenueTask;
import com.dradaro.android.nearchat.task.base.DradaroAsyncTask;
import com.dradaro.android.nearchat.task.base.DradaroRequestIDs;
import com.dradaro.android.nearchat.utils.PrefsManager;

import java.text.NumberFormat;
import java.util.List;

public class VenueAdapter extends ArrayAdapter<FoursquareVenue> {

    private LayoutInflater mInflater;
    /**
     * Static, so every adapter shares it: each construction replaces it, and getView reads rows
     * from here rather than through the ArrayAdapter, so all instances show the list given most
     * recently.
     */
    private static List<FoursquareVenue> foursquareVenuesList;
    /**
     * One formatter shared by all instances; the constructor fixes it to exactly one fraction
     * digit.
     */
    private static NumberFormat df = NumberFormat.getNumberInstance();
    private Context context;

    /**
     * Localized texts for the fixed venues, cached statically from the first Context passed in.
     */
    private static String nameDradaroHQ = null;
    private static String messageDradaroHQ = null;
    private static String nameAllTheWorld = null;
    private static String messageAllTheWorld = null;
    private static String messageElse = null;

    public VenueAdapter(final Context context, int textViewResId, List<FoursquareVenue> lastFoursquareList) {
        super(context, textViewResId, lastFoursquareList);
        VenueAdapter.foursquareVenuesList = lastFoursquareList;
        this.context = context;

        // The five strings are loaded only on the first construction, and messageDradaroHQ being
        // null is the check for all of them.
        if (messageDradaroHQ == null) {
            nameDradaroHQ = context.getString(R.string.hardcoded_venue_dradaro_name);
            messageDradaroHQ = context.getString(R.string.hardcoded_venue_dradaro_desc);
            nameAllTheWorld = context.getString(R.string.hardcoded_venue_alltheworld_name);
            messageAllTheWorld = context.getString(R.string.hardcoded_venue_alltheworld_desc);
            messageElse = context.getString(R.string.hardcoded_venue_else);
        }

        // With one fraction digit fixed, 2000 metres prints as "2.0" rather than "2".
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder{
        TextView name;
        TextView address;
        TextView distance;
        TextView peopleHere;
        TextView likes;
        View alphaPeople;
        View alphaLikes;
        View dot;
        View statsPeople;
        View statsLikes;

        ImageView icon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows come from the shared static list, so position must be within that list.
        final FoursquareVenue venue = foursquareVenuesList.get(position);
        mInflater = LayoutInflater.from(context);
        ViewHolder holder;
        // A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
        // inflated and tagged.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_foursquare_venue, null);
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.peopleHere = (TextView) convertView.findViewById(R.id.peopleHere);
            holder.likes = (TextView) convertView.findViewById(R.id.likes);
            holder.alphaPeople = convertView.findViewById(R.id.alphaPeople);
            holder.alphaLikes = convertView.findViewById(R.id.alphaLikes);
            holder.dot = convertView.findViewById(R.id.dot);
            holder.statsPeople = convertView.findViewById(R.id.statsPeople);
            holder.statsLikes = convertView.findViewById(R.id.statsLikes);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The venue id must be non-null, since isHardcoded calls equals on it.
        if (!HardcodedVenue.isHardcoded(venue.id)){
            holder.icon.setVisibility(View.INVISIBLE);
            holder.name.setText(venue.name);
            // A null or empty address hides both the address and the separator dot.
            if (venue.address!=null && !venue.address.equals("")) {
                holder.address.setText(venue.address);
                holder.address.setVisibility(View.VISIBLE);
                holder.dot.setVisibility(View.VISIBLE);
            }else{
                holder.address.setVisibility(View.GONE);
                holder.dot.setVisibility(View.GONE);
            }
            // Distance is treated as metres: 1530 / 1000 = 1.53, which formats as "1.5 km" with
            // the one-digit limit.
            holder.distance.setText(df.format(venue.distance / 1000) + " km");
            holder.peopleHere.setText(venue.peopleHere + "");
            // A zero count shows the alpha overlay. peopleHere and likes must be non-null here,
            // because equals is called on them.
            if (venue.peopleHere.equals(0)) {
                holder.alphaPeople.setVisibility(View.VISIBLE);
            } else {
                holder.alphaPeople.setVisibility(View.INVISIBLE);
            }
            holder.likes.setText(venue.likes + "");
            if (venue.likes.equals(0)) {
                holder.alphaLikes.setVisibility(View.VISIBLE);
            } else {
                holder.alphaLikes.setVisibility(View.INVISIBLE);
            }
            // Stats are shown again because a recycled row may come from a fixed venue, whose
            // branch hides them.
            holder.statsPeople.setVisibility(View.VISIBLE);
            holder.statsLikes.setVisibility(View.VISIBLE);
        }else{
            holder.icon.setVisibility(View.VISIBLE);
            if (venue.id.equals(HardcodedVenue.ALLTHEWORLD_ID)){
                // The localized name is written back into the venue object, so a tap stores this
                // name as the selected venue name.
                venue.name = nameAllTheWorld;
                holder.name.setText(nameAllTheWorld);
                holder.address.setText(messageAllTheWorld);
                holder.icon.setImageResource(R.drawable.ic_action_globe);
            }else if (venue.id.equals(HardcodedVenue.DRADARO_HQ_ID)){
                venue.name = nameDradaroHQ;
                holder.name.setText(nameDradaroHQ);
                holder.address.setText(messageDradaroHQ);
                holder.icon.setImageResource(R.drawable.ic_action_dradaro);
            } else {
                holder.name.setText(venue.name);
                if (venue.address!=null){
                    holder.address.setText(venue.address);
                }else{
                    holder.address.setText(messageElse);
                }
                holder.icon.setImageResource(R.drawable.ic_action_star_10);
            }
            // Resets what the ordinary branch may have changed on a recycled row: the address is
            // shown, and the dot, distance and stats are hidden.
            holder.address.setVisibility(View.VISIBLE);
            holder.dot.setVisibility(View.GONE);
            holder.distance.setText("");
            holder.statsPeople.setVisibility(View.GONE);
            holder.statsLikes.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind so it captures this row's venue rather than one
        // from an earlier use of the view.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UserPreferences up = PrefsManager.getUserPreferences(context);
                // Preferences, message reload and pager refresh run only when the tapped venue
                // differs from the saved selection or none is saved.
                if (up.selectedVenueId == null || !up.selectedVenueId.equals(venue.id)) {
                    up.selectedVenueId = venue.id;
                    up.selectedVenueName = venue.name;


                    // The new selection is saved before the message task starts.
                    PrefsManager.saveUserPreferences(context, up);

                    // If no messages fragment instance exists, the tap only updates preferences
                    // and the pager.
                    if (MessagesVenueFragment.instance != null) {
                        GetMessagesVenueTask gmv = new GetMessagesVenueTask(MessagesVenueFragment.instance.getActivity(), MessagesVenueFragment.instance, DradaroRequestIDs.REQUEST_GET_MESSAGES_WITH_SCROLL);
                        gmv.executeOnExecutor(DradaroAsyncTask.THREAD_POOL_EXECUTOR);
                        MessagesVenueFragment.instance.changeLayoutToLoadingMessages();
                    }

                    PagerActivity.instance.pagerAdapter.notifyDataSetChanged();


                }

                // Runs on every tap, including a tap on the venue that is already selected.
                PagerActivity.instance.viewPager.setCurrentItem(3);
            }
        });
        return convertView;
    }

}
