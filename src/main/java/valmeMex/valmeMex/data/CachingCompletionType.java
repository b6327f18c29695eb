/*
 * The two ways a caching run can end: unchanged or changed.
 */
package valmeMex.valmeMex.data;

public enum CachingCompletionType {
	NoUpdate,
	CacheChanged
}
