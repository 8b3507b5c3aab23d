/*
 * Lists the dictionaries held by MainActivity and highlights the one currently open. Each row has
 * a popup menu to rename, merge into, delete, export as PDF, or show details. The list, the
 * database helper and the handler all belong to MainActivity, so any change made here is seen
 * there too. Most actions update the database first, then change the shared list, then notify this
 * adapter, and then reopen a dictionary through startFragment. Row IDs come from the dictionary
 * IDs, which lets the list keep rows stable as entries move.
 */
package com.garlelio.createdictionary.adapters;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.print.PdfConverter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;

public class DictionariesAdapter extends RecyclerView.Adapter<DictionariesAdapter.Holder> {

    private final ArrayList<Dictionary> mDictionariesList;
    private final MainActivity mMainActivity;
    private final DatabaseHelper mDbHelper;

    public DictionariesAdapter(Context context) {
        // Have to cast to MainActivity if we need to use its elements
        mMainActivity = (MainActivity) context;
        // Shared by reference with MainActivity; removals, swaps and replacements here change its
        // list.
        mDictionariesList = mMainActivity.mDictionariesList;
        mDbHelper = mMainActivity.mDbHelper;

        // Stable IDs require getItemId to give each row a value that stays with its dictionary;
        // the dictionary ID serves as that value.
        setHasStableIds(true);
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView mDictionary;

        Holder(View itemView) {
            super(itemView);
            mDictionary = itemView.findViewById(R.id.navigation_dictionary_text_view);
        }
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_dictionary_item, parent, false));
        // Tapping a row opens that dictionary.
        holder.itemView.setOnClickListener(v -> mMainActivity.startFragment(mDictionariesList.get(holder.getAdapterPosition())));

        holder.itemView.findViewById(R.id.dots_button).setOnClickListener(v -> {
            // The row index is read once, when the menu opens, and every action below reuses it.
            int pos = holder.getAdapterPosition();
            final Dictionary dictionary = mDictionariesList.get(pos);

            final PopupMenu popupMenu = new PopupMenu(mMainActivity, holder.itemView.findViewById(R.id.dots_button));
            // Force the popup menu to show its icons
            try {
                // Looks through PopupMenu's declared fields for one named mPopup and calls
                // setForceShowIcon(true) on it by reflection; any failure is only printed, and the
                // menu then shows without forced icons.
                Field[] fields = popupMenu.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            popupMenu.getMenuInflater().inflate(R.menu.dictionary_menu, popupMenu.getMenu());
            // The items are tinted by index, so this depends on the order of items in
            // dictionary_menu.
            popupMenu.getMenu().getItem(0).getIcon().setTint(mMainActivity.getResources().getColor(R.color.icon_color));
            popupMenu.getMenu().getItem(2).getIcon().setTint(mMainActivity.getResources().getColor(R.color.icon_color));
            popupMenu.getMenu().getItem(4).getIcon().setTint(mMainActivity.getResources().getColor(R.color.icon_color));
            // For the dictionary whose name is exactly "Favourites", the first menu item is
            // hidden.
            if (dictionary.getName().equals("Favourites")) {
                popupMenu.getMenu().getItem(0).setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.rename_menu_button) {
                    // Rename dialog

                    final Dialog renamingDialog = new Dialog(mMainActivity, R.style.DialogBackgroundHalfRound);
                    renamingDialog.setContentView(R.layout.rename_dictionary_dialog);
                    final AppCompatEditText dictionaryNewName = renamingDialog.findViewById(R.id.dictionary_new_name_edit_text);
                    // Set the new dictionary name to the one we want to change
                    dictionaryNewName.append(dictionary.getName());

                    dictionaryNewName.requestFocus();
                    //noinspection ConstantConditions
                    renamingDialog.findViewById(R.id.rename_dictionary_button).setOnClickListener(renameButton -> {

                        // The new instance keeps the old ID, so the row's stable ID does not
                        // change, and the name is trimmed of surrounding spaces.
                        Dictionary newDictionary = new Dictionary(dictionaryNewName.getText().toString().trim(), dictionary.getId());

                        // A blank name does nothing, and the dialog stays open.
                        if (!newDictionary.getName().isEmpty()) {
                            try {
                                SQLiteDatabase dictionariesDB = mDbHelper.getWritableDatabase();
                                // The name is bound as a parameter; a constraint failure skips the
                                // remaining steps, shows a toast, and leaves the dialog open.
                                dictionariesDB.execSQL("UPDATE dictionaries SET dictionary=? WHERE oid= " + dictionary.getId(), new String[]{newDictionary.getName()});
                                // If we renamed dictionary, that also means change last modified
                                DatabaseHelper.updateLastModified(newDictionary);

                                // Replace the old modified dictionary instance with the new one
                                mDictionariesList.set(pos, newDictionary);
                                notifyItemChanged(pos);
                                // The renamed dictionary is reopened so the rest of the screen
                                // shows its new name.
                                mMainActivity.startFragment(newDictionary);

                                renamingDialog.dismiss();

                            } catch (SQLiteConstraintException exception) {
                                Toast.makeText(mMainActivity, R.string.dictionary_already_exists, Toast.LENGTH_SHORT).show();
                            }
                        }

                    });
                    //noinspection ConstantConditions
                    renamingDialog.findViewById(R.id.cancel_renaming_button).setOnClickListener(cancelButton -> renamingDialog.dismiss());
                    renamingDialog.show();
                    //noinspection ConstantConditions
                    renamingDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


                } else if (item.getItemId() == R.id.merge_with_menu_button) {
                    // Merge with dialog

                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mMainActivity, R.style.BottomSheetDialog);
                    bottomSheetDialog.setContentView(mMainActivity.getLayoutInflater().inflate(R.layout.bottom_sheet_merge_copy, null));
                    ((TextView) bottomSheetDialog.findViewById(R.id.bottom_sheet_header)).setText(R.string.merge_with);
                    ((TextView) bottomSheetDialog.findViewById(R.id.bottom_sheet_header)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.merge_icon, 0, 0, 0);

                    ListView clickableListView = bottomSheetDialog.findViewById(R.id.bottom_sheet_list_view);
                    // Have a list of all dictionaries
                    final ArrayList<Dictionary> dictionariesList = new ArrayList<>(mDictionariesList);
                    // Exclude the dictionary (we merge it with other lists)
                    dictionariesList.remove(dictionary);

                    // The ArrayAdapter shows each Dictionary by its toString result.
                    ArrayAdapter<Dictionary> bottomSheetListAdapter = new ArrayAdapter<Dictionary>(mMainActivity, R.layout.sample_bottom_sheet_item, dictionariesList);
                    clickableListView.setAdapter(bottomSheetListAdapter);

                    clickableListView.setOnItemClickListener((AdapterView<?> listView, View view, int position, long id) -> {
                        // The copy runs on a new thread so the SQL does not block the UI thread.
                        new Thread(() -> {
                            SQLiteDatabase database = mDbHelper.getWritableDatabase();
                            // Insert based on ID. If they exist, ignore. If they don't, add
                            database.execSQL("INSERT OR IGNORE INTO " + dictionary.getTable() + " (id) SELECT id FROM " + dictionariesList.get(position).getTable());

                            // The UI steps are posted to the main thread, since list and view
                            // changes must happen there.
                            mMainActivity.mHandler.post(() -> {
                                // Since we changed the dictionary content ==> we changed last modified
                                DatabaseHelper.updateLastModified(dictionary);

                                // The merged dictionary is swapped to the top and the top one
                                // moves to its old index; for pos 3, rows 0 to 3 are rebound.
                                Collections.swap(mDictionariesList, 0, pos);
                                notifyItemRangeChanged(0, pos + 1);
                                // Open the dictionary we just merged
                                mMainActivity.startFragment(mDictionariesList.get(0));

                                bottomSheetDialog.dismiss();
                            });

                        }).start();

                    });
                    bottomSheetDialog.show();

                } else if (item.getItemId() == R.id.delete_menu_button) {
                    // Delete dialog

                    final Dialog deleteDialog = new Dialog(mMainActivity, R.style.DialogBackgroundHalfRound);
                    deleteDialog.setContentView(R.layout.delete_dictionary_dialog);
                    //noinspection ConstantConditions
                    ((TextView) deleteDialog.findViewById(R.id.sub_text)).append(mMainActivity.getString(R.string.are_you_sure_you_want_to_delete, dictionary));
                    //noinspection ConstantConditions
                    deleteDialog.findViewById(R.id.delete_button).setOnClickListener(deleteButton -> {

                        final int position = pos;
                        // The open dictionary's index is taken before the removal, because
                        // afterwards every later index shifts down by one.
                        final int currentlySelected = mDictionariesList.indexOf(mMainActivity.mDictionary);
                        mDictionariesList.remove(position);
                        // Delete from DB
                        mDbHelper.getWritableDatabase().execSQL("DELETE FROM dictionaries WHERE oid = " + dictionary.getId());
                        // Rename the dictionary's table to a temporary table of its own, as an earlier
                        // deletion's clean-up may still be using its own
                        final String temporary = "deleted" + dictionary.getTable();
                        // The rename frees the original table name at once, while the words it
                        // holds are cleaned up later on a background thread.
                        mDbHelper.getWritableDatabase().execSQL("ALTER TABLE " + dictionary.getTable() + " RENAME TO " + temporary);
                        // Clean up all its words
                        Thread cleanup = new Thread(() -> {
                            // The left outer join yields one row for every id in the table, even
                            // where no matching words row exists.
                            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT id, image, updated FROM " + temporary + " LEFT OUTER JOIN words ON words.oid = " + temporary + ".id", null);

                            while (cursor.moveToNext()) {
                                Word word = new Word();
                                word.setId(cursor.getLong(0));
                                word.setImageStamp(cursor.getInt(1), cursor.getLong(2));

                                // Each word is handed to WordsListAdapter.cleanupWord with its id
                                // and image stamp.
                                WordsListAdapter.cleanupWord(word, mDbHelper);
                            }
                            cursor.close();
                            // After the words are cleaned up, drop the table (delete all its content)
                            mDbHelper.getWritableDatabase().execSQL("DROP TABLE " + temporary);
                        });

                        // Notify the list of the removal
                        notifyItemRemoved(position);
                        // Rebinds the rows from the removed position onward, so their highlighting
                        // follows their new indices.
                        notifyItemRangeChanged(position, mDictionariesList.size());


                        if (position == currentlySelected) {
                            // If we removed the dictionary we currently opened, open the one above it
                            // If there is no one above it, open the one below it
                            // If there is no one below it, add a default dictionary
                            mMainActivity.startFragment(position > 0 ? mDictionariesList.get(position - 1) : mDictionariesList.isEmpty() ? mMainActivity.addDictionaryToDatabase("Default") : mDictionariesList.get(position));
                        }
                        // Started once a new "Default" has its table, as the clean-up reads every dictionary's table.
                        cleanup.start();

                        deleteDialog.dismiss();
                    });
                    //noinspection ConstantConditions
                    deleteDialog.findViewById(R.id.cancel_button).setOnClickListener(v1 -> deleteDialog.dismiss());
                    deleteDialog.show();
                } else if (item.getItemId() == R.id.save_as_pdf) {
                    // The chosen dictionary is stored in PdfConverter's static field before any
                    // intent starts, and the PDF is started at once on versions below M or when
                    // the storage permission is already granted.
                    PdfConverter.mDictionary = dictionary;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(mMainActivity, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            mMainActivity.startPdfIntent();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, WRITE_EXTERNAL_STORAGE)) {
                            // If a rationale should be shown, the permission is requested from the
                            // rationale dialog; otherwise it is requested directly with the same
                            // request code.
                            Utilities.showRationaleDialog(mMainActivity, R.string.pdf_permission_rationale, () -> ActivityCompat.requestPermissions(mMainActivity, new String[]{WRITE_EXTERNAL_STORAGE}, Utilities.PDF_SAVE_REQUEST_CODE));
                        } else {
                            ActivityCompat.requestPermissions(mMainActivity, new String[]{WRITE_EXTERNAL_STORAGE}, Utilities.PDF_SAVE_REQUEST_CODE);
                        }
                    } else {
                        mMainActivity.startPdfIntent();
                    }
                } else if (item.getItemId() == R.id.about) {
                    // About dialog

                    // Create dialog as a bottomSheet
                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mMainActivity, R.style.BottomSheetDialog);
                    bottomSheetDialog.setContentView(mMainActivity.getLayoutInflater().inflate(R.layout.about_bottom_sheet, null));

                    ((TextView) bottomSheetDialog.findViewById(R.id.about_dictionary_name)).setText(dictionary.getName());
                    ((TextView) bottomSheetDialog.findViewById(R.id.about_dictionary_name)).setGravity(new Bidi(dictionary.getName(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isLeftToRight() ? Gravity.LEFT : Gravity.RIGHT);

                    // The word count is the number of rows in the dictionary's table, and both
                    // dates are formatted with stampToString; if no dictionaries row matches, the
                    // sheet shows without these values.
                    Cursor dictionaries = mDbHelper.getReadableDatabase().rawQuery("SELECT created, updated FROM dictionaries WHERE oid = " + dictionary.getId(), null);
                    if (dictionaries.moveToFirst()) {
                        Cursor words = mDbHelper.getReadableDatabase().rawQuery("SELECT OID FROM " + dictionary.getTable(), null);
                        ((TextView) bottomSheetDialog.findViewById(R.id.total_words)).setText(String.valueOf(words.getCount()));
                        ((TextView) bottomSheetDialog.findViewById(R.id.date_created)).setText(Utilities.stampToString(dictionaries.getLong(0)));
                        ((TextView) bottomSheetDialog.findViewById(R.id.last_modified)).setText(Utilities.stampToString(dictionaries.getLong(1)));

                        words.close();
                    }
                    dictionaries.close();

                    bottomSheetDialog.show();
                }

                // Returning true marks every item click as handled.
                return true;
            });
            popupMenu.show();

        });
        // Taps on the larger dots_container are passed on as a click on dots_button.
        holder.itemView.findViewById(R.id.dots_container).setOnClickListener(v -> holder.itemView.findViewById(R.id.dots_button).performClick());

        return holder;
    }


    @Override
    public long getItemId(int position) {
        return mDictionariesList.get(position).getId();
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.mDictionary.setText(mDictionariesList.get(position).getName());
        // A row is highlighted only when its index equals the open dictionary's index; indexOf
        // returns -1 when that dictionary is not in the list, so then no row is highlighted.
        holder.itemView.setBackgroundColor(position == mDictionariesList.indexOf(mMainActivity.mDictionary) ? mMainActivity.getResources().getColor(R.color.selected_dictionary_background) : Color.TRANSPARENT);

    }

    @Override
    public int getItemCount() {
        return mDictionariesList.size();
    }

}
