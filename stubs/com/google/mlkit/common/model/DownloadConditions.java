/*
 * Stand-in for ML Kit's DownloadConditions: conditions for a model download. The translation
 * stand-in downloads nothing, so there is nothing to set.
 */
package com.google.mlkit.common.model;

public class DownloadConditions {

    private DownloadConditions() {}

    public static class Builder {

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
