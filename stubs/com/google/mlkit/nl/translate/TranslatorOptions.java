/*
 * Stand-in for ML Kit's TranslatorOptions: the source and target language of a Translator.
 */
package com.google.mlkit.nl.translate;

import androidx.annotation.NonNull;

public class TranslatorOptions {

    private final String sourceLanguage;
    private final String targetLanguage;

    private TranslatorOptions(String sourceLanguage, String targetLanguage) {
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    /**
     * ML Kit's TranslatorOptions offers its language getters publicly; in this stub they are
     * package-private.
     */
    String getSourceLanguage() {
        return sourceLanguage;
    }

    String getTargetLanguage() {
        return targetLanguage;
    }

    public static class Builder {

        private String sourceLanguage;
        private String targetLanguage;

        @NonNull
        public Builder setSourceLanguage(@NonNull String language) {
            sourceLanguage = language;
            return this;
        }

        @NonNull
        public Builder setTargetLanguage(@NonNull String language) {
            targetLanguage = language;
            return this;
        }

        /** Both languages must be set. */
        @NonNull
        public TranslatorOptions build() {
            if (sourceLanguage == null || targetLanguage == null) {
                throw new IllegalArgumentException("Source and target language must both be set");
            }
            return new TranslatorOptions(sourceLanguage, targetLanguage);
        }
    }
}
