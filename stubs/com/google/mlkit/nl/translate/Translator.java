/*
 * Stand-in for ML Kit's Translator: a client translating from one language to another. The
 * stand-in's clients come from Translation.getClient.
 */
package com.google.mlkit.nl.translate;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

public interface Translator {

    @NonNull
    Task<Void> downloadModelIfNeeded(@NonNull DownloadConditions conditions);

    @NonNull
    Task<String> translate(@NonNull String input);

    void close();
}
