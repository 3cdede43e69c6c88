/*
 * Holds the callback shared by image uploaders. ImgBbUploader reports through it; ProfileFragment
 * implements it to store the returned link or toast the failure reason.
 */
package com.talnebex.tournament.data;

import androidx.annotation.NonNull;

/** Namespace for the upload result callback. */
public final class StorageUploader {

    /** Both methods run on the main thread; reason is meant to be shown to the user. */
    public interface Callback {
        void onSuccess(@NonNull String url);
        void onFailure(@NonNull String reason);
    }

    private StorageUploader() {}
}
