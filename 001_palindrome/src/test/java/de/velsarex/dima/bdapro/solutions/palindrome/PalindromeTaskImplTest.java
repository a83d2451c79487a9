/*
 * Checks the palindrome finder with JUnit on a mixed multi-line text and on empty input.
 */
package de.velsarex.dima.bdapro.solutions.palindrome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PalindromeTaskImplTest {

	private final PalindromeTask task = new PalindromeTaskImpl();

	@Test
	void findsPalindromeSentencesLineByLine() throws Exception {
		// Abba fails because case counts, the blank line is skipped, and the repeated race car
		// appears once.
		String input = "never odd or even\nhello world\nrace car\n   \nAbba\nrace car\nx";
		assertEquals(Set.of("never odd or even", "race car", "x"), task.solve(input));
	}

	@Test
	void inputWithoutSentenceGivesEmptySet() throws Exception {
		assertEquals(Set.of(), task.solve(""));
	}
}
