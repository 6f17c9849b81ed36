/*
 * Shows one RecyclerView list that mixes native ads, user message bubbles and like or accept
 * notifications. getItemViewType gives 0 for every UnifiedNativeAd and otherwise the
 * MainUserModel's own type. onCreateViewHolder turns 0 into the ad layout, 1 into the message
 * layout and any other value into the notification layout. onBindViewHolder repeats the same test
 * to cast the holder, so the three methods must stay in step. The web link, user id and user name
 * are read once from the "GeneralData" preferences, and the click handlers share them to send
 * requests or open the profile and chat screens.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.$Http;
import com.elvarel.cupid.ChattingActivity;
import com.elvarel.cupid.ProfileActivity;
import com.elvarel.cupid.R;
import com.elvarel.cupid.app.AppHandler;
import com.elvarel.cupid.models.MainUserModel;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import me.myatminsoe.mdetect.MDetect;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Each entry must be a UnifiedNativeAd or a MainUserModel, because anything else fails the
     * cast in getItemViewType and onBindViewHolder.
     */
    private final List<Object> recyclerViewItems;
    private final Activity context;
    SharedPreferences sharedPreferences;
    String currentUserId;
    String currentUserName;
    /**
     * Request paths such as "report.php" are joined to this value with no separator added, so the
     * stored link has to end where a file name can follow.
     */
    String web_link;
    private Callback callback;

    public RecyclerViewAdapter(Activity context, List<Object> recyclerViewItems, Callback callback) {
        this.context = context;
        this.recyclerViewItems = recyclerViewItems;
        this.callback = callback;
        // These values are read only here, so later changes to the preferences are not seen until
        // a new adapter is built. A missing "userName" gives null, while a missing "webLink" or
        // "userId" gives an empty string.
        sharedPreferences = context.getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        web_link = sharedPreferences.getString("webLink","");
        currentUserId = sharedPreferences.getString("userId","");
        currentUserName = sharedPreferences.getString("userName",null);
        MDetect.INSTANCE.init(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The numbers match getItemViewType, so types 2, 3 and any unexpected value all get the
        // notification layout and CupidNotiViewHolder.
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_unified, parent, false);
            return new UnifiedNativeAdViewHolder(view);

        } else  if (viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_user, parent, false);
            return new MenuItemViewHolder(view);
        }
        else  {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cupid_noti, parent, false);
            return new CupidNotiViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a MainUserModel whose getType() returns 3 yields 3, which
        // onCreateViewHolder sends to the notification layout.
        return (recyclerViewItems.get(position) instanceof UnifiedNativeAd)
                ? 0
                : ((MainUserModel) recyclerViewItems.get(position)).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // This is the same instanceof test as in getItemViewType, so the cast to
        // UnifiedNativeAdViewHolder matches the holder created for type 0.
        if(recyclerViewItems.get(position) instanceof UnifiedNativeAd) {
            UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) recyclerViewItems.get(position);
            populateNativeAdView(unifiedNativeAd, ((UnifiedNativeAdViewHolder) holder).getAdView());
        } else {

            MainUserModel model = (MainUserModel) recyclerViewItems.get(position);
            if(model.getType() == 1) {
             final MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;
             // A fresh animation is attached on every bind, so the bubble animates again each time
             // a recycled row comes into view.
             Animation animation = AnimationUtils.loadAnimation(context,R.anim.flade_scale_animation);
             menuItemViewHolder.cupidMsgContainer.setAnimation(animation);

             menuItemViewHolder.tv_name.setText(AppHandler.setMyanmar(model.getName()));
             menuItemViewHolder.tv_bio.setText(AppHandler.setMyanmar(model.getBio()));

                // The photo and its card are hidden first and shown again only for a non-empty
                // URL, so a recycled holder does not keep an earlier row's image. A null URL would
                // throw in equals, so the model has to supply an empty string instead.
                menuItemViewHolder.iv.setVisibility(View.GONE);
                menuItemViewHolder.cardView.setVisibility(View.GONE);
                if (!model.getImageUrl().equals("")) {
                    menuItemViewHolder.iv.setVisibility(View.VISIBLE);
                    menuItemViewHolder.cardView.setVisibility(View.VISIBLE);
                    AppHandler.setPhotoFromRealUrl(model.getImageUrl(), menuItemViewHolder.iv);
                }

                // An empty user id marks an entry with no sender, so the name and the report
                // button are hidden. Both branches set visibility because the holder may have come
                // from a row of the other kind.
                if(model.getUserId().equals("")) {
                  menuItemViewHolder.bt_report.setVisibility(View.GONE);
                  menuItemViewHolder.tv_name.setVisibility(View.GONE);
                } else {
                    menuItemViewHolder.bt_report.setVisibility(View.VISIBLE);
                    menuItemViewHolder.tv_name.setVisibility(View.VISIBLE);
                }
            } else if(model.getType() == 2) {
                CupidNotiViewHolder cupidNotiViewHolder = (CupidNotiViewHolder) holder;
                // Type 2 is a pending like: chat is hidden and remove is shown. The like text is
                // reset to white because a tap on like turns it red on this same holder.
                cupidNotiViewHolder.bt_chat.setVisibility(View.GONE);
                cupidNotiViewHolder.bt_remove.setVisibility(View.VISIBLE);
                cupidNotiViewHolder.bt_like.setTextColor(Color.WHITE);

                String noti_msg = "Hey, " + model.getName()+ " liked you. Will you accept the request?";
                cupidNotiViewHolder.tv_msg.setText(noti_msg);
                cupidNotiViewHolder.tv_name.setText(model.getName());

                // Without a URL the photo goes back to the fallback icon, so a recycled holder
                // drops the image it last showed.
                if(!model.getImageUrl().equals("")) {
                    AppHandler.setPhotoFromRealUrl(model.getImageUrl(),cupidNotiViewHolder.iv);
                } else {
                    AppHandler.setNoPhoto(cupidNotiViewHolder.iv);
                }

            } else if(model.getType() == 3) {
                // Type 3 is an accepted request, so only the chat button stays visible and both
                // like and remove are hidden.
                CupidNotiViewHolder cupidNotiViewHolder = (CupidNotiViewHolder) holder;
                Animation animation = AnimationUtils.loadAnimation(context,R.anim.flade_scale_animation);
                cupidNotiViewHolder.cupidNotiContainer.setAnimation(animation);

                cupidNotiViewHolder.bt_chat.setVisibility(View.VISIBLE);
                cupidNotiViewHolder.bt_remove.setVisibility(View.GONE);
                cupidNotiViewHolder.bt_like.setVisibility(View.GONE);
                String noti_msg = "Hey, " + model.getName()+ " accepted your request. You can say Hi to "+model.getName();
                cupidNotiViewHolder.tv_msg.setText(noti_msg);
                cupidNotiViewHolder.tv_name.setText(model.getName());

                if(!model.getImageUrl().equals("")) {
                    AppHandler.setPhotoFromRealUrl(model.getImageUrl(),cupidNotiViewHolder.iv);
                } else {
                    AppHandler.setNoPhoto(cupidNotiViewHolder.iv);
                }
            }
        }
    }

    /**
     * Optional assets that come back null are made INVISIBLE rather than GONE, so the ad keeps its
     * layout space. Headline, body and call-to-action are set with no null check.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The rating is read as a Double and converted with floatValue for the RatingBar.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        }

        // Registers the populated view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public int getItemCount() {
        // The count includes the ad entries, so positions index the mixed list directly.
        return recyclerViewItems.size();
    }

    /**
     * Binds type 1 entries. Every listener looks up its entry through getAdapterPosition when
     * clicked, so it acts on the row's current item and not the one it was first bound to.
     */
    public class MenuItemViewHolder extends  RecyclerView.ViewHolder {

        RelativeLayout cupidMsgContainer;
        final ImageView iv;
        final CardView cardView;
        final TextView tv_name;
        final TextView tv_bio;
        final Button bt_report;

        public MenuItemViewHolder(@NonNull final View itemView) {
            super(itemView);
            cupidMsgContainer = itemView.findViewById(R.id.bubble_layout_part);
            iv = itemView.findViewById(R.id.iv_main);
            cardView = itemView.findViewById(R.id.iv_card);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_bio = itemView.findViewById(R.id.tv_bio);
            bt_report = itemView.findViewById(R.id.bt_report);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());
                    // A tap on the first row (position 0) opens nothing. Other rows open
                    // ProfileActivity with the entry's user id and a "check" extra of 5.
                    if(getAdapterPosition() != 0) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("userid", uModel.getUserId());
                        intent.putExtra("check", 5);
                        context.startActivity(intent);
                    }
                }
            });

            bt_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());
                    // This sends the report for the entry's user id. The result is shown only as a
                    // toast from reportTheUser.
                    reportTheUser(uModel.getUserId());
                }
            });
        }
    }

    /**
     * Serves both type 2 and type 3 entries, and onBindViewHolder sets which buttons each one
     * shows.
     */
    public class CupidNotiViewHolder extends  RecyclerView.ViewHolder {
        TextView tv_name;
        TextView tv_msg;
        ImageView iv;
        Button bt_like;
        Button bt_remove;
        Button bt_chat;
        RelativeLayout cupidNotiContainer;

        public CupidNotiViewHolder(@NonNull final View itemView) {
            super(itemView);

            tv_name = itemView.findViewById(R.id.tv_name);
            tv_msg = itemView.findViewById(R.id.tv_cupid_msg);
            iv = itemView.findViewById(R.id.iv_profile);
            bt_like = itemView.findViewById(R.id.bt_like);
            bt_remove = itemView.findViewById(R.id.bt_remove);
            bt_chat = itemView.findViewById(R.id.bt_chat);
            cupidNotiContainer = itemView.findViewById(R.id.bubble_layout_part);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());
                    Intent intent = new Intent(context,ProfileActivity.class);
                    intent.putExtra("userid",uModel.getUserId());
                    // Unlike the message rows, every notification row opens the profile, here with
                    // a "check" extra of 2.
                    intent.putExtra("check",2);
                    context.startActivity(intent);
                }
            });

            bt_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());
                    // The entry's bio is passed as an argument here, and the chat button also
                    // sends the bio as its "token" extra.
                    AppHandler.acceptRequest(uModel.getUserId(),currentUserId,uModel.getBio(),web_link,currentUserName);
                    // Only this holder's views change and the model keeps its type, so if the row
                    // is bound again, its type 2 layout comes back.
                    tv_msg.setText("You like each other. So, say Hi to " + uModel.getName());
                    bt_chat.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(context,R.anim.flade_scale_animation);
                    bt_chat.setAnimation(animation);
                    bt_remove.setVisibility(View.GONE);
                    bt_like.setTextColor(Color.RED);
                }
            });

            bt_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());
                    // The list is not changed here, so the row stays on screen until the owning
                    // list is changed and the adapter is told.
                    AppHandler.removeRequest(uModel.getUserId(),currentUserId,web_link);
                }
            });

            bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainUserModel uModel = (MainUserModel) recyclerViewItems.get(getAdapterPosition());

                    Intent intent = new Intent(context, ChattingActivity.class);
                    // The chat screen gets the other user's id, photo URL, name, and the bio value
                    // under "token".
                    intent.putExtra("fId", uModel.getUserId());
                    intent.putExtra("fImage", uModel.getImageUrl());
                    intent.putExtra("fName", uModel.getName());
                    intent.putExtra("token",uModel.getBio());
                    context.startActivity(intent);

                }
            });

        }
    }

    /**
     * Replaces the callback given to the constructor.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    public interface Callback {
        void onCategoryClick(String category);
    }
    /**
     * Sends a POST to web_link plus "report.php" with the reported user id and the current time in
     * milliseconds as text. Both outcomes end in a short toast through the $Http.Response
     * callbacks.
     */
    private void reportTheUser(String userId) {
        new $Http($Http.RequesMethod.POST)
                .url(web_link + "report.php")
                .field("userid",userId)
                .field("time", System.currentTimeMillis()+"")
                .execute(new $Http.Response[]{new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        // The server's reply text is shown as is, and so is an error.
                        Toast.makeText(context,response,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context,error,Toast.LENGTH_SHORT).show();
                    }
                }});
    }

}
