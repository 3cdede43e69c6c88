/*
 * Stand-in for ML Kit's Translation entry point. No translation model can be had here, so its
 * clients "translate" by marking the text with the target language: translate("Join now") to
 * Hindi gives "[hi] Join now" (text already in the target language comes back unchanged). Their
 * tasks are complete when returned, so they can be awaited on any thread without the main looper.
 */
package com.google.mlkit.nl.translate;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translation {

    private Translation() {}

    @NonNull
    public static Translator getClient(@NonNull TranslatorOptions options) {
        return new MarkingTranslator(options.getSourceLanguage(), options.getTargetLanguage());
    }

    private static final class MarkingTranslator implements Translator {

        private final String source;
        private final String target;
        private volatile boolean closed;

        MarkingTranslator(String source, String target) {
            this.source = source;
            this.target = target;
        }

        @NonNull
        @Override
        public Task<Void> downloadModelIfNeeded(@NonNull DownloadConditions conditions) {
            if (closed) return Tasks.forException(new IllegalStateException("Translator has been closed"));
            return Tasks.forResult(null);
        }

        @NonNull
        @Override
        public Task<String> translate(@NonNull String input) {
            if (closed) return Tasks.forException(new IllegalStateException("Translator has been closed"));
            if (input == null) return Tasks.forException(new NullPointerException("input must not be null"));
            if (source.equals(target) || input.trim().isEmpty()) return Tasks.forResult(input);
            return Tasks.forResult("[" + target + "] " + input);
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
