package io.sourcesync.android.activation;

/**
 * Activation mode options.
 */
public enum ActivationMode {
    /**
     * PREVIEW and DETAIL are the only two modes this enum defines.
     */
    PREVIEW,
    DETAIL
}
