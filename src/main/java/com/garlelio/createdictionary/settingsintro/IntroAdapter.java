/*
 * Feeds a five-page intro pager from three parallel resource-id arrays, where a page's position
 * picks the same slot in each array. The hosting activity passes itself as the context, and each
 * bound holder reads its image, heading and text for its position. The last page, index 4, can
 * also show a purchase button whose target depends on whether a user is signed in.
 */
package com.garlelio.createdictionary.settingsintro;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.settings.PurchaseActivity;
import com.garlelio.createdictionary.utilities.Utilities;

public class IntroAdapter extends RecyclerView.Adapter<IntroAdapter.Holder> {

    Context mContext;

    /**
     * All three arrays are read with the same position, so they must keep the same length and
     * order; the item count is taken from titles alone.
     */
    int[] images = { R.drawable.ic_launcher, R.drawable.backup_intro_icon, R.drawable.share_receive_intro_icon, R.drawable.advertisement_intro_icon, R.drawable.premium_intro_icon },
            titles = { R.string.welcome_to_settings, R.string.backup_to_cloud, R.string.share_and_receive, R.string.ads_integration, R.string.purchase_premium_version },
            descriptions = { R.string.welcome_to_settings_description, R.string.backup_to_cloud_description, R.string.share_and_receive_description,
                    R.string.ads_integration_description, R.string.purchase_premium_version_description };

    public IntroAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.sample_intro_card, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {

        holder.bind(position);
    }

    @Override
    public int getItemCount() {

        return titles.length;
    }

    public class Holder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView heading, subTitle;

        public Holder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.intro_image);
            heading = itemView.findViewById(R.id.intro_heading);
            subTitle = itemView.findViewById(R.id.intro_subtitle);

        }

        public void bind(int position) {

            // Index 4 is the premium page; the purchase button keeps its layout default unless the
            // app is not yet premium.
            if (position == 4 && !Utilities.appIsPremium()) {
                Button button = itemView.findViewById(R.id.purchase_button);
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(view -> {

                    // With no signed-in user, the rationale screen opens and this intro stays
                    // open; with one, the purchase screen opens and the intro closes, which
                    // requires mContext to be a SettingsIntroActivity or the cast throws.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null)
                        mContext.startActivity(new Intent(mContext, SettingsRationaleActivity.class));
                    else {

                        mContext.startActivity(new Intent(mContext, PurchaseActivity.class));
                        ((SettingsIntroActivity) mContext).finish();
                    }
                });
            }

            Glide.with(mContext).load(images[position]).into(image);

            heading.setText(mContext.getString(titles[position]));
            subTitle.setText(mContext.getString(descriptions[position]));
        }
    }
}
