package io.sourcesync.sdk.content

interface BaseContentConfig {
    /**
     * Whether activation content is resolved into full activations.
     */
    var resolveActivations: Boolean

    /**
     * Sources asked for effects on each lookup, besides the Context API.
     */
    var effectsSources: MutableList<EffectsSource>
}
