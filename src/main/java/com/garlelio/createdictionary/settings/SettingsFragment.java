/*
 * Shows the settings list: four display switches saved in the shared preferences, the last-backup
 * stamp, and rows whose clicks open sub-screens, dialogs or cloud processes through the host
 * SettingsActivity. onViewCreated stores the host and the preferences that the switch listeners,
 * onClick and the dialogs use later, so none of them can run before it. Cloud processes go through
 * the host's startProcess, which shows an ad to non-premium users before BackgroundServices runs.
 * Premium-only rows show the premium snack bar instead. A changed switch sets RESULT_OK with an
 * empty Intent on the host so the caller reloads the open dictionary.
 */
package com.garlelio.createdictionary.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.BackgroundServices;
import com.garlelio.createdictionary.utilities.SnackBarCreator;
import com.garlelio.createdictionary.utilities.Utilities;

/**
 * The settings list. Its host must be a SettingsActivity.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    // Preference keys read by WordsListAdapter, in the order of the switch ids below.
    private static final String[] DISPLAY_KEYS = {"Category", "Meaning", "Example", "Picture"};
    /**
     * Paired by index with DISPLAY_KEYS: index 1 ties settings_meaning_switch to "Meaning". The
     * loop runs over DISPLAY_KEYS.length, so this array needs at least as many entries, in the
     * same order.
     */
    private static final int[] DISPLAY_SWITCHES = {R.id.settings_category_switch, R.id.settings_meaning_switch,
            R.id.settings_example_switch, R.id.settings_picture_switch};

    /**
     * Set in onViewCreated and used by every listener and dialog below, so none of them may run
     * before the view exists.
     */
    SettingsActivity mParent;
    /**
     * Holds the four display flags and auto_backup_index.
     */
    SharedPreferences mPreferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mParent = (SettingsActivity) getActivity();
        mParent.setTitle(getString(R.string.settings_screen_title));
        mPreferences = Utilities.getSharedPreferences(mParent);

        for (int i = 0; i < DISPLAY_KEYS.length; i++) {
            String key = DISPLAY_KEYS[i];
            SwitchCompat displaySwitch = view.findViewById(DISPLAY_SWITCHES[i]);
            // A key that was never stored reads as true, so each field shows until the user turns
            // it off.
            displaySwitch.setChecked(mPreferences.getBoolean(key, true));
            // Attached after setChecked, so only the user's changes are written and reload the list.
            displaySwitch.setOnCheckedChangeListener((button, isChecked) -> {
                mPreferences.edit().putBoolean(key, isChecked).apply();
                // Every toggle sets the same result, so one change or several lead to a single
                // reload.
                mParent.setResult(Activity.RESULT_OK, new Intent());
            });
        }

        // The strings are read now, while the fragment is attached, because getString throws once
        // it is detached and the callback below may come later.
        TextView lastBackup = view.findViewById(R.id.settings_last_backup);
        String noBackup = getString(R.string.settings_entry_no_backup_yet);
        String lastBackupFormat = getString(R.string.settings_entry_last_backup);
        // The stamp is the cloud one, or else the one kept in the preferences; null when there is none.
        Utilities.getImportState(true, (state, stamp) -> lastBackup.setText(stamp == null ? noBackup
                : String.format(lastBackupFormat, Utilities.stampToString(Long.parseLong(stamp)))));

        // All these rows share this fragment as click listener, and onClick tells them apart by
        // view id.
        int[] rows = {R.id.settings_word_settings, R.id.settings_word_categories, R.id.settings_back_up_now,
                R.id.settings_import_backup, R.id.settings_auto_backup, R.id.settings_share_dictionaries,
                R.id.settings_receive_dictionaries, R.id.settings_shared_history, R.id.settings_premium};
        for (int row : rows)
            view.findViewById(row).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The process codes passed to startProcess here (0 backup, 1 import, 3 receiving) are the
        // ones SettingsActivity documents; backup runs with manual true, so it shows the process
        // dialog and notification.
        if (id == R.id.settings_word_settings)
            mParent.openFragment(new WordSettingsFragment());
        else if (id == R.id.settings_word_categories) {
            // A premium feature: PaymentDialogActivity restores the default categories when premium ends.
            if (Utilities.appIsPremium())
                mParent.openFragment(new EditCategoriesFragment());
            else
                new SnackBarCreator(getView(), mParent).showPremiumSnackBar();
        }
        else if (id == R.id.settings_back_up_now)
            mParent.startProcess(0, () -> startBackupProcess(mParent, true));
        else if (id == R.id.settings_import_backup)
            mParent.startProcess(1, () -> BackgroundServices.startImportingBackup(mParent));
        else if (id == R.id.settings_auto_backup) {
            // Checked on each click, so the row works as soon as the user is premium.
            if (Utilities.appIsPremium())
                showAutoBackupDialog();
            else
                new SnackBarCreator(getView(), mParent).showPremiumSnackBar();
        }
        else if (id == R.id.settings_share_dictionaries)
            mParent.openFragment(new ShareDictionariesFragment());
        else if (id == R.id.settings_receive_dictionaries)
            showReceiveDialog();
        else if (id == R.id.settings_shared_history)
            new SharedDictionariesFragment().show(getParentFragmentManager(), null);
        else if (id == R.id.settings_premium)
            startActivity(new Intent(mParent, PurchaseActivity.class));
    }

    // The chosen index picks the interval from auto_backup_millis, which MainActivity checks on start.
    private void showAutoBackupDialog() {
        // The checked item is the stored index, or 4 when none is stored yet.
        new AlertDialog.Builder(mParent)
                .setTitle(R.string.settings_entry_auto_backup)
                .setSingleChoiceItems(R.array.auto_backup_labels, mPreferences.getInt("auto_backup_index", 4), (dialog, which) -> {
                    // The position is stored rather than the interval itself.
                    mPreferences.edit().putInt("auto_backup_index", which).apply();
                    // Dismissing on selection makes one tap save and close; the dialog has no OK
                    // button.
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Asks for a share code and starts receiving it under process code 3.
     */
    private void showReceiveDialog() {
        Dialog dialog = new Dialog(mParent, R.style.DialogBackgroundHalfRound);
        dialog.setContentView(R.layout.receive_dictionaries_dialog);

        EditText codeEditText = dialog.findViewById(R.id.settings_code_edit_text);
        dialog.findViewById(R.id.ok_button).setOnClickListener(v -> {
            // Trimmed so spaces around a pasted code do not change the key that is looked up: "
            // AB12CD " becomes "AB12CD".
            String code = codeEditText.getText().toString().trim();
            // An empty code leaves the dialog open and starts nothing.
            if (!code.isEmpty()) {
                dialog.dismiss();
                mParent.startProcess(3, () -> BackgroundServices.startReceiving(mParent, code));
            }
        });
        dialog.findViewById(R.id.cancel_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Hands the backup on to BackgroundServices.
     * @param manual true from the settings entry (process dialog and notification); false for
     *               MainActivity's silent automatic backup.
     */
    public static void startBackupProcess(Activity activity, boolean manual) {
        // Static, so it needs an Activity but no instance of this fragment.
        BackgroundServices.startBackup(activity, manual);
    }
}
