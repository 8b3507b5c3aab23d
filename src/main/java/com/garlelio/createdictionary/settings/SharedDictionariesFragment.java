/*
 * Full-screen dialog that lists every code recorded in the _shared_dictionaries table, each with a
 * formatted time. onCreate sets the full-screen style and onCreateView inflates the layout and
 * tints the back icon. onViewCreated then copies all query rows into a two-column array, switches
 * between the empty-state and list views, and hands the array to the adapter. onStart stretches
 * the dialog window to the whole screen. Tapping a row or its copy button puts that row's code on
 * the clipboard and confirms with a snackbar.
 */
package com.garlelio.createdictionary.settings;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.SnackBarCreator;
import com.garlelio.createdictionary.utilities.Utilities;

public class SharedDictionariesFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so the dialog picks up the
        // full-screen theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.sharing_history_recycler);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // The query has no ORDER BY, so rows appear in whatever order SQLite returns them.
        Cursor cursor = database.rawQuery("SELECT otp, date FROM '_shared_dictionaries'", null);
        // getCount gives exactly one slot per row; column 0 holds the code and column 1 the
        // display date.
        String[][] otps = new String[cursor.getCount()][2];
        int i = 0;

        while (cursor.moveToNext()) {

            otps[i][0] = cursor.getString(0);
            // The date column is read as a long timestamp and turned into text once here, so
            // binding a row does no conversion.
            otps[i][1] = Utilities.stampToString(cursor.getLong(1));
            i++;
        }
        // The cursor is closed right after the copy; the adapter works only from the array.
        cursor.close();

        // With zero rows the "linear" view is shown and "text" is hidden; with, say, 3 rows it is
        // the other way round.
        view.findViewById(R.id.linear).setVisibility(otps.length == 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.text).setVisibility(otps.length == 0 ? View.GONE : View.VISIBLE);
        recyclerView.setAdapter(new SharingHistoryAdapter(otps));
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> dismiss());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.shared_dictionaries_fragment, container, false);
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null);
        // SRC_ATOP keeps the icon's shape and transparency but paints every visible pixel white.
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(d);
        return view;
    }

    @Override
    public void onStart() {

        super.onStart();
        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, and then the window setup
        // is skipped.
        if (dialog != null) {

            // The window exists by onStart, so sizing it here overrides the dialog's default
            // wrap-content size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
        }
    }

    public class SharingHistoryAdapter extends RecyclerView.Adapter<SharingHistoryAdapter.Holder> {

        /**
         * Indexed by adapter position; [position][0] is the code and [position][1] the formatted
         * date.
         */
        String[][] otps;

        public SharingHistoryAdapter(String[][] otps) {

            this.otps = otps;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_shared_dictionary_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {

            holder.otp.setText(otps[position][0]);
            // The localized prefix is joined directly in front of the date with no separator added
            // here.
            String date = SharedDictionariesFragment.this.getString(R.string.shared_at) + otps[position][1];
            holder.date.setText(date);
            holder.copy.setColorFilter(getResources().getColor(R.color.icon_color));

            // The whole row and the copy button both copy the same code.
            holder.itemView.setOnClickListener(v -> copyOtp(position));

            holder.copy.setOnClickListener(v -> copyOtp(position));
        }

        private void copyOtp(int position) {

            ClipboardManager scb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = ClipData.newPlainText("OTP", otps[position][0]);
            scb.setPrimaryClip(cd);
            // The snackbar is attached to the fragment's root view, not to the row.
            new SnackBarCreator(getView(), getContext()).showMessageSnackBar(R.string.otp_copied, R.drawable.copy_icon);
        }

        @Override
        public int getItemCount() {
            // One list item per row returned by the query.
            return otps.length;
        }

        class Holder extends RecyclerView.ViewHolder {

            TextView otp, date;
            ImageButton copy;

            Holder(View itemView) {
                super(itemView);
                otp = itemView.findViewById(R.id.otp_text_view);
                date = itemView.findViewById(R.id.otp_date_text_view);
                copy = itemView.findViewById(R.id.copy_otp);
            }
        }
    }
}
