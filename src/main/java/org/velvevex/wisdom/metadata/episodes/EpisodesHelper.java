/*
 * Declares no fields or methods, so only the type name is available.
 */
package org.velvevex.wisdom.metadata.episodes;

public class EpisodesHelper
{

}
