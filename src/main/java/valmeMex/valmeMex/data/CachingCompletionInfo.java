/*
 * Immutable value that carries how a caching run ended, as one CachingCompletionType.
 */
package valmeMex.valmeMex.data;

public class CachingCompletionInfo {
	private final CachingCompletionType completionType;

	public CachingCompletionInfo(CachingCompletionType completionType) {
		this.completionType = completionType;
	}

	public CachingCompletionType getCompletionType() { return completionType; }
}
