/*
 * Lists NotiModel entries as notifications, each with a name, a photo that shimmers until Picasso
 * loads it, and a background that marks unseen entries. Tapping a row opens ProfileActivity. The
 * like button calls AppHandler.acceptRequest and swaps the remove button for a chat button, while
 * the remove button calls AppHandler.removeRequest at once. The user id, user name and web link
 * come from the GeneralData preferences and are read before any click can use them.
 */
package com.elvarel.cupid.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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

public class NotiAdapter extends RecyclerView.Adapter<NotiAdapter.Holder> {
    private final ArrayList<NotiModel> data;
    final SharedPreferences sharedPreferences;
    private final Activity activity;
    private final LayoutInflater mInflater;
   /**
    * Sender name passed to acceptRequest; null when no userName preference is stored.
    */
   final String currentUserName;
    String web_link;

    public class Holder extends RecyclerView.ViewHolder {

        final ShimmerFrameLayout container;
        final CircleImageView iv;
        final TextView tv_name;
        final Button bt_like, bt_remove, bt_chat;
        final CardView cardView;

        public Holder(View view) {
            super(view);
            container = view.findViewById(R.id.shimmer_view_container);
            iv = view.findViewById(R.id.iv_profile);
            tv_name = view.findViewById(R.id.tv_name);
            bt_like = view.findViewById(R.id.bt_like);
            bt_remove = view.findViewById(R.id.bt_remove);
            bt_chat = view.findViewById(R.id.bt_chat);
            cardView = view.findViewById(R.id.noti_card);

            // Captured once when the holder is created and shared by the like and remove handlers.
            final String userId = sharedPreferences.getString("userId", null);

            view.setOnClickListener(clicked -> {
                // Clears the unseen highlight on screen right away; onBindViewHolder recolours the
                // card from getSeen when the row is bound again.
                cardView.setBackgroundColor(Color.WHITE);
                NotiModel model = data.get(getAdapterPosition());
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("userid", model.getActive_id());
                // Passes check 2, where EngageAdapter's rows pass 1.
                intent.putExtra("check", 2);
                activity.startActivity(intent);
            });

            // Accepting updates only this holder's views: red like text, the chat button shown
            // with the fade-scale animation, and the remove button hidden. The list data is
            // unchanged, so a rebind restores the unaccepted look.
            bt_like.setOnClickListener(clicked -> {
                NotiModel model = data.get(getAdapterPosition());
              bt_like.setTextColor(Color.RED);
                AppHandler.acceptRequest(model.getActive_id(), userId, model.getToken(),web_link,currentUserName);
                bt_chat.setVisibility(View.VISIBLE);
                bt_chat.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flade_scale_animation));
                bt_remove.setVisibility(View.GONE);
            });

            bt_remove.setOnClickListener(clicked -> {
                NotiModel model = data.get(getAdapterPosition());
                // Sent without a confirmation dialog; the grey text is the only sign on the row,
                // and the next bind resets it to black.
                AppHandler.removeRequest(model.getActive_id(), userId, web_link);
                bt_remove.setTextColor(Color.GRAY);
            });


            bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

    public NotiAdapter(Activity activity, ArrayList<NotiModel> data) {
        this.data = data;
        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        sharedPreferences = activity.getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        currentUserName = sharedPreferences.getString("userName", null);
        web_link=sharedPreferences.getString("webLink","");

        MDetect.INSTANCE.init(activity);

    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_list_noti, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        try {

            NotiModel model = data.get(position);
            holder.tv_name.setText(AppHandler.setMyanmar(model.getActive_name()));
            // Chat is hidden and remove shown on every bind, undoing what an accept on this holder
            // changed.
            holder.bt_chat.setVisibility(View.GONE);
            holder.bt_remove.setVisibility(View.VISIBLE);

            // Unseen notifications get a highlighted background
            if (model.getSeen() == 1) {
                holder.cardView.setBackgroundColor(Color.WHITE);
            } else {
                holder.cardView.setBackgroundColor(Color.parseColor("#E7F3FF"));
            }
            // Button colours are reset for the same reason, clearing red from a like tap and grey
            // from a remove tap.
            holder.bt_like.setTextColor(Color.WHITE);
            holder.bt_remove.setTextColor(Color.BLACK);
            // Each callback ends the shimmer, so the row stops animating whether the photo or the
            // error icon ends up shown.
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


    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is reused only for a row at the same
        // position.
        return position;
    }

}
