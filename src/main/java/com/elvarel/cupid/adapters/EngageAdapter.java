/*
 * Lists NotiModel entries in a RecyclerView, each row showing a name and a circular photo that
 * shimmers until Picasso finishes loading it. Tapping a row opens ProfileActivity, and the chat
 * button opens ChattingActivity with the entry's id, image, name and token. The remove button asks
 * for confirmation before calling AppHandler.removeFriend. The adapter, its holders and its filter
 * all share the one data list passed to the constructor: XFilter searches a copy taken when
 * getFilter is first called and rewrites the shared list in place when it publishes results.
 */
package com.elvarel.cupid.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.ChattingActivity;
import com.elvarel.cupid.ProfileActivity;
import com.elvarel.cupid.R;
import com.elvarel.cupid.app.AppHandler;
import com.elvarel.cupid.models.NotiModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import me.myatminsoe.mdetect.MDetect;

public class EngageAdapter extends RecyclerView.Adapter<EngageAdapter.Holder> implements Filterable {
    /**
     * Same list object the caller passed in, not a copy, so filtering changes what the caller's
     * list holds too.
     */
    private final ArrayList<NotiModel> data;
    final SharedPreferences sharedPreferences;
    private final Activity activity;
    private final LayoutInflater mInflater;
    /**
     * Created lazily by getFilter and then reused, so its snapshot of the rows is fixed at that
     * first call.
     */
    private XFilter xFilter;
    /**
     * Read once in the constructor and empty when the preference is unset; handed to
     * AppHandler.removeFriend on every confirmed removal.
     */
    String web_link;


    public class Holder extends RecyclerView.ViewHolder {
        final ShimmerFrameLayout container;
        final CircleImageView iv;
        final TextView tv_name;
        final Button bt_remove;
        Button bt_chat;

        public Holder(View view) {
            super(view);
            container = view.findViewById(R.id.shimmer_view_container);
            iv = view.findViewById(R.id.iv_profile);
            tv_name = view.findViewById(R.id.tv_name);
            bt_remove = view.findViewById(R.id.bt_remove);
            bt_chat = view.findViewById(R.id.bt_chat);

            // Read once when the holder is created, so every remove on this row uses the user id
            // stored at that moment, or null if none was stored.
            String userId = sharedPreferences.getString("userId", null);

            view.setOnClickListener(clicked -> {
                // A row that is being removed or is not yet laid out reports NO_POSITION (-1),
                // which would make data.get throw.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                NotiModel model = data.get(getAdapterPosition());

                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("userid", model.getActive_id());
                intent.putExtra("check", 1);
                activity.startActivity(intent);
            });

            bt_remove.setOnClickListener(clicked -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                NotiModel model = data.get(getAdapterPosition());
                confirmRemoveFromFriend(model.getActive_id(), userId);
                // Greyed as soon as the dialog opens, whatever the answer; onBindViewHolder sets
                // it back to white when the row is bound again.
                bt_remove.setTextColor(Color.GRAY);

            });

            bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    NotiModel model = data.get(getAdapterPosition());
                    Intent intent = new Intent(activity, ChattingActivity.class);
                    intent.putExtra("fId", model.getActive_id());
                    intent.putExtra("fImage", model.getActive_image());
                    intent.putExtra("fName", model.getActive_name());
                    intent.putExtra("token", model.getToken());
                    activity.startActivity(intent);
                }
            });


        }
    }

    public EngageAdapter(Activity activity, ArrayList<NotiModel> data) {
        this.data = data;
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        sharedPreferences = activity.getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        web_link=sharedPreferences.getString("webLink","");

        MDetect.INSTANCE.init(activity);

    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_list_engage, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        try {

            NotiModel model = data.get(position);
            holder.tv_name.setText(AppHandler.setMyanmar(model.getActive_name()));
            // Clears the grey left on this holder by an earlier remove tap.
            holder.bt_remove.setTextColor(Color.WHITE);
            // Both callbacks end the shimmer, so the placeholder animation stops whether the photo
            // loads or the error icon is shown.
            Picasso.get().load(model.getActive_image()).centerInside().fit().
                    error(R.drawable.ic_baseline_account_circle_24).
                    into(holder.iv, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.container.stopShimmer();
                            holder.container.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.container.stopShimmer();
                            holder.container.hideShimmer();
                        }
                    });

        } catch (Exception ex) {
            // An empty image link throws: the row shows the fallback icon and its shimmer stops.
            AppHandler.setNoPhoto(holder.iv);
            holder.container.stopShimmer();
            holder.container.hideShimmer();
        }
    }


    /**
     * Builds a Yes/No dialog in which only Yes sends the removal, using the ids captured by the
     * holder and the stored web_link, then shows a toast. Nothing here changes data, so the row
     * stays in the list.
     */
    private void confirmRemoveFromFriend(String userid, String ownid) {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("Remove");
        dialog.setIcon(R.mipmap.cupidmainicon);
        dialog.setMessage("Do you really want to remove?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppHandler.removeFriend(userid, ownid, web_link);
                Toast.makeText(activity, "removed", Toast.LENGTH_SHORT).show();

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public Filter getFilter() {
        if (xFilter == null) {
            xFilter = new XFilter(this.data);
        }

        return xFilter;
    }

    public class XFilter extends Filter {
        private final ArrayList<NotiModel> o_data;

        private XFilter(ArrayList<NotiModel> items) {
            // Copies the rows at construction, so clearing the shared list in publishResults does
            // not erase the source that every later search filters from.
            this.o_data = new ArrayList<>(items);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Built anew for each pass, as a later pass may run while this one is being published.
            final ArrayList<NotiModel> f_data = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // An empty constraint restores every row of the snapshot.
            if (constraint.length() == 0) {
                f_data.addAll(o_data);
            } else {
                // The query is lowercased and trimmed while names are only lowercased, so a search
                // for " Ann " becomes "ann" and matches a name such as "Hannah".
                final String query = constraint.toString().toLowerCase().trim();

                for (int i = 0; i < o_data.size(); i++) {
                    if (o_data.get(i).getActive_name().toLowerCase().contains(query)) {
                        f_data.add(o_data.get(i));
                    }
                }
            }
            results.values = f_data;
            results.count = f_data.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the shared list is emptied and refilled in place rather than
            // replaced, because data is final and is the same object the caller holds.
            data.clear();
            data.addAll((ArrayList<NotiModel>) results.values);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView reuses a
        // holder only for a row at the same position.
        return position;
    }

}
