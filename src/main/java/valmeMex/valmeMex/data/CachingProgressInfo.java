/*
 * Immutable snapshot of caching progress: how many files a run must handle and how many it has
 * handled so far.
 */
package valmeMex.valmeMex.data;

public class CachingProgressInfo {
	private final int totalFilesToCache;
	private final int filesCached;

	public CachingProgressInfo(int totalFilesToCache, int filesCached) {
		this.totalFilesToCache = totalFilesToCache;
		this.filesCached = filesCached;
	}

	public int getTotalFilesToCache() { return totalFilesToCache; }
	public int getFilesCached() { return filesCached; }
}
