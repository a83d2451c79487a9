package de.velsarex.dima.bdapro.solutions.palindrome;

import java.util.Set;

/**
 * Contract for palindrome solvers; callers receive the palindromes found as a Set, so duplicates
 * collapse.
 */
public interface PalindromeTask {
	
	/** Solves the palindrome task for the specified input.
	 * 
	 * @param string the input to be analyzed.
	 * @return the set of palindromes found.
	 * @throws Exception if solving fails.
	 */
	public Set<String> solve(String string) throws Exception;

}
