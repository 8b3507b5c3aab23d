// Stand-in for Firebase Storage: the objects directly under a path of the local bucket folder.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.util.List;

public class ListResult {

    private final List<StorageReference> mItems;

    ListResult(List<StorageReference> items) {
        mItems = items;
    }

    @NonNull
    public List<StorageReference> getItems() {
        return mItems;
    }
}
