package org.velvevex.wisdom.facilities.downloads;

/**
 * Enumerates the kinds of remotely transportable packages the application deals with.
 */
public enum PackageType {
    EPISODE,
    INFRA,
    VOICEOVER;
}
