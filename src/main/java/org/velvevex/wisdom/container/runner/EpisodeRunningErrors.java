package org.velvevex.wisdom.container.runner;

public enum EpisodeRunningErrors {
    /**
     * Warning: the error will occur only when the whole poster failed to load,
     * which means the final html file wasn't correct
     */
    FAILED_TO_FIND_EPISODE,

    /**
     * Similar to FAILED_TO_FIND_EPISODE above, but specific to webview rendering process
     */
    WEBVIEW_MEMORY_ISSUE,

    /**
     * Similar to FAILED_TO_FIND_EPISODE above, but specific to webview rendering process
     */
    WEBVIEW_CRASHED,

    /**
     * Warning: there may be errors causing the episode itself still run even when this error occur
     */
    RESOURCE_LOADING_ISSUE,

    /**
     * Warning: same as above RESOURCE_LOADING_ISSUE
     */
    LOADING_TIMEOUT,

    /**
     * Warning: same as above RESOURCE_LOADING_ISSUE
     */
    WEBVIEW_LOADING_FAILURE,

    OTHER
}
